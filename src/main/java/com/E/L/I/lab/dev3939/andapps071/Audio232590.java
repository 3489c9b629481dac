/*
 * Shows a fixed playlist of audio tracks with a control bar (play, pause, previous, next, seek,
 * shuffle, repeat), and a context menu of actions for each track. The activity binds to
 * AudioService in onStart and controls it by starting it with action intents that carry a track
 * index. It follows the player through local broadcasts that update the title, time and seek bar.
 * The playlist is either built straight from array resources or loaded and expanded by
 * Audio232590_PlaylistManager, whose broadcasts replace the playlist and merge it with whatever
 * the service is playing. Shuffle and repeat modes persist in shared preferences. Setting a
 * ringtone runs in two permission stages, with pendingType and pendingTrack carrying the request
 * across dialogs and results.
 */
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
import android.graphics.drawable.Drawable;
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
import android.support.v4.content.LocalBroadcastManager;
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

import com.E.L.I.lab.dev3939.andapps071.AudioService.PlayerState;
import com.E.L.I.lab.dev3939.andapps071.CacheItem.CacheState;
import com.E.L.I.lab.dev3939.andapps071.Playlist.AdvanceReason;
import com.E.L.I.lab.dev3939.andapps071.Playlist.PlaylistExpander;
import com.E.L.I.lab.dev3939.andapps071.Playlist.RepeatMode;
import com.E.L.I.lab.dev3939.andapps071.Playlist.PlaylistSource;
import com.E.L.I.lab.dev3939.andapps071.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on the control buttons and receives item clicks and context-menu callbacks
 * from PlaylistAdapter. Most state lives in fields that the lifecycle methods, service connections
 * and broadcast receivers read and write, all through this one instance.
 */
