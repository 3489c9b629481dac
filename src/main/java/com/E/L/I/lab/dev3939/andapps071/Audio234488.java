package com.E.L.I.lab.dev3939.andapps071;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * This class implements an audio player with a configurable playlist.
 * It uses a background service for playback.
 */
public class Audio234488 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    @Override
    protected void onUserLeaveHint() {}

    private static final int INITIAL_PROGRESS_DELAY = 1000;

    /**
     * This class receives notification of playback events from the background service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * The receiver's main method.
         *
         * @param context The context in which the onReceive method was invoked.
         * @param intent The intent that was used to send the broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // ignore broadcasts meant for another playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps071.broadcast.STATE_CHANGED".equals(action)) {
                // we can ignore the player type in this activity
                final String stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        // update now playing text
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        // clear progress indicators
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // clear track
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // a new track started, so fully update the player controls
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        // update icons and animations
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.E.L.I.lab.dev3939.andapps071.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps071.extra.SEEK_POSITION", 0);

                    // set the trackbar text progress
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.E.L.I.lab.dev3939.andapps071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.NOW_PLAYING_TEXT");

                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                // set the text
                setTrackTitle(nowPlaying);

            } else if ("com.E.L.I.lab.dev3939.andapps071.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do

            } else if ("com.E.L.I.lab.dev3939.andapps071.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.ERROR_MESSAGE");

                if (message != null) {
                    // display error message
                    setTrackTitle(message);
                }
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * This class receives notification of events from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * The receiver's main method.
         *
         * @param context The context in which the onReceive method was invoked.
         * @param intent The intent that was used to send the broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private AudioCacheListener cacheRequest;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * This class receives notification of events from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * The receiver's main method.
         *
         * @param context The context in which the onReceive method was invoked.
         * @param intent The intent that was used to send the broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * This class receives notification of playlist events from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * The receiver's main method.
         *
         * @param context The context in which the onReceive method was invoked.
         * @param intent The intent that was used to send the broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps071.Audio234488.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlist loaded so grab the loaded version
                Playlist loadedPlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // Decide whether to hand the loaded playlist to the service before the playlist
                // field is replaced below, because the check compares against the old playlist. It
                // is false when the service is not bound. It is true when the service has no
                // playlist, or when its playlist matches the one this activity was showing.
                final boolean autoPlay =
                        !(audioService == null || audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist));

                // Read both modes from the saved preferences before replacing the playlist, so the
                // loaded playlist takes the user's current choices rather than whatever was stored
                // in the file.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The playlist manager passes the result through a static holder rather than the
                // broadcast extras; null means nothing usable was loaded, and then the activity
                // keeps its old playlist.
                loadedPlaylist = Audio234488_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // adopt the loaded playlist as the current version
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // adopt the playlist immediately so it can be saved
                    adoptPlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the loaded branch saves here; the expansion request already asks the
                    // manager to save afterwards.
                    savePlaylist();

                    // play the newly loaded playlist
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerControls();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }

            } else if ("com.E.L.I.lab.dev3939.andapps071.Audio234488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so rebuild it from the resource arrays; the
                // result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.E.L.I.lab.dev3939.andapps071.Audio234488.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // expanded overwrites the playlist; may need to adopt it without disrupting playback
                Playlist loadedPlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                final boolean autoPlay =
                        !(audioService == null || audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                loadedPlaylist = Audio234488_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // adopt the loaded playlist as the current version
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // play the newly loaded playlist
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // also, stop showing the refresh animation
                stopRefreshAnimation();

            } else if ("com.E.L.I.lab.dev3939.andapps071.Audio234488.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing

            } else if ("com.E.L.I.lab.dev3939.andapps071.Audio234488.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // The STATUS extra must hold the exact name of a PlaylistStatus constant; any
                    // other non-null text makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only a failed expansion has a running refresh animation to stop; save
                        // and load errors need no UI change.
                        case ERROR_EXPANDING:
                            // stop the refresh animation
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * This hands a newly loaded playlist to the audio service, keeping the current track
     * when the service is already playing a matching playlist.
     *
     * @param newPlaylist The playlist to adopt.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        // Hands a new playlist to the service. If the service is playing a different but matching
        // playlist, its current track is carried over, found by item first and then by URI. A null
        // playlist or an unbound service makes this a no-op.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds this activity's playlist instance, there is no
                // index to carry over.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playlist that does not match belongs to another list, so it is
                    // left alone and playback is not disturbed.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index may be unset (-1) or may point at another item than
                    // the one playing; in that case the new index is taken from the item that is
                    // actually playing.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                // Fall back to matching by URI when the item itself is not found,
                                // for example after the list was rebuilt with new item objects.
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copy the player state so the adopted playlist shows the same playing or paused
                // state as the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Resetting startPosition makes the next play start from the beginning, not from a
            // leftover offset.
            audioService.startPosition = 0;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() may give null, which is why every later use of audioService in this
            // method is null-checked.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerControls();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this activity's playlist. A
                // non-empty one is kept, so playback that is already running is not interrupted.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopt the service's instance so the list shows the service's current
                        // index and state.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // A track index from the launching intent wins over the generic auto play of the
                // first track. Both flags are cleared so a rebind does not start playback again.
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !matches;
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The shared file name and the per-activity file name must stay as they are so that
            // earlier cache state is found again.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio234488_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Drop any pending cache request with the connection, because it was tied to the old
            // service instance.
            cacheRequest = null;
        }
    };

    /**
     * This toggles the visibility of the current time view while playback is paused.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * This periodically updates the seek bar and current time while playing.
     */
    private Runnable seekProgressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself every INITIAL_PROGRESS_DELAY ms (1 s) only while the service reports
            // playing; pausing or stopping ends the loop without any explicit cancel.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the player has no position; the time text then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio234488.this.seekProgressUpdater, INITIAL_PROGRESS_DELAY);
                    }
                }
            }
        }
    };

    /**
     * This puts together a now playing message.
     *
     * @param ai The AudioItem to use in creating the message or null.
     * @return A message of the style 'Listening to: Title (Artist, Album, Year) URI'.
     */
    private String buildNowPlayingText(AudioItem ai) {
        // Fields are joined in the fixed order artist, album, year, and only non-empty ones
        // appear. For example, title "Song", artist "A" and album "B" give "Song (A, B)"; with
        // only an album it gives "Song (B)". The URI is appended only for playable items, and an
        // item with no title falls back to its URI alone.
        String nowPlaying;

        if (ai != null && ai.title != null && ai.title.length() > 0) {
            String title = ai.title;

            // add any track info if available
            final String artist = ai.artist;
            final String album = ai.album;
            final String year = ai.year;
            final boolean hasArtist = (artist != null && artist.length() > 0);
            final boolean hasAlbum = (album != null && album.length() > 0);
            final boolean hasYear = (year != null && year.length() > 0);

            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                title += ")";
            }

            nowPlaying = title;

            if (ai.showsUri()) {
                // add the URI
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += ai.uri;
            }

        } else if (ai != null && ai.uri != null && ai.uri.length() > 0) {
            nowPlaying = ai.uri;

        } else {
            nowPlaying = "";
        }

        // The result is always wrapped in the listening_to format, even when the text inside is
        // empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position arrives when the adapter has no valid row for the click, so the
        // click is ignored instead of selecting a track.
        if (position < 0) {
            // do nothing if the position is invalid
            return;
        }
        // play the track at the specified position
        playTrackAt(position);

        // The return values are discarded here; only Analytics.logEvent records the event.
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio234488");
    }

    /**
     * This displays the playlist context menu.
     *
     * @param menu The context menu to create.
     * @param position The position of the selected list item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The menu item id carries the playlist position, so an invalid position would later look
        // up the wrong item; such requests show no menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = playlist.getItem(position);

        if (item != null) {
            // show the item title in the context menu title
            menu.setHeaderTitle(item.title);

            // Track Info
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

        } else {
            // show a generic title
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony as well as the flag; setAsSound checks this again for
        // requests that reach it another way.
        if (ringtoneAllowed && isPhoneCapable()) {
            // enable ringtone
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            // enable notification sound
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            // enable alarm sound
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            // enable sharing
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // The item id is the playlist position set in onCreateContextMenu, and the group id
        // selects the action. -1 means no position was attached.
        if (id != -1) {
            final int position = id;
            int groupId = item.getGroupId();

            switch (groupId) {
                case 1:  // Set as Ringtone
                    if (ringtoneAllowed) {
                        // On API 23 and later, setting system sounds first needs the
                        // WRITE_SETTINGS grant. Without it the user is sent to the settings screen
                        // and the request is resumed in onActivityResult.
                        if (canWriteSettings()) {
                            requestSetAsAudio(WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettingsAndSet(WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE, position);
                        }
                        return true;
                    }
                    break;

                case 2:  // Set as Notification Sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetAsAudio(WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsAndSet(WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION, position);
                        }
                        return true;
                    }
                    break;

                case 3:  // Set as Alarm Sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetAsAudio(WRITE_EXTERNAL_STORAGE_REQUEST_ALARM, position);
                        } else {
                            requestWriteSettingsAndSet(WRITE_EXTERNAL_STORAGE_REQUEST_ALARM, position);
                        }
                        return true;
                    }
                    break;

                case 4:  // Share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(position);
                            if (ai != null) {
                                String nowPlaying = buildNowPlayingText(ai);
                                // Guards against an empty text by falling back to the app name, so
                                // the share sheet never gets an empty body.
                                if (nowPlaying.length() == 0) {
                                    // use app as a backup
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, defaultShareIcon));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                            } else {
                                Toast.makeText(Audio234488.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio234488.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                case 6:  // Track Info
                    if (playlist != null) {
                        final AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            // The return value is not used; the live check that matters is made
                            // again in onPrepareDialog.
                            ai.source.isLiveStream();

                            // onPrepareDialog reads pendingTrackItem to decide which info task to
                            // start, so it must be set before showDialog.
                            pendingTrackItem = ai;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;

                case 11:  // Download and play
                    if (playlist != null) {
                        final AudioItem ai = playlist.getItem(position);

                        // Live streams cannot be downloaded, so they fall through to the default
                        // return true without acting.
                        if (ai != null && ai.isCacheable() && !ai.source.isLiveStream()) {
                            // A fresh request code per PendingIntent keeps Android from merging it
                            // with an earlier one that has an equal intent and the same code.
                            final int requestCode = IdGenerator.next();
                            final Playlist p = playlist;
                            final String title = ai.title;
                            Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_ID", p.id);
                            }
                            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_MANAGER_PREFIX", Audio234488_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TITLE", title);
                            }
                            // add the playlist load intent
                            Intent loadIntent = Audio234488_PlaylistManager.createLoadIntent(this, "Audio234488_playlist.json");
                            PendingIntent loadPendingIntent =
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            final PendingIntent playPendingIntent =
                                        PendingIntent.getService(this, requestCode, serviceIntent, 0);

                            if (playPendingIntent != null) {
                                // Use the bound cache service directly when it is available;
                                // otherwise send the same request as a started-service intent,
                                // which starts the service if needed.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(ai.uri, false, true, playPendingIntent);
                                } else {
                                    Intent audioServiceIntent =
                                                new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        audioServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", ai.uri);
                                        audioServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY", true);
                                        audioServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(audioServiceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio234488");
                                return true;
                            } else {
                                Toast.makeText(Audio234488.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;

                case 12:  // Download in Background
                    if (playlist != null) {
                        final AudioItem ai = playlist.getItem(position);

                        if (ai != null && ai.isCacheable() && !ai.source.isLiveStream()) {
                            // Same bound-or-started choice as in Download and play, but without an
                            // autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri);
                            } else {
                                Intent audioServiceIntent =
                                        new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                audioServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", ai.uri);
                                audioServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY", false);
                                startService(audioServiceIntent);
                            }
                            return true;
                        }
                    }
                    break;

                case 13:  // Cancel Download
                    // Cancelling needs the bound service; there is no started-service fallback for
                    // this action.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            audioCacheService.cancelDownload(ai.uri);
                            return true;
                        }
                    }
                    break;

                case 14:  // Play
                case 15:  // Play from Cache
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio234488");
                    return true;

                case 16:  // Pause
                    // Pause and Stop act only on the row that is currently active in the playlist
                    // the service is playing. Other rows fall through to the default return true.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isIndexPlayable(position)) {
                        // same playlist and currently playing track
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                case 17:  // Stop
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isIndexPlayable(position)) {
                        // same playlist and currently playing track
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                case 18:  // Clear Saved Position
                    if (audioService != null && playlist != null) {
                        boolean cleared = false;

                        // For the active track the player is also rewound to 0 in addition to the
                        // cache entry being reset; for other rows only the cached progress is
                        // cleared.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isIndexPlayable(position)) {
                            // clear the saved position and seek to the start of the track
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            // also update the saved position in the cache
                            if (audioCacheService != null) {
                                // getUri converts the list position into the key the cache uses
                                // for progress.
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            cleared = true;
                        } else if (audioCacheService != null) {
                            // clear the saved position in the cache
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            cleared = true;
                        }
                        if (cleared) {
                            // refresh the list so the cleared position becomes visible
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 19:  // Delete from Cache
                    if (playlist != null) {
                        final AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(ai.uri);
                                return true;
                            } else {
                                Intent iDelete =
                                        new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                iDelete.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", ai.uri);
                                startService(iDelete);
                                return true;
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the superclass; every known group returns true from the
                    // final return, even if it did nothing.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * This displays the options menu.
     *
     * @param menu The options menu to create.
     *
     * @return true if the options menu is created, false if it is not created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is always shown as an icon when it is visible; otherwise it is removed
        // from the menu entirely.
        if (shareMenuVisible) {
            // add an icon and always show as action
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            // don't show the share option
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem exists only while the refresh action is in the menu;
        // startRefreshAnimation checks it for null and otherwise defers by setting
        // startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // An expansion that started before the menu existed gets its spinner here.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass gets the inflater so it can add its own items.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * This loads ads after a delay.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * This handles a selected options menu item.
     *
     * @param menuItem The selected menu item.
     *
     * @return true to consume the event, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        boolean handled = true;

        switch (id) {
            case R.id.goto_current_track:
                // This item only tells the user that no current track is available.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // save the playback state so it can be restored
                savePlaybackState();
                // reget the playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio234488");
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                String nowPlaying = "";

                // Prefer the service's track title unless it is the no_track placeholder, and add
                // the URI only for playable items.
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getCurrentTrackTitle();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.showsUri()) {
                        // add the URI
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += ai.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // get any info on the current item
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    // use app as a backup
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, defaultShareIcon));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Marking these as unhandled also lets the superclass see the selection after the
                // shuffle mode is set.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        // Returns true when this method handled the item or the superclass consumed it.
        if (!handled) {
            if (!super.onOptionsItemSelected(menuItem)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // track info details dialog
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int whichButton) {
                                      // Clearing showingTrackInfo on both OK and cancel keeps a
                                      // rotation from reopening a dialog the user closed.
                                      showingTrackInfo = false;
                                  }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }

            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                // create a dialog with a progress indicator
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog stops the info task and removes the dialog, so the
                        // next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });

                return progressDialog;
            }

            default:
                break;
        }

        dialog = super.onCreateDialog(id);
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case  TRACK_INFO_DIALOG_ID:
                // The fields are filled by showTrackInfo or restored in onCreate; the dialog is
                // filled only while showingTrackInfo is set.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;

                    // set the track info dialog content
                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // For each optional field, the heading, separator line and text are shown or
                    // hidden together, so an empty field leaves no gap.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        // only show the artist header line and text if there is an artist
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        // only show the album header line and text if there is an album
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        // only show the year header line and text if there is a year
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        // only show the shoutcast header line and text if there is shoutcast metadata
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        // only show the description header line and text if there is a description
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // after the views have been laid out, scroll to the saved position
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Post the scroll so it runs after layout; scrolling before then
                                // would be limited to a zero height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }

                }
                break;

            case TRACK_INFO_PROGRESS_DIALOG_ID:
                // get info on the pending track
                final AudioItem ai = pendingTrackItem;
                if (ai != null) {
                    // Live streams get stream metadata; other tracks get asset or remote file
                    // info.
                    if (ai.source.isLiveStream()) {
                        // only request the metadata again if the stream is new
                        if (isNewStatusHtml(ai.uri)) {
                            pendingTrackItem = ai;
                            MetadataTask metadataTask = new MetadataTask(new Audio234488_MetadataListener(this, ai));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{ai.uri});
                        } else {
                            if (handler != null) {
                                handler.post(new Audio234488_ShowTrackInfoRunnable(this, ai));
                            }
                        }
                        break;
                    }

                    pendingTrackItem = ai;
                    TrackInfoListener receiver = new Audio234488_TrackInfoCallback(this, ai);

                    if (ai.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(receiver);
                        trackInfoTask = assetInfoTask;
                        try {
                            // add the folder to the file name
                            String fileName = ai.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset name is relative to the playlist folder; for example,
                            // folder "music" and URI "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // playlist may still be null after a restore, before it has loaded;
                            // then no folder is added.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            // unable to open the asset so just quit
                            e.printStackTrace();
                            // Clear the task state so the next request is not blocked by a task
                            // that never started.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // removeDialog is posted rather than called directly, because this
                            // runs while the dialog is still being prepared.
                            if (handler != null) {
                                handler.post(new Audio234488_UnableToGetInfoRunnable(this));
                            }
                        }
                        break;
                    }

                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(receiver);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{ai.uri});
                } else {
                    if (handler != null) {
                        handler.post(new Audio234488_UnableToGetInfoRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Mark the submenu item that matches the saved mode, so the check mark follows the
                // stored preference rather than the last click.
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than ALL_TRACKS or ONE_TRACK shows as off.
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE:
                // grantResults is empty when the request was interrupted, so the length check is
                // needed before indexing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingRingtoneType holds the playlist position stored by requestSetAsAudio,
                    // and it is passed as setAsSound's position argument.
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case WRITE_EXTERNAL_STORAGE_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, so a later grant
        // cannot act on an old request.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                Intent intent;

                // The service is always given this activity's playlist before the play action.
                // With no playlist, track 0 is requested.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio234488");
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.prev) {
            // When the service is playing another playlist, prev and next only move the highlight
            // in this list and do not change playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio234488.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    // and refresh to see the current item change
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio234488.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // toggle shuffle
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // toggle to shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            } else {
                // toggle to sequential mode
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            // cycle the repeat mode
            final Playlist.RepeatMode repeatMode = getRepeatMode();

            // Each press cycles off, then one track, then all tracks, then off again.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * This saves the first visible list position and the playlist state.
     */
    private void savePlaybackState () {
        if (layoutManager != null) {
            // -1 means no row is fully visible (an empty list, for example), so 0 is stored
            // instead.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // save the firstVisibleItem value in a preference
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        // playlist state
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit() writes synchronously, so the values are on disk before the activity
                    // may be stopped.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause () {
        super.onPause();

        savePlaybackState();
        // Clear the flag that onRetainCustomNonConfigurationInstance sets, so it applies only to
        // the pause that comes with a configuration change.
        configurationChanging = false;
    }

    /**
     * This is called when the activity is about to be recreated for a configuration change.
     *
     * @return An in-memory object to retain.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // this is a pending configuration change
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save any track info state, in case the device is rotated
        // before the task finishes and the dialog is dismissed
        if (pendingTrackItem != null) {
            // Only an item whose info was still being fetched is saved; onCreate treats its
            // presence as a pending track info request.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // The key must match the one read back in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);

        // save the track info dialog state, in case the device is rotated
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // if the track info dialog is open, save its scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // Store the scroll position in the field too, so onPrepareDialog can use it if the
                // dialog is shown again without recreation.
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // retain track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // retain refresh action state and status text
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Restored in onCreate through setTrackTitle, so the title survives a rotation before the
        // service reconnects.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The result is stored but not used anywhere in this class.
        playbackType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!serviceBound && !serviceBindRequested) {
            // service not bound and has not been requested
            serviceBindRequested = true;
            // create the intent for the audio service
            Intent audioServiceIntent =
                    new Intent("com.E.L.I.lab.dev3939.andapps071.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
            // attempt to bind the audio service
            bindService(audioServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so start and stop stay paired.
        if (audioServiceReceiver == null) {
            // register to get audio play events
            final IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.ERROR");
            // CATEGORY_DEFAULT is added so the filter matches broadcasts sent with that category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create a receiver for audio service events
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                // register the receiver
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // register to get ringtone events
            final IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create a receiver for ringtone events
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                // register the receiver
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // register to get playlist update events
            final IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.Audio234488.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio234488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio234488.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio234488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio234488.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create a receiver for playlist events
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                // register the receiver
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // refresh the player controls
        refreshPlayerControls();
    }

    /**
     * This asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.E.L.I.lab.dev3939.andapps071.Audio234488.PlaylistManager.action.SAVE", null, this, Audio234488_PlaylistManager.class);
        i.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME", "Audio234488_playlist.json");

        // The manager reads the playlist from the static holder, so it must be set before the
        // service starts.
        Audio234488_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * This asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMilliSecs The maximum age of a saved playlist that may be loaded.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent i = new Intent("com.E.L.I.lab.dev3939.andapps071.Audio234488.PlaylistManager.action.LOAD", null, this, Audio234488_PlaylistManager.class);
        i.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME", "Audio234488_playlist.json");
        // A saved playlist older than maxAgeMilliSecs is not loaded; the manager then broadcasts
        // PLAYLIST_NOT_LOADED, which triggers an expansion.
        i.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(i);
    }

    /**
     * This requests a playlist expansion and starts the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = null;

        // request a playlist expansion as an asynchronous operation
        intent = new Intent("com.E.L.I.lab.dev3939.andapps071.Audio234488.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio234488_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio234488/playlist_651737_57219_234488";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        // playlist ID is the fully qualified class name
        playlistExpander.playlistId = this.getClass().getName();
        // The placeholder built here carries the path, modes and id into the expansion, which
        // fills in the tracks from the resource arrays below.
        Audio234488_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILES_RES_ID", R.array.Audio234488_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio234488_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio234488_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio234488_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME", "Audio234488_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * This sets the adapter of the list, restores the list position and starts any pending auto play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once and then only handed new playlists, which keeps the
            // list's position and view holders.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio234488));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Restore the row saved by savePlaybackState; the default is the top of the list.
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto play happens only when the service is stopped, or paused on a different
                // playlist; a paused matching playlist is left for the user to resume.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto play there is nothing more to do, and the flag stays
                // false.
                if (!autoPlayPending) {
                    return;
                }
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName (int type) {
        int typeName;

        switch (type) {
            // The cases are the RingtoneManager type values: 1 is TYPE_RINGTONE, 2 is
            // TYPE_NOTIFICATION and 4 is TYPE_ALARM. Any other value throws.
            case 1:
                typeName = R.string.ringtone;
                break;

            case 2:
                typeName = R.string.notification_sound;
                break;

            case 4:
                typeName = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeName);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so a rapid series of messages replaces the text instead of
            // queueing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * This asks the SetRingtoneService to set a playlist item as the
     * default ringtone, notification sound or alarm sound.
     *
     * @param position The position of the item in the playlist.
     * @param ringtoneType The RingtoneManager.TYPE_RINGTONE or TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private void setAsSound(int position, int ringtoneType) {
        // Setting a sound needs mounted external storage; otherwise the user is told which sound
        // type could not be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // storage device is available
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live streams have no file to copy, so they are refused before any service
                    // call.
                    if (item.source.isLiveStream()) {
                        // streams cannot be set
                        Toast.makeText(Audio234488.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;

                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio234488.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Audio234488.this, SetRingtoneService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(Audio234488.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio234488.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // storage device is not available for write
            Toast.makeText(Audio234488.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This returns whether the device has phone services.
     *
     * @return true if this device is a phone, or false otherwise.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as phone capable, so only a reported
        // PHONE_TYPE_NONE disables ringtones.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before API 23 the WRITE_SETTINGS permission is granted at install time, so no runtime
        // check is needed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * This requests permission to write to external storage if needed,
     * otherwise it sets the item as the requested sound.
     *
     * @param requestIdToRetry The request to try again after permission is granted.
     * @param argToRetry The position of the playlist item.
     */
    private void requestSetAsAudio(int requestIdToRetry, final int argToRetry) {
        // store arguments in case a retry is necessary after permission is granted
        pendingRequestCode = requestIdToRetry;
        pendingRingtoneType = argToRetry;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation to the user before requesting the permission
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request the permission
                                        ActivityCompat.requestPermissions(Audio234488.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // do not request the permission
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // do not request the permission
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }
            // request the permission; the result arrives in onRequestPermissionsResult()
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestIdToRetry);
            return;
        }

        // permission has been granted
        switch (requestIdToRetry) {
            case WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE:
                setAsSound(argToRetry, RingtoneManager.TYPE_RINGTONE);
                break;

            case WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION:
                setAsSound(argToRetry, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case WRITE_EXTERNAL_STORAGE_REQUEST_ALARM:
                setAsSound(argToRetry, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * This requests permission to write system settings.
     *
     * @param requestIdToRetry The request to try again after permission is granted.
     * @param argToRetry The position of the playlist item.
     */
    private void requestWriteSettingsAndSet(int requestIdToRetry, final int argToRetry) {
        // store arguments in case a retry is necessary after permission is granted
        pendingRequestCode = requestIdToRetry;
        pendingRingtoneType = argToRetry;

        // show an explanation to the user before opening the settings
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // open the settings; the result is processed in onActivityResult()
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // directly rather than the full list.
                                intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps071"));
                                startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // do not request the permission
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // do not request the permission
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE) {
            // return from request of permission to write system settings
            if (canWriteSettings()) {
                // resume processing of pending request
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestSetAsAudio(pendingRequestCode, pendingRingtoneType);
                }

            } else {
                // permission was not granted, so cancel any pending request
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Ads are resumed only on this path, when the playlist is expandable.
            AdHelper.refresh();

            // The manager's stored status decides the action: an EXPANDED list is expanded again
            // to pick up resource changes, and a SAVED one is reloaded if it is younger than
            // 86,400,000 ms (24 hours).
            PlaylistStatus playlistStatus = Audio234488_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skip the save while the manager is saving or expanding, so it does not overwrite a file
        // that is being written.
        if (playlistExpandable && !Audio234488_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();  // be sure to save any changes
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from the audio service
        if (serviceBound) {
            // Unbinding resets serviceBindRequested so that the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            // unregister the receiver for audio service events
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            // unregister the receiver for ringtone events
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            // unregister the receiver for playlist events
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drop the cached views so they are looked up again after the activity restarts.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancel the info task so its callback does not run against a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * This stops the blinking of the current time view.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            // Leave the time view visible, so stopping never leaves it hidden by the last blink
            // step.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This starts the blinking of the current time view.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * This starts the refresh animation if ready or sets the flag to start when ready.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // refresh item is present, so start it
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // The spinner has started, so the deferred request is cleared.
            startProgressWhenReady = false;
        } else {
            // refresh item is not present, so do when ready
            startProgressWhenReady = true;
        }
    }

    /**
     * This stops the refresh animation on the action bar if it is visible.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a later onCreateOptionsMenu does not start a
        // spinner that has already finished.
        startProgressWhenReady = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio234488_activity_title);

        // inflate the music controls view stub
        ViewStub mcStub = (ViewStub)findViewById(R.id.music_controls);
        if (mcStub != null) {
            mcStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout declares, which is what
            // findViewById(R.id.music_controls) looks for later.
            mcStub.setInflatedId(View.NO_ID);
            if (mcStub.inflate() == null) {
                // inflation failed, so hide the controls
                mcStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton buttonPrev = (ImageButton)findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setOnClickListener(this);
        }
        ImageButton buttonNext = (ImageButton)findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }

        ImageButton buttonShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null) {
            buttonShuffle.setOnClickListener(this);
        }

        ImageButton buttonRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null) {
            buttonRepeat.setOnClickListener(this);
        }

        // The recycler view must exist in the layout; several methods use it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the share icon has not been resolved yet.
        if (defaultShareIcon == -1) {
            defaultShareIcon = AppUtils.getAccentColor(this);
        }

        boolean trackInfoPending;

        if (savedInstanceState != null) {
            // restore the track info dialog state
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // only a track item that was still getting info is stored
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info request was interrupted, so it counts as
            // pending even if the dialog was not shown.
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }

            // read the track info data fields
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is -1 when absent, which means no specific track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto play the first track only on a fresh launch that did not come from the
        // notification; recreation and notification taps keep the current playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is loading or expanding, no new request is issued; its broadcast will
        // deliver the playlist.
        if (!Audio234488_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio234488_track_types, R.array.Audio234488_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // if a track info dialog was open, then accept any saved playlist,
                // otherwise only one no older than 24 hours
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 1000L * 60L * 60L * 24L : 0L);
            } else {
                // Without resource tracks, the playlist is built here synchronously from the
                // resource arrays, and no manager round trip is needed.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio234488/playlist_651737_57219_234488";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Audio234488_track_files, R.array.Audio234488_track_titles,
                        R.array.Audio234488_track_descriptions, R.array.Audio234488_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // playlist ID is the fully qualified class name
                resourceExpander.playlistId = this.getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }

        } else {
            if (savedInstanceState == null) {
                // set flag to show the refresh action later
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio234488_track_types, R.array.Audio234488_track_files);
            }

            // resume the refresh animation if refreshing
            if (Audio234488_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarColors(DEFAULT_TOOLBAR_COLOR);
    }

    /**
     * This stores the toolbar color used as background of the music controls.
     */
    private int toolbarColor;

    private int activeIconColor = -536870913;

    private int inactiveIconColor = -536870913;

    /**
     * This applies the toolbar colors to the player control views.
     *
     * @param color The active icon color, or DEFAULT_TOOLBAR_COLOR to take it from the toolbar theme.
     */
    private void applyToolbarColors(int color) {
        // DEFAULT_TOOLBAR_COLOR (-1) means no color was given, so it is taken from the toolbar
        // theme when one resolves; otherwise the current color is kept.
        if (color == DEFAULT_TOOLBAR_COLOR) {
            // resolve the top toolbar theme
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // get icon color from the top toolbar theme style
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeIconColor = color;
            }
        } else {
            activeIconColor = color;
        }
        // The inactive color defaults to the active color and is replaced only when the toolbar
        // theme supplies its own icon color.
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // get inactive icon color from the top toolbar theme style
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeIconColor);
        }

        // get the button views and set the button icon colors
        ImageView buttonPlay = (ImageView)findViewById(R.id.play);
        if (buttonPlay != null) {
            buttonPlay.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView buttonPause = (ImageView)findViewById(R.id.pause);
        if (buttonPause != null) {
            buttonPause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // get the text views and set the now playing text color
        TextView nowPlaying = (TextView)findViewById(R.id.track_title);
        if (nowPlaying != null) {
            nowPlaying.setTextColor(activeIconColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeIconColor);
        }

        ImageView buttonPrev = (ImageView)findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView buttonNext = (ImageView)findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView buttonShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null) {
            buttonShuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView buttonRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null) {
            buttonRepeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeIconColor);
        }
    }

    /**
     * This marks a color that is not set.
     */
    private static final int DEFAULT_TOOLBAR_COLOR = -1;

    /**
     * This is called when the toolbar colors are ready.
     *
     * @param toolbarColor The toolbar color, or DEFAULT_TOOLBAR_COLOR if not set.
     * @param statusBarColor The color to use for the control icons.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        // The controls background is tinted only when a real toolbar color was reported; the icons
        // are recolored either way.
        if (toolbarColor != DEFAULT_TOOLBAR_COLOR) {
            // tint the control buttons background with the toolbar color
            this.toolbarColor = toolbarColor;

            LinearLayout llFeedContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (llFeedContainer != null) {
                llFeedContainer.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(statusBarColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio234488_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // activity request codes
    private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    // permission request codes
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE = 1;
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION = 2;
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_ALARM = 3;

    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    private static boolean enabled = true;

    int defaultShareIcon = -1;

    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * This is the playback type of the audio service, read from the preferences.
     */
    private PlayerType playbackType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * This indicates that a refresh animation should be started in onCreateOptionsMenu()
     * when the refresh action is created.
     */
    private boolean startProgressWhenReady;

    private boolean needRefreshAction;

    /**
     * This indicates whether the track info dialog is being displayed currently.
     */
    boolean showingTrackInfo;

    /**
     * This view contains the track info details.
     */
    private View trackInfoView;

    /**
     * This contains the track info shown in the track info dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * This is the audio track whose info is being gotten at the moment.
     */
    AudioItem pendingTrackItem;

    /**
     * This is the task that gets the info on a selected track.
     */
    TrackInfoTask trackInfoTask;

    /**
     * This is compared with a stream's URI to decide whether its metadata is requested.
     */
    volatile String lastBadHtml;

    /**
     * This contains the text of the track title view.
     */
    private String statusText;

    /**
     * This refers to the play button in the player controls.
     */
    private ImageButton playButton;

    /**
     * This refers to the pause button in the player controls.
     */
    private ImageButton pauseButton;

    /**
     * This refers to the TextView for the track title.
     */
    private TextView trackTitleView;

    /**
     * This refers to the TextView for the track's total time.
     */
    private TextView totalTimeView;

    /**
     * This refers to the TextView for the track's elapsed time.
     */
    private TextView currentTimeView;

    private SeekBar seekBar;

    private final Handler handler = new Handler();

    /**
     * This refers to the AudioService if it is bound.
     */
    private AudioService audioService;

    /**
     * This refers to the AudioCacheService if it is bound.
     */
    private AudioCacheService audioCacheService;

    /**
     * This indicates whether the main audio service was bound.
     */
    private boolean serviceBound = false;

    /**
     * This indicates whether the main audio service has been requested to bind.
     */
    private boolean serviceBindRequested = false;

    /**
     * This indicates whether the cache service was bound.
     */
    private boolean cacheServiceBound;

    /**
     * This is used to send and receive broadcasts within the application only.
     */
    private LocalBroadcastManager localBroadcastManager;

    private CacheSyncTask cacheSyncTask;

    /**
     * This indicates that the Set as Ringtone context menu item is enabled.
     */
    private boolean ringtoneAllowed = false;

    /**
     * This indicates that the Set as Notification Sound context menu item is enabled.
     */
    private boolean notificationAllowed = false;

    /**
     * This indicates that the Set as Alarm Sound context menu item is enabled.
     */
    private boolean alarmAllowed = false;

    /**
     * This indicates that the Share context menu item is enabled.
     */
    private boolean shareAllowed = true;

    /**
     * This indicates that the share action button could be shown.
     */
    private boolean shareMenuVisible = true;

    /**
     * This holds the current visibility step of the blinking current time view.
     */
    private boolean titleBlinkOn = false;

    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

    /**
     * This indicates whether the playlist is expanded from resources by the playlist manager.
     */
    private boolean playlistExpandable;

    private boolean autoPlayPending;

    private boolean configurationChanging;

    private int displayRotation = -1;

    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    private Playlist playlist;

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // check for changes made by the user
            if (fromUser && audioService != null) {
                // The player seeks only when this playlist is the one playing, but the time text
                // follows the user's drag in any case.
                if (isPlayingThisPlaylist()) {
                    // set the player seek position to the new position
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * This returns whether the audio service is using this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound, a playlist exists and the service's playlist
        // matches it; it gates most playback commands.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * This shows either the play or the pause button.
     *
     * @param isPlaying true to show the pause button while this playlist is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing this activity's playlist; playback of another
        // playlist shows play here.
        final boolean visible = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            // only make the play button visible if the pause button is not
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // only make the pause button visible if the play button is not
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This updates the repeat indicator icon.
     *
     * @param repeatMode The repeat mode to show.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * This updates the shuffle indicator icon.
     *
     * @param shuffleMode The shuffle mode to show.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;

                case SHUFFLE:
                    // SHUFFLE keeps the current drawable and changes only the color.
                    color = activeIconColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * This sets the repeat mode of the service and the playlist and saves it in the preferences.
     *
     * @param repeatMode The new repeat mode.
     * @param description A message to show, or null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
        // Update the service first so the running player uses the new mode; the playlist and the
        // preference follow.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // update the repeat icon
        updateRepeatIcon(repeatMode);

        // save the new repeat mode
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * This returns the saved repeat mode.
     *
     * @return The repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // repeatMode stays null only when the preferences could not be opened; only then are the
        // playlist, the service default and finally OFF used.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String prefsMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // The stored text must be the exact name of a RepeatMode constant, or valueOf throws.
            repeatMode = Playlist.RepeatMode.valueOf(prefsMode);
        }

        if (repeatMode == null) {
            // get the repeat mode from the playlist or service, if any
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * This sets the shuffle mode of the playlists and saves it in the preferences.
     *
     * @param shuffleMode The new shuffle mode.
     * @param description A message to show, or null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Shuffle the order only when switching to SHUFFLE; switching back does not restore
            // the original order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // avoid shuffling the same playlist twice
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // update the shuffle icon
        updateShuffleIcon(shuffleMode);

        // save the new shuffle mode
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps071.AudioActivity", MODE_PRIVATE);
    }

    /**
     * This returns the saved shuffle mode.
     *
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String prefsMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // The stored text must be the exact name of a ShuffleMode constant, or valueOf throws.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefsMode);
        }

        if (shuffleMode == null) {
            // get the shuffle mode from the playlist or service, if any
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * This returns whether a cached file exists for the given cache path.
     */
    private boolean isCachedFileAvailable(String path) {
        // Only a non-empty path whose resolved file exists counts as cached.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * This is a background task for bringing the cache item states
     * in line with the player and the cached files.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Must be set before execute(), because doInBackground reads the activity's fields from
         * the worker thread.
         */
        Audio234488 activity;

        @Override
        protected final Object doInBackground(final Object... params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // get some cache preferences
                final boolean keepCached = CachePreferences.isCacheEnabled();
                final boolean queueDownloads = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean isPlayable = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a playlist the service is not playing, a placeholder stands in for the
                    // current item.
                    final AudioItem audioItem = isPlayable ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    // The cancel check runs on each iteration, so cancelling in onStop stops the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);

                        if (ai != null) {
                            final String tag = ai.uri;
                            final boolean isTrackTheCurrentItem = ai.isSameAs(audioItem);

                            if (activity.audioCacheService.isDownloaded(tag)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(tag);

                                if (cacheItem.flagged) {
                                    // reset pinned items whose file is no longer available
                                    if (!(keepCached && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemFlag(tag, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // resolve stale downloaded items
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(tag, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(tag, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from the cacheItem fetched above, so changes
                                // made by the calls just before are not reflected here.
                                final CacheItem.CacheState cacheState = cacheItem.state;

                                if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (ai.isCacheable() && !ai.source.isLiveStream()) {
                                        activity.audioCacheService.download(ai.uri);
                                    }

                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on an item the player is not
                                    // actually playing is reset to STOPPED.
                                    if (!isPlayable || !isTrackTheCurrentItem) {
                                        // the item is not being played
                                        activity.audioCacheService.setItemStatus(tag, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item mirrors the live player state: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlayable && isTrackTheCurrentItem) {
                                // mirror the player state in the current item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(tag, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(tag, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(tag, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // the service is not bound, so only fix the cached states
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            final String tag = ai.uri;

                            if (activity.audioCacheService.isDownloaded(tag)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(tag);

                                if (cacheItem.flagged) {
                                    if (!(keepCached && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        // reset pinned items whose file is no longer available
                                        activity.audioCacheService.setItemFlag(tag, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // resolve stale downloaded items
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(tag, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(tag, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean is boxed because the AsyncTask result type is Object; onPostExecute
            // unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean)result;

            // The list is refreshed only when an entry changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * This sets the now playing text for the current track.
     *
     * @param text The now playing text to set.
     */
    private void setTrackTitle(String text) {
        // statusText mirrors the view text even when the view is missing, so it can be saved and
        // compared later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * This sets the total track time text for the current track.
     *
     * @param totalTime The total time to set.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * This sets the current track time text for the current track.
     *
     * @param currentTime The current time to set.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * This plays the selected track.
     *
     * @param position The 0-based position of the selected track.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // Set the index before the item is read from the adapter, so the list and the service
            // agree on the current track.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing is played unless the adapter returns an item and the service is bound.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            Intent intent;

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            // send the message to the audio service
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", position);
            startService(intent);

            // look up the track title view again when it is next needed
            trackTitleView = null;

            // When the service is not bound, the play intent is also used to bind, so the controls
            // update when onServiceConnected runs.
            if (!serviceBound) {
                // request to bind the service
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            } else {
                // refresh the player controls
                refreshPlayerControls();
            }
        }
    }

    /**
     * This updates the player controls from the current state of the audio service.
     */
    private void refreshPlayerControls() {
        // The seek bar is looked up again on every call, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                // synchronize with the player state
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // update the track title
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTrackTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // check whether to continue progress updates
                    if (audioService.isPlaying()) {
                        // The progress loop starts only while playing; seekProgressUpdater keeps
                        // reposting itself until playback stops.
                        seekBar.postDelayed(seekProgressUpdater, INITIAL_PROGRESS_DELAY);
                    }
                } else {
                    // show that no track was loaded
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(seekBarListener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // disable seek function
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * This shows the track info dialog for a track.
     *
     * @param ai The track to show the info of.
     * @param shoutcastInfo The stream metadata, or ShoutcastInfo.empty() if there is none.
     */
    void showTrackInfo(final AudioItem ai, final ShoutcastInfo shoutcastInfo) {
        // Clear the task state at once so a new request can start before the posted dialog is
        // shown.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // let the UI thread show a new dialog
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // remove the progress dialog if it was displayed
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                    // The comparison is by reference, so only the instance returned by
                    // ShoutcastInfo.empty() counts as having no metadata.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        // show the metadata
                        String lineSeparator = System.getProperty("line.separator");

                        if (shoutcastInfo.getTitle().length() > 0) {
                            trackInfoTitle = ai.title + lineSeparator + lineSeparator + shoutcastInfo.getTitle();
                        } else {
                            trackInfoTitle = ai.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // A status of 0 shows as offline; any other value shows as online.
                        sb.append(Audio234488.this.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(lineSeparator);
                        sb.append(Audio234488.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
                        sb.append(lineSeparator);
                        sb.append(Audio234488.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
                        sb.append(lineSeparator);
                        sb.append(Audio234488.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
                        sb.append(lineSeparator);
                        sb.append(Audio234488.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
                        trackInfoShoutcast = sb.toString();

                    } else {
                        // no stream metadata, so use the track item data
                        trackInfoTitle = ai.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewStatusHtml(ai.uri);
                }
            });
        }
    }

    /** Ends the track-info lookup: no task runs and no item waits. */
    void closeMetadataRetriever() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** A newly filled track-info dialog starts at its top. */
    void sendClearShoutcastInfoSignal() {
        trackInfoScrollY = 0;
    }

    /** Scrolls the track list to the current track. */
    void panTracksDisplay() {
        if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            recyclerView.scrollToPosition(playlist.getCurrentIndex());
        }
    }

    private boolean isNewStatusHtml(String tag) {
        // True for any non-null URI that differs from lastBadHtml; a null URI is never new.
        boolean isNew = tag != null && !tag.equals(lastBadHtml);
        return isNew;
    }
}