public class Audio232590 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids passed to showDialog; onCreateDialog builds the dialog and onPrepareDialog fills
     * it or starts the lookup that it waits on.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. Each item added to the context menu uses the track index as its item
     * id, so onContextItemSelected switches on the group to pick the action and reads the track
     * from the id.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_INFO = 6;
    /**
     * onContextItemSelected has a case for every group below; onCreateContextMenu adds items only
     * from the info, ringtone, notification, alarm and share groups.
     */
    private static final int GROUP_PLAY_AUTO = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_REPLACE = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_CLEAR_TRACK_PROGRESS = 18;
    private static final int GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Shared across all instances; isParentReachable asks it whether the "material" parent can be
     * reached from here.
     */
    private static ActivityChecker parentChecker = new ActivityChecker();
    
    private static boolean initialFlag = true;

    /**
     * Last text given to setTrackTitle. It survives in the saved instance state and is compared
     * against the no_track string to decide whether a title should be replaced or cleared.
     */
    private String statusText;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;
    /**
     * True only on a fresh launch that did not come from a notification. While set, the first
     * moment both the playlist and the service exist starts track 0, if the player is free; it is
     * then cleared.
     */
    private boolean startupRefresh;
    /**
     * The refresh menu item, or null when the menu has not been created or refresh was removed
     * from it; startRefreshProgress and stopRefreshProgress use it only when it is non-null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh option stays in the options menu; set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Marks that the refresh progress should be shown but the menu item did not exist yet;
     * onCreateOptionsMenu starts the progress when it finds this set.
     */
    private boolean progressActive;
    /**
     * True when the track resources need expansion by the playlist manager instead of a direct
     * build; this controls loading in onCreate, onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set when a non-configuration instance is retained and cleared again in each onPause.
     */
    private boolean retainingConfig;

    /**
     * The playlist shown in the list. It may become the same object the service holds, after
     * onServiceConnected adopts the service's copy or after a playlist is handed to the service.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback and serviceBinding when a bind is requested;
     * onStart binds only when both are false, so a bind still in progress is not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    private int toolbarColor;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Track index read from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * used once, by whichever of onServiceConnected or refreshPlaylistView first has both the
     * playlist and the service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The ringtone request in progress: the type is 1 for ringtone, 2 for notification, 3 for
     * alarm, plus the track index; -1 in both means no request. The type also serves as the
     * permission request code.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;


    /**
     * Background pass that reconciles cache records with the playlist; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * True while the track-info dialog is meant to be showing; set when the info is ready and
     * cleared by the dialog's OK or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Read and written across threads, hence volatile. isNewBadHtml compares a stream URI against
     * it to decide whether a metadata fetch is needed.
     */
    volatile String lastBadHtml;

    /**
     * Vertical scroll of the track-info dialog. It is captured in onSaveInstanceState and
     * re-applied by onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Track whose info is being fetched. It is parcelled across recreation, so a lookup
     * interrupted by rotation is restarted by onPrepareDialog.
     */
    AudioItem pendingInfoItem;
    /**
     * Field texts for the track-info dialog. An empty or null value hides that field's heading,
     * line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;

    private PlayerType playerType = PlayerType.STREAM;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created once and reused, so a new message replaces the one still showing instead of queueing
     * behind it.
     */
    private Toast toast = null;
    
    /**
     * Tints for the control bar, replaced by applyToolbarColor. activeColor goes on the play,
     * pause, previous and next buttons and the text; inactiveColor goes on shuffle and repeat when
     * they are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * -1 until onCreate fills it with the accent color; it is passed to AppUtils.getAppName for
     * the share fallback text.
     */
    int defaultColor = -1;
    /**
     * Switches for the context-menu actions; each is checked both when the menu is built and when
     * an item is chosen.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Phase of the blinking current-time view while paused; each blink tick flips it.
     */
    private boolean blinkVisible = false;


    /**
     * Posts work back to the thread that created the activity, so dialog and field updates
     * requested from lookup callbacks run there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    
    /**
     * Builds the share text for an item as the title, then a bracketed part made of whichever of
     * artist, album and year are present, then the URI if the item shows it. All of this goes into
     * the listening_to string. With no title, the URI alone is used; with a null item, an empty
     * description goes in.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                hasArtist = (artist != null) && (artist.length() > 0);
                hasAlbum = (album != null) && (album.length() > 0);
                hasYear = (year != null) && (year.length() > 0);
                // The bracket is added only if at least one of the three is present. For example,
                // title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; with
                // only album "B" it gives "Song (B)".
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
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.showsUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                itemDescription = title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    itemDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Second stage of setting a sound, after write-settings access. The request is stored first so
     * that a permission result or the rationale dialog can finish it later. When storage is
     * already writable, the sound is set at once and the request is cleared.
     */
    private void ensureStoragePermission(final int type, final int track) {
        pendingType = type;
        pendingTrack = track;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted. If it was explained before, show the reason and ask for permission again.
            if (ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog repeats the request only on OK. Cancel, back or any other
                // button drops the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type (1 to 3), which
                                        // onRequestPermissionsResult maps back to a ringtone type.
                                        ActivityCompat.requestPermissions(Audio232590.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the stored request so
                                        // onRequestPermissionsResult cannot act on a stale track.
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                // Permission has not been granted or explained to user yet. Do it now.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Maps the internal type to RingtoneManager's constant; a type other than 1, 2 or 3
            // sets nothing but still clears the request.
            switch (type) {
                case 1:
                    setRingtoneFor(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFor(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFor(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks the playlist-manager service to load the saved JSON playlist. maxAge is in
     * milliseconds: onCreate passes 86400000 (24 hours), or 0 when an info dialog is involved. The
     * result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.Audio232590.PlaylistManager.action.LOAD", null,
                this, Audio232590_PlaylistManager.class);
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME", "Audio232590_playlist.json");
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Runs when the bind from onStart or playTrackAt completes. It syncs the UI, shares the
     * playlist with the service, and starts any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder holds a reference to the service; get() may give null, which the checks
            // below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                // If the player is paused on this playlist, the time display resumes blinking.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist activePlaylist = audioService.getPlaylist();
                // An idle service with no tracks takes this playlist, with start position 0 and no
                // auto start, so a later play command has something to play.
                if ((activePlaylist == null) || (activePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds the same playlist, its instance is adopted,
                    // so the current index and player state seen here are the service's own, and
                    // the adapter is pointed at it.
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }
                // Playback is started only when it interrupts nothing: the player is stopped, or
                // it is paused on a different playlist. A paused session of this playlist, or any
                // playing session, is left alone.
                final boolean canStartPlayback = audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit auto-play track takes priority over the startup play of track 0.
                // Both are consumed here whether or not playback could start.
                if (autoPlayTrack >= 0) {
                    if (canStartPlayback) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startupRefresh = false;
                } else if (startupRefresh) {
                    if (canStartPlayback) {
                        playTrackAt(0);
                    }
                    startupRefresh = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the bound flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Connection to the cache service. Once connected, it switches the cache to one file and
     * requests that another file be loaded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio232590_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheServiceBound = false;
            serviceTask = null;
        }
    };
    
    /**
     * The manager receives the playlist through a static holder, set before the SAVE intent is
     * sent, so it is in place when the service handles the intent.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.E.L.I.lab.dev3939.andapps071.Audio232590.PlaylistManager.action.SAVE", null,
                Audio232590.this, Audio232590_PlaylistManager.class);
        i.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME", "Audio232590_playlist.json");
        Audio232590_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Leaves the time visible when stopping, so the blink cannot leave it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A negative index means no valid row and is ignored.
     */
    @Override
    public final void onItemClick(int track) {
        if (track < 0) {
            return;
        }
        playTrackAt(track);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio232590");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int track) {
        if (playlist != null) {
            if (playlist.isValidIndex(track)) {
                AudioItem item = playlist.getItem(track);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(GROUP_INFO, track, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    if (hasPhoneService()) {
                        menu.add(GROUP_RINGTONE, track, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(GROUP_NOTIFICATION, track, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(GROUP_ALARM, track, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(GROUP_SHARE, track, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio232590_activity_title);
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

    /**
     * The answer comes from the static checker, shared by every instance.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettings. If write access was granted there, the
     * stored request moves on to the storage-permission stage; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingTrack != -1)) {
                    ensureStoragePermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Controls the bar. Play, pause and stop are sent to the service as intents; previous and next
     * go to the service when it is on this playlist, and otherwise only move the local cursor.
     * Shuffle and repeat switch modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands over this playlist and asks for its current index (0 when there
                    // is no playlist), with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(),
                            null, Audio232590.this, audioService.getClass());
                    i.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    i.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio232590");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(),
                            null, Audio232590.this, audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, Audio232590.this, audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPrevAction(),
                            null, Audio232590.this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(),
                            null, Audio232590.this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and a toast names the new state.
                final ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                final RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles the chosen context-menu action; the item id is the track index given when the menu
     * was built. Ids of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = true;
        // The menu item ID holds the track index. onCreateContextMenu passes the track as the item
        // ID.
        int track = item.getItemId();
        if (track != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                // The lookup is not started here. Showing the progress dialog leads to
                // onPrepareDialog, which reads pendingInfoItem and starts the right task.
                case GROUP_INFO:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            pendingInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case GROUP_RINGTONE:
                    // Setting a sound needs two grants. Without write-settings access the user is
                    // sent to that screen first, and onActivityResult continues with the storage
                    // check.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, track);
                        } else {
                            requestWriteSettings(1, track);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, track);
                        } else {
                            requestWriteSettings(2, track);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, track);
                        } else {
                            requestWriteSettings(3, track);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(track);
                            if (audioItem != null) {
                                String description = describeItem(audioItem);
                                // The fallback below runs only when describeItem returns an empty
                                // string; it describes the app name instead of the track.
                                if (description.length() == 0) {
                                    final String colorDescription =
                                            AppUtils.getAppName(this, defaultColor);
                                    description = getString(R.string.listening_to,
                                            colorDescription);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only cacheable items that are not live streams are downloaded. The bound cache
                // service is called directly, or else a DOWNLOAD intent with autoplay false starts
                // the service.
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.source.isLiveStream()) {
                                    Intent serviceIntent;
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri);
                                    } else {
                                        serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI",
                                                audioItem.uri);
                                        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY",
                                                false);
                                        startService(serviceIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Downloads the track so that it plays when the download finishes. A PendingIntent
                // that plays this track in this playlist is handed to the cache service, together
                // with a PendingIntent that reloads the saved playlist.
                case GROUP_PLAY_AUTO:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.source.isLiveStream()) {
                                    // Each of the two PendingIntents gets its own request code
                                    // from IdGenerator.next().
                                    final int requestCode = IdGenerator.next();
                                    final Playlist currentPlaylist = playlist;
                                    final String notificationTitle = audioItem.title;
                                    Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", track);
                                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                                    }
                                    playIntent.putExtra(
                                            "com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio232590_PlaylistManager.getActionPrefix());
                                    if ((notificationTitle != null) && !notificationTitle.isEmpty()) {
                                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TITLE",
                                                notificationTitle);
                                    }
                                    final Intent loadIntent =
                                            Audio232590_PlaylistManager.createLoadIntent(this,
                                                    "Audio232590_playlist.json");
                                    final PendingIntent loadPendingIntent =
                                            PendingIntent.getService(this,
                                                    IdGenerator.next(), loadIntent, 0);
                                    playIntent.putExtra(
                                            "com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_LOAD_INTENT",
                                            loadPendingIntent);
                                    final PendingIntent pendingIntent =
                                            PendingIntent.getService(this, requestCode,
                                                    playIntent, 0);
                                    // A null PendingIntent means nothing can start playback later,
                                    // so the user gets an error toast and no download is queued.
                                    if (pendingIntent != null) {
                                        if (cacheService != null) {
                                            cacheService.downloadFile(audioItem.uri, false, true,
                                                    pendingIntent);
                                        } else {
                                            Intent serviceIntent =
                                                    new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DOWNLOAD",
                                                            null, getApplicationContext(),
                                                            AudioCacheService.class);
                                            serviceIntent.putExtra(
                                                    "com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI",
                                                    audioItem.uri);
                                            serviceIntent.putExtra(
                                                    "com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY", true);
                                            serviceIntent.putExtra(
                                                    "com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);
                                            startService(serviceIntent);
                                        }
                                        getAnalyticsEvent();
                                        getActivityTitleForAnalytics();
                                        Analytics.logEvent("Audio", "Play", "Audio232590");
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the action does nothing.
                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        if (cacheService != null) {
                            final AudioItem audioItem = playlist.getItem(track);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case GROUP_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI",
                                        audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case GROUP_CLEAR_TRACK_PROGRESS:
                    if ((audioService != null) && (playlist != null)) {
                        // Requires the player to be on this playlist and the index to be playable.
                        // The player is then rewound to 0 as well as the stored progress being
                        // reset. Otherwise only the cache record is reset, and only if the cache
                        // service is bound.
                        final boolean playerOnThisTrack =
                                playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isIndexPlayable(track);
                        boolean progressCleared = false;
                        if (playerOnThisTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(track), 0);
                            }
                            progressCleared = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(track), 0);
                            progressCleared = true;
                        }
                        if (progressCleared) {
                            final RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GROUP_PAUSE:
                    // Pause and stop are sent only when the player is on this playlist and the
                    // track is playable, with start position reset and auto start off.
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            playlist.isIndexPlayable(track)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                Audio232590.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case GROUP_STOP:
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            playlist.isIndexPlayable(track)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                Audio232590.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case GROUP_PLAY:
                case GROUP_PLAY_REPLACE:
                    playTrackAt(track);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio232590");
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the view and restores saved fields. It then decides how to obtain the playlist: load
     * it through the manager, build it directly from resources, or wait for a manager operation
     * already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean refreshPending = false;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio232590_activity_title);
        // The control bar is inflated from a stub. NO_ID keeps the id from the music_controls
        // layout on the inflated view, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        View inflated = null;
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // Filled only once, while the -1 sentinel is still present.
        if (defaultColor == -1) {
            defaultColor = AppUtils.getAccentColor(this);
        }
        // Restores the dialog, title and menu state. A parcelled pendingInfoItem marks
        // refreshPending, which forces a fresh load (maxAge 0) below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                refreshPending = true;
            }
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
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A recreated activity or a launch from the notification must not restart playback on its
        // own.
        startupRefresh = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable playlist is loaded, with a 24-hour age limit
        // unless info is being shown or fetched. A non-expandable one is built here from the track
        // arrays and shown at once.
        if (!Audio232590_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio232590_track_types,
                    R.array.Audio232590_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                startPlaylistLoad((showingTrackInfo || refreshPending) ?
                        0L : 86400000L);
            } else {
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.path = "Audio232590/playlist_651737_57219_232590";
                builder = builder.withResources(this, R.array.Audio232590_track_files,
                        R.array.Audio232590_track_titles, R.array.Audio232590_track_descriptions,
                        R.array.Audio232590_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the playlist. Only a fresh
            // start recomputes the flags, and the refresh spinner is shown if the manager is
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio232590_track_types,
                        R.array.Audio232590_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio232590_PlaylistManager.isExpanding(Audio232590.this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showBanner(this, adLayout);
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no text color is known yet, so applyToolbarColor takes it from the toolbar
        // theme.
        applyToolbarColor(-1);
    }

    /**
     * Builds the track-info dialog, whose OK and cancel both clear showingTrackInfo, and the
     * indeterminate waiting dialog, whose cancel aborts the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the running task and forgets the item, then removes the dialog
                // so a later showDialog builds it anew. Nothing happens if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the action bar when share is enabled and removed otherwise.
     * Refresh is kept only when a refresh is possible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress start requested before the menu existed is applied now that the refresh
            // item can be found.
            if (progressActive) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showBanner(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items not marked handled here, including the shuffle choices, are also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent serviceIntent;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Scroll state is saved before expanding, so refreshPlaylistView can restore the
                // scroll position once the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio232590");
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio232590.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(),
                            null, Audio232590.this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String description = "";
                // Share text: the service's current title, unless it equals the no_track text,
                // plus the item's URI if it shows one. Without a track in the service, the
                // playlist's current item is used. If still empty, the app name is used.
                if ((audioService != null) && audioService.hasTrack()) {
                    final String trackTitle = audioService.getCurrentTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showsUri()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += currentItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    description = describeItem(currentItem);
                }
                if (description.length() == 0) {
                    final String colorDescription = AppUtils.getAppName(this, defaultColor);
                    description = getString(R.string.listening_to, colorDescription);
                }
                serviceIntent = new Intent(Intent.ACTION_SEND);
                serviceIntent.setType("text/plain");
                serviceIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(serviceIntent);
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Saves the scroll position, the player state and the current index each time the screen
     * leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * For the info dialog, fills each field and hides its heading, line and text when empty. For
     * the waiting dialog, starts the lookup that matches the item's source.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the dialog's layout gives
                                // the scroll view its content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingInfoItem != null) {
                    final AudioItem currentInfoItem = pendingInfoItem;
                    // For a live stream, a URI equal to lastBadHtml skips the metadata fetch and
                    // shows the info straight away; any other URI starts a MetadataTask.
                    if (currentInfoItem.source.isLiveStream()) {
                        if (isNewBadHtml(currentInfoItem.uri)) {
                            pendingInfoItem = currentInfoItem;
                            MetadataTask.Listener listener = new Audio232590_MetadataListener(this, currentInfoItem);
                            MetadataTask task = new MetadataTask(listener);
                            infoTask = task;
                            task.execute(new String[]{currentInfoItem.uri});
                        } else {
                            if (handler != null) {
                                handler.post(new Audio232590_ShowTrackInfoRunnable(this, currentInfoItem));
                            }
                        }
                    } else {
                        pendingInfoItem = currentInfoItem;
                        TrackInfoListener listener = new Audio232590_TrackInfoCallback(this, currentInfoItem);
                        // Asset tracks are read from the APK through a file descriptor; other
                        // tracks go through RemoteInfoTask using their URI.
                        if (currentInfoItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String trackFile = currentInfoItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist's folder, e.g. folder
                                // "tracks" and URI "a.mp3" open "tracks/a.mp3".
                                if ((assetFolder != null) && !"".equals(assetFolder)) {
                                    trackFile = assetFolder + "/" + trackFile;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(trackFile);
                                task.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio232590_UnableToGetInfoRunnable(this));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{currentInfoItem.uri});
                      }
                    }
                } else {
                    // Reached when the dialog is prepared with no item, for example after the item
                    // was cleared; the user is told no info is available.
                    if (handler != null) {
                        handler.post(new Audio232590_UnableToGetInfoRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; an unexpected
     * repeat mode falls through to the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            final SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                int modeMenuItemId;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    modeMenuItemId = R.id.shuffle_mode_off;
                } else {
                    modeMenuItemId = R.id.shuffle_mode_on;
                }
                modeItem = modeMenu.findItem(modeMenuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            final SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                int modeMenuItemId;
                final RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    default:
                    case OFF:
                        modeMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeMenuItemId = R.id.repeat_mode_all;
                        break;
                }
                modeItem = modeMenu.findItem(modeMenuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the type that ensureStoragePermission passed, so 1 to 3 pick the sound
     * type. The sound is set only if the first result is a grant, and the stored request is
     * cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * On return to the screen, an expandable playlist is refreshed from the manager's last status:
     * EXPANDED re-runs the expansion, SAVED reloads the file with a 24-hour limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio232590_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate restores. The dialog's scroll is captured only while it is
     * showing, because trackInfoView exists only then.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the player unless a bind exists or is pending, and registers the three local
     * receivers once each. Each registration is matched by an unregister in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!(serviceBound || serviceBinding)) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.audio.action.START", null,
                    Audio232590.this, AudioService.class);
            startIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE starts the service if needed; onServiceConnected finishes the
            // setup.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.E.L.I.lab.dev3939.andapps071.Audio232590.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio232590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio232590.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio232590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio232590.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds and unregisters.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio232590_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next lookup finds them again. With seekBar null,
        // progressUpdater stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * bgColor -1 means no color was found; the bar keeps its background, but the text tint is
     * still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets activeColor from the given text color or, for -1, from the toolbar theme. If that theme
     * attribute is missing, the previous activeColor stays. inactiveColor is derived from
     * activeColor when the theme exists and otherwise equals it.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(Audio232590.this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(
                        ThemeUtils.createThemedContext(Audio232590.this, themeId));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(Audio232590.this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(Audio232590.this,
                    themeId), activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Hands the manager a playlist shell built without track resources, along with the resource
     * ids it should expand into tracks. It asks the manager to save afterwards, so the EXPANDED
     * handler does not save again. The spinner runs until PLAYLIST_EXPANDED or an expanding error
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps071.Audio232590.PlaylistManager.action.EXPAND", null,
                Audio232590.this.getApplicationContext(), Audio232590_PlaylistManager.class);
        final PlaylistExpander builder = new PlaylistExpander(this);
        builder.path = "Audio232590/playlist_651737_57219_232590";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        final Playlist currentPlaylist = builder.build();
        Audio232590_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio232590_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio232590_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio232590_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio232590_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME", "Audio232590_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Clears the lookup state at once, then on the handler's thread swaps the waiting dialog for
     * the info dialog. Stream metadata adds the stream's own title and a five-line status block:
     * online or offline, current and unique listeners, peak, maximum, and bitrate.
     */
    void onTrackInfoLoaded(final AudioItem infoItem, final ShoutcastInfo info) {
        final AudioItem currentInfoItem = infoItem;
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The shared empty instance counts as no metadata, the same as null; it leaves
                    // the stream status field blank.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        final String newline = System.getProperty("line.separator");
                        if (info.getTitle().length() > 0) {
                            trackInfoTitle = currentInfoItem.title + newline + newline +
                                    info.getTitle();
                        } else {
                            trackInfoTitle = currentInfoItem.title;
                        }
                        trackInfoShoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = currentInfoItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = currentInfoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Updates nothing and its result is discarded; lastBadHtml keeps its value.
                    isNewBadHtml(infoItem.uri);
                }
            });
        }
    }

    /** Ends the track-info lookup: no task runs and no item waits. */
    void closeMetadataRetriever() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /** A newly filled track-info dialog starts at its top. */
    void sendClearShoutcastInfoSignal() {
        trackInfoScrollY = 0;
    }

    /** Scrolls the track list to the current track. */
    void panTracksDisplay() {
        // Moves the list only when the current index points at a real row.
        if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlistView.scrollToPosition(playlist.getCurrentIndex());
        }
    }

    /**
     * True for any non-null URI that differs from the last recorded one; false for null.
     */
    private boolean isNewBadHtml(final String testHtml) {
        return (testHtml != null) && !testHtml.equals(lastBadHtml);
    }

    /**
     * The cache service maps the item's path to a file location; true only when that file exists
     * on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getItemPath(path)).exists();
    }

    // Carries the current track and player state of the service's playlist over to a newly loaded one.
    private void mergePlaylistState(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // Returns early, without giving the service the new playlist, when the service is
                // on a different playlist. When the service's playlist matches the activity's
                // current one, no index search is needed. Otherwise the current track is found by
                // item, then by URI, and set only if the index is valid.
                Playlist.checkState();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int updatedTrack = audioPlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service reports as current. For example, index 3 with a different item at 3
                    // falls back to searching the new list.
                    if ((updatedTrack == -1) ||
                            !AudioItem.areSame(audioPlaylist.getItem(updatedTrack),
                                    audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            updatedTrack = newPlaylist.indexOf(currentItem);
                            if (updatedTrack == -1) {
                                updatedTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            updatedTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(updatedTrack)) {
                        newPlaylist.setCurrentIndex(updatedTrack);
                    }
                }
                // The new playlist takes the player's state and is handed to the service in every
                // case that reaches here, including when the service had no playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that brings each track's cache record in line with the cache setting, the
     * files on disk and the player. It returns whether anything changed, so the list is redrawn
     * only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio232590 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean enabled = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Only when the service is on this playlist does its current item count as the
                    // active track; otherwise the empty item is compared, which is meant to match
                    // no row.
                    final boolean syncWithService =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem activeItem = (syncWithService ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int size = activity.playlist.size();
                    for (int index = 0; (index < size) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;
                            CacheState state;
                            final boolean activeTrack = item.isSameAs(activeItem);
                            if (activity.cacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Keeps the flag only when caching is on and the file exists. An
                                // unflagged DOWNLOADED record is flagged if its file is present,
                                // or else reset to NONE.
                                if (cacheItem.flagged) {
                                    if (!(enabled && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (enabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                state = cacheItem.state;
                                // Queued records are downloaded when auto-download is on. A record
                                // still marked playing or streaming is stopped when it is no
                                // longer the active track.
                                if (autoDownload && (state == CacheState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.source.isLiveStream()) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                } else {
                                    if (state == CacheState.PLAYING ||
                                            state == CacheState.STREAMING) {
                                        if (!syncWithService || !activeTrack) {
                                            activity.cacheService.setItemStatus(uri, CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The active track gets a state from the player: STREAMING or PLAYING,
                            // or PAUSED. A stopped player leaves its record untouched.
                            if (syncWithService) {
                                if (activeTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            state = CacheState.STREAMING;
                                        } else {
                                            state = CacheState.PLAYING;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        state = CacheState.PAUSED;
                                    } else {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(uri, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player, only the flag and file checks run, and every changed
                    // record sets the changed flag.
                    final int size = activity.playlist.size();
                    for (int index = 0; (index < size) && !isCancelled(); index++) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (enabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (enabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only for a pass that finished and changed something.
         */
        @Override
        protected final void onPostExecute(final Object objResult) {
            Boolean result = (Boolean) objResult;
            if (!isCancelled()) {
                if (result) {
                    if (activity.playlistView != null) {
                        final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load triggers an expansion, and an expanding error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps071.Audio232590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the service
                // against the old playlist. True when the service has no playlist or was playing
                // this one.
                boolean autoPlayAfterMerge = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio232590_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The loaded playlist takes the modes stored in preferences, not the ones
                    // saved in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistState(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (autoPlayAfterMerge) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == PlayerState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps071.Audio232590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps071.Audio232590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlayAfterMerge = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio232590_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistState(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (autoPlayAfterMerge) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.E.L.I.lab.dev3939.andapps071.Audio232590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps071.Audio232590.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An unknown status name makes PlaylistStatus.valueOf throw an
                // IllegalArgumentException.
                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus st = PlaylistStatus.valueOf(status);
                    switch (st) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the control bar from the player's broadcasts. Broadcasts are ignored while the
     * player is on a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps071.broadcast.STATE_CHANGED".equals(action)) {
                String info = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw. Each state sets the play
                // and pause buttons and blink; the list is redrawn after every state change.
                PlayerState state = PlayerState.valueOf(info);
                switch (state) {
                    case Paused:
                        updateControlButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updateControlButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControlButtons(false);
                        stopBlinking();
                        // A stopped player clears the title unless it already shows the no_track
                        // text.
                        if ((statusText != null) &&
                                !(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            final String newTitle = audioService.getCurrentTrackTitle();
                            setTrackTitle(newTitle);
                        }
                        updateControlButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                /* State changed */
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps071.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are shown only when the seek bar has been looked up already;
                // onStop clears it.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps071.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track text. A non-empty text is blanked while the
                // player is stopped, unless the title currently shows no_track.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null) &&
                        (audioService.getState() == PlayerState.Stopped)) {
                        if ((statusText != null) &&
                                !(statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.E.L.I.lab.dev3939.andapps071.broadcast.TRACK_CHANGED".equals(action)) {
                /* Not used */
            } else if ("com.E.L.I.lab.dev3939.andapps071.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Write-settings access is a runtime grant only from API 23; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Reads the stored mode, defaulting to OFF. valueOf never returns null, so the playlist or
     * service fallbacks apply only when no preferences object is returned; an unknown stored name
     * throws.
     */
    private RepeatMode getRepeatMode() {
        final SharedPreferences preferences = getPrefs();
        RepeatMode repeatMode = null;
        if (preferences != null) {
            final String modeName = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Named preferences file for the modes, separate from getPreferences, which holds the scroll
     * position and current track.
     */
    private SharedPreferences getPrefs() {
        final SharedPreferences preferences =
                getSharedPreferences("com.E.L.I.lab.dev3939.andapps071.AudioActivity", Context.MODE_PRIVATE);
        return preferences;
    }

    private ShuffleMode getShuffleMode() {
        final SharedPreferences preferences = getPrefs();
        ShuffleMode shuffleMode = null;
        if (preferences != null) {
            final String modeName =
                    preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Assumes a phone when the telephony service is unavailable; only an explicit PHONE_TYPE_NONE
     * reports none.
     */
    private boolean hasPhoneService() {
        boolean hasTelephone = true;
        TelephonyManager manager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephone = false;
            }
        }
        return hasTelephone;
    }

    /**
     * Stores the first fully visible row (0 when none is), the player state and the current index.
     * commit writes synchronously, so the values are on disk before the screen goes away.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState",
                                playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service and this activity hold the same playlist; most playback controls and
     * broadcast handling depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void toast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Audio232590.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First permission stage. The request is stored, and OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettings(final int type, final int track) {
        pendingType = type;
        pendingTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps071"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(final String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    /**
     * Pause is shown only while playing this playlist. Playback of another playlist still shows
     * play here.
     */
    private void updateControlButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying) {
            showPause = isPlayingThisPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
               playButton.setVisibility(View.GONE);
            } else {
               playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
               pauseButton.setVisibility(View.VISIBLE);
            } else {
               pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it active. Sequential, or any other mode, shows the
     * shuffle icon tinted inactive.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            Drawable icon;
            int colorId;
            switch (mode) {
                case SHUFFLE:
                    colorId = activeColor;
                    break;
                case SEQUENTIAL:
                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(icon);
                    colorId = inactiveColor;
                    break;
                default:
                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(icon);
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The last color filter applied is the one that stays. ALL_TRACKS therefore ends up tinted
     * with activeColor, like ONE_TRACK, but with the plain repeat icon.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            Drawable icon;
            int colorId;
            switch (mode) {
                case OFF:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(icon);
                    colorId = inactiveColor;
                    break;
                case ONE_TRACK:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    view.setImageDrawable(icon);
                    colorId = activeColor;
                    break;
                case ALL_TRACKS:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(icon);
                    colorId = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    view.setColorFilter(colorId);
                    colorId = activeColor;
                    break;
                default:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(icon);
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles this playlist, then shuffles the service's playlist only if its order differs. When
     * both are the same object, the second shuffle is skipped, so the order is not mixed twice.
     * The mode is saved to preferences before the optional toast.
     */
    private void setShuffleMode(ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if ((playlist != null) ? !audioPlaylist.hasSameOrder(playlist) : true) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            toast(message);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and saves it, so
     * getRepeatMode returns it after a restart.
     */
    private void setRepeatMode(RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            toast(message);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so refreshPlaybackUi and the
     * receivers still see the last title.
     */
    private void setTrackTitle(final String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Turns a RingtoneManager type into a display name; any other type throws.
     */
    private String getRingtoneTypeName(final int type) {
        int nameResourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResourceId);
    }

    /**
     * Requires mounted external storage and a valid, non-live track. A ringtone also needs
     * telephony, while notification and alarm sounds do not. The copy is done by
     * SetRingtoneService, which receives the item, the playlist folder and the type.
     */
    private void setRingtoneFor(final int track, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(track)) {
                    audioItem = playlist.getItem(track);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (!audioItem.source.isLiveStream()) {
                        if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(Audio232590.this, SetRingtoneService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        final String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                typeName), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            final String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void playTrackAt(int track) {
        if (playlist != null) {
            // The cursor moves before the lookup, so the adapter and the service agree on the
            // current track.
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)
                playlistView.getAdapter();
        // The item is looked up through the adapter, so nothing plays before the list has an
        // adapter.
        final AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(track) : null);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent i = new Intent(audioService.getPlayAction(),
                        null, Audio232590.this, audioService.getClass());
                i.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", track);
                startService(i);
                // Clearing the view makes refreshPlaybackUi write the new track's title, because a
                // null view is one of its conditions for replacing the title.
                trackTitleView = null;
                if (serviceBound) {
                    refreshPlaybackUi();
                } else {
                    // If not bound yet, it binds with the play intent; onServiceConnected then
                    // refreshes the UI.
                    serviceBinding = true;
                    bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * When the player is on this playlist, it syncs the seek bar's range and position, the times,
     * the title and the buttons, and enables seeking. Otherwise it resets everything to an idle,
     * no-track display.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not yet cached, no title was
                    // set, or it reads no_track, so a status or error text already shown is kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTrackTitle());
                    }
                    int currentPosition = audioService.getPosition();
                    String info;
                    // -1 is the player's value for an unknown position or duration; both show as
                    // "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        info = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        info = "0:00";
                    }
                    setCurrentTimeText(info);
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        info = TimeFormatter.format(totalDuration);
                    } else {
                        info = "0:00";
                    }
                    setTotalTimeText(info);
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second position updates. progressUpdater keeps
                        // rescheduling itself while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser) {
                        // Only user drags seek, and only the service's track on this playlist is
                        // moved; the time label follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String info = TimeFormatter.format(progress);
                                setCurrentTimeText(info);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updateControlButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControlButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, then
     * restores the saved scroll row. If the service is known, it also applies any pending
     * auto-play, using the same free-player rule as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio232590);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            boolean replacePlaylist = false;
            if (autoPlayTrack >= 0) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startupRefresh) {
                final boolean isSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                replacePlaylist = true;
            }
            // startupRefresh is cleared when one of the two auto-play branches ran; in the
            // remaining branch it is already false.
            if (!replacePlaylist) {
                startupRefresh = false;
            }
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible, starting hidden, to
     * show a paused position.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Sets the position and time once, then reschedules itself a second later only while the
     * player plays. A null service or seek bar ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String info = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(info);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
            }
        }
    };

    /**
     * With a menu item, the spinner starts and nothing is left pending. Without one,
     * progressActive is set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        boolean started = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            started = false;
        }
        progressActive = started;
    }

    /**
     * Clears the pending flag as well, so a menu rebuilt afterwards does not restart the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Reset to null when the cache service disconnects.
     */
    private AudioCacheListener serviceTask;
}
