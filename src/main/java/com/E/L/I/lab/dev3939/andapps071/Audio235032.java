/*
 * Drives a single audio playlist screen. It builds or loads a playlist, shows it in a
 * RecyclerView, and controls a bound AudioService by starting it with play, pause, stop, next and
 * previous action intents. Loading, expanding and saving the playlist happen in a separate
 * playlist manager service, which reports back through local broadcasts; the audio service reports
 * play state, position and errors the same way. Shuffle and repeat modes live in shared
 * preferences and are copied onto both the activity's playlist and the service's playlist.
 * Context-menu actions set a track as a system sound after permission checks, share it, fetch its
 * details into a dialog, or manage cached downloads.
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
import android.support.v4.view.MenuItemCompat;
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
import android.widget.AdapterView;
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
 * Acts as the click target for every player-bar button, and as both the row-click listener and the
 * context-menu listener passed to the PlaylistAdapter in refreshList.
 */
public class Audio235032 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * The playlist manager loads from and saves to this file name. The load, expand and save
     * intents and the download-and-play reload intent all use it, so changing it moves the stored
     * playlist for all four paths together.
     */
    private static final String PLAYLIST_FILENAME = "Audio235032_playlist.json";

    /**
     * Bundle keys for the track-info dialog text. onSaveInstanceState writes each field under its
     * key and onCreate reads it back, so a write and its read must use the same constant or that
     * dialog section comes back empty after recreation.
     */
    private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    /**
     * Ids for the legacy managed dialogs. onCreateDialog builds the dialog for each id once,
     * onPrepareDialog fills it on every showDialog, and removeDialog discards it.
     */
    private final static int TRACK_INFO_DIALOG = 2;
    private final static int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a set-as-sound action that was waiting for that access.
     */
    private final static int SET_RINGTONE_REQUEST = 50;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen and used only by isParentReachable.
     */
    private static AndromoActivity.ActivityChecker reachabilityChecker = new AndromoActivity.ActivityChecker();

    private int pendingType = -1;       // 1 = ringtone, 2 = notification sound, 3 = alarm sound
    /**
     * Playlist row that a set-as-sound action is waiting on while a permission is requested. Like
     * pendingType, it goes back to -1 once the action runs or is declined.
     */
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. It is saved across
     * recreation, reapplied in onPrepareDialog, and reset to 0 whenever new info is delivered.
     */
    int trackInfoScrollY;
    /**
     * Section texts for the track-info dialog. A null or empty value hides that section's heading,
     * divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * A single reused toast, so quickly repeated mode changes replace the visible message instead
     * of queuing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Last text written to the track title. It is compared with the no-track string to decide
     * whether the title should be refreshed, and it is saved in the instance state.
     */
    private String statusText;

    private int toolbarColor;
    /**
     * Starts as a mostly opaque white. applyThemeColor replaces it with the toolbar theme's text
     * color; it tints the play, pause, prev and next buttons, the time labels and the active
     * indicators.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when they are off. applyThemeColor derives it
     * from activeColor through the toolbar theme.
     */
    private int inactiveColor = 0xdfffffff;

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set while a bind is pending, so onStart and playTrack do not call bindService a second time;
     * onStop clears it along with serviceBound.
     */
    private boolean serviceStarting = false;

    /**
     * Uri of a stream whose metadata lookup failed. hasTrackChanged declines a new lookup for that
     * same uri, and the value survives recreation under its own bundle key.
     */
    volatile String lastBadHtml;

    /**
     * True while the track-info dialog is open; its OK and cancel handlers clear it. When onCreate
     * finds it set, the saved playlist is reloaded with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The lookup task that is running, if any. The progress dialog's cancel handler and onDestroy
     * cancel it through this field.
     */
    TrackInfoTask infoTask;

    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * object when both hold the same playlist, and then index and state changes are shared by the
     * two.
     */
    private Playlist playlist;
    /**
     * True when the track resources must be expanded by the playlist manager rather than built
     * directly. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing track 0 on first launch. Like autoPlayTrack, it is consumed by whichever of
     * onServiceConnected or refreshList first sees both the service and a playlist.
     */
    private boolean autoPlay;
    /**
     * Track index requested by the launching intent, or -1 for none; it takes precedence over
     * autoPlay.
     */
    private int autoPlayTrack = -1;
    /**
     * The item whose info the progress dialog is fetching. It is saved in the instance state so
     * that a lookup interrupted by recreation starts again when the dialog is re-prepared.
     */
    AudioItem pendingItem;
    /**
     * Accent color, set in onCreate only while it is still -1; it is passed when reading the app
     * name for the fallback share text.
     */
    int defaultColor = -1;

    /**
     * Decides which sound entries the context menu offers. With the values set here only the share
     * entry appears, and the ringtone entry would also require a phone radio.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean showShare = true;
    /**
     * The toolbar refresh action. It is non-null only after a menu is built with refreshNeeded
     * set, and its action view is expanded to show refresh progress.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was requested before the menu item existed, so that
     * onCreateOptionsMenu starts it; it is also kept in the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action belongs in the toolbar; it is true when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;

    /**
     * Created with the activity on the UI thread. Callbacks that may arrive on other threads post
     * their dialog work here.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation, recorded in onCreate.
     */
    private int rotation = -1;

    private AudioService audioService;
    /**
     * Binding to the audio service. On connect it redraws the player, reconciles this screen's
     * playlist with the service's, and runs any pending auto-play exactly once.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get AudioService instance
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Check current state of playback
            updatePlaybackUi();
            // If the service is paused on this same playlist, the time label starts blinking so
            // the paused state is visible straight away.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // If we are reconnecting to the service, and there is already a playlist
            if (playlist != null && audioService != null) {
                // Get the service's playlist so we can work out if they're the same playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service has no playlist or an empty one, it receives this screen's
                // playlist, with start position 0 and auto-start off, so nothing begins playing on
                // its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Both hold the same playlist, so the activity adopts the service's object,
                    // and its current index and play state now reflect what the service is
                    // driving. The adapter is pointed at the same object.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // Auto-play may interrupt only a stopped service, or one paused on a different
                // list. Example: if the service is paused on this very list, sameList is true,
                // canAutoPlay is false, and the paused track is not restarted.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                // A specific requested track takes precedence over the default of starting at
                // track 0.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    // Clear auto play so we don't do this again.
                    autoPlayTrack = -1;
                    // Both requests are cleared even when canAutoPlay was false, so a later
                    // reconnect never replays them.
                    autoPlay = false;
                } else if (autoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }

                    // Clear auto play so we don't do this again.
                    autoPlay = false;
                }
            }

            // Refreshes the shuffle and repeat icons from the stored modes once the service is
            // connected.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheListener trackInfoCache;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get CacheService instance
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio235032_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            trackInfoCache = null;
        }
    };

    /**
     * Local broadcasts from the audio, ringtone and playlist manager services arrive through the
     * receivers below. onStart registers them and onStop unregisters them and sets them to null.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;

    /**
     * The visibility the next blink tick applies. Because it starts false, the first tick hides
     * the time.
     */
    private boolean textBlinkVisible = false;
    /**
     * Each tick flips the current-time view between visible and invisible. stopBlinking stops the
     * ticks and forces the view visible again.
     */
    private Blinker blinker = new Blinker(
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    // We are faking the blink by toggling the visibility of the time view.
                    // That way, when we hide it the layout is preserved.
                    //
                    currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    textBlinkVisible = !textBlinkVisible;
                }
            }
        }
    );

    /**
     * Self-rescheduling tick that copies the service position into the seek bar and time label
     * once per second. It stops rescheduling once the service is no longer playing;
     * updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // Only update if we actually have a seek bar
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition gives -1 when the service has no position, and the label then
                    // shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Posting on the seek bar ties the next tick to that view's message queue; a
                    // paused or stopped service ends the chain.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the listening-to text for one item. Example: title Song, artist A, no album and year
     * 1999 give Song (A, 1999) inside the listening_to string. An item without a title falls back
     * to its uri, and a null item gives the string with an empty insert.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String listeningTo = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Try to add more info if information is available
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses appear only when at least one of artist, album or year is present.
                // The first present field opens the list and the later ones are comma-joined, so
                // an album plus a year reads (Album, 1999).
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) title += ", " + year;
                    } else {
                        title += year;
                    }

                    title += ")";
                }

                // For items that show their uri, the uri is appended after the title, separated by
                // a single space.
                if (item.showsUri()) {
                    // If we're streaming, add the url to the listening to title
                    listeningTo = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    listeningTo = title;
                }
            } else {
                // If no title, just display the url, if there is one
                String uri = item.uri;
                // A title-less item without a uri leaves the insert empty.
                if (uri != null && uri.length() > 0) listeningTo = item.uri;
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Runs a set-as-sound action of type 1, 2 or 3 once write access to external storage is
     * granted. The type and row are parked in pendingType and pendingTrackIndex so the permission
     * callback can resume them, and every path that finishes or declines the action resets both to
     * -1.
     */
    private void setAsSound(int type, int itemIndex)
    {
        pendingType = type;
        pendingTrackIndex = itemIndex;

        // Without storage permission the action pauses here and resumes in
        // onRequestPermissionsResult, or is dropped if the user refuses.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale is due, the app explains in a dialog first. Only
            // OK goes on to the system prompt; Cancel and dismissal forget the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The request code is the pending type, as for the direct
                                    // request below, so onRequestPermissionsResult can tell which
                                    // sound to set.
                                    ActivityCompat.requestPermissions(Audio235032.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingType);
                                } break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingType = -1;
                                    pendingTrackIndex = -1;
                                } break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
                return;
            }

            // The request code is the pending type, so the result can be matched up
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Maps the menu code to the RingtoneManager constant that setRingtoneFromItem expects. An
        // unknown code does nothing, but the pending state is still cleared below.
        switch (type) {
            case 1:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. period is passed as the
     * maximum age in milliseconds. The outcome comes back to PlaylistManagerReceiver as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long period)
    {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps071.Audio235032.PlaylistManager.action.LOAD",
                /*Uri*/ null, this, Audio235032_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.MAX_AGE_MILLISECS", period);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream. With stream info, a non-empty stream title is
     * added below the item title after a blank line, and the stream text lists status, current and
     * unique listeners, peak, maximum and bitrate on separate lines. Artist, album and year are
     * always blanked so those dialog sections stay hidden.
     */
    private void fillShoutcastTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcast;
        // A null info, or the value returned by ShoutcastInfo.empty(), means there is no stream
        // data to show.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (info.getTitle().length() > 0 ? item.title + newline + newline + info.getTitle() : item.title);

            // A status of 0 reads as offline and any other value as online.
            shoutcast = getString(info.status != 0
                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + newline + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
                + newline + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            // No shoutcast data; just display the title and description
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The item's own description is always shown, whether or not stream data exists.
        trackInfoDescription = item.description;
    }

    /**
     * Receives a finished lookup. It clears the task and pending item straight away, then on the
     * UI thread closes the progress dialog, fills the fields, resets the scroll to the top and
     * opens the track-info dialog. It may be called from any thread because all view work is
     * posted to handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Clear our task and tag data as soon as possible, as they are no longer needed
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // Display the dialog on the UI thread, as this can be called from any thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Always dismiss the getting track info dialog
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    fillShoutcastTrackInfo(item, info);
                    // New info always opens at the top, whatever scroll position the previous
                    // dialog left behind.
                    trackInfoScrollY = 0;

                    // Indicate that we're showing track info
                    showingTrackInfo = true;

                    // Display the track information dialog
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /** Ends the track-info lookup: no task runs and no item waits for its info. */
    static void clearTrackInfoRequest(Audio235032 a) {
        a.infoTask = null;
        a.pendingItem = null;
    }

    /** A newly filled track-info dialog starts scrolled to the top. */
    static void applyTrackInfo(Audio235032 a) {
        a.trackInfoScrollY = 0;
    }

    /**
     * Tints the shuffle button with activeColor for SHUFFLE and inactiveColor for SEQUENTIAL; the
     * sequential case also resets the icon. Any other mode gets the plain icon and the inactive
     * tint, then returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, refreshes
     * the icon, stores the mode under PLAYLIST_MODE, and shows the toast text when one is given;
     * menu callers pass null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Only switching to SHUFFLE reorders the list; switching back to SEQUENTIAL just
            // changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist serviceList = (audioService != null ? audioService.getPlaylist()
            : null);
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            // Avoids shuffling the service list a second time when it already has the activity
            // list's order, for example when both fields refer to the same object after
            // onServiceConnected adopted the service's list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only shuffle if the list isn't already the same shuffled list.
                if (playlist == null ||
                        !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is stored in preferences rather than in the playlist, so it survives playlist
        // reloads; getShuffleMode reads it back first.
        SharedPreferences settings = getPreferencesStore();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is already current when the
                // indicators or menu read it next.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Picks the repeat icon and tint: OFF gives the repeat icon with the inactive tint, ONE_TRACK
     * the repeat-one icon with the active tint, and ALL_TRACKS the repeat icon with the active
     * tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Follows the same pattern as setShuffleMode for repeat: it updates the service first, then
     * the activity's playlist, the icon, the REPEAT_MODE preference and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPreferencesStore();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OK/Cancel dialog in which both buttons share one click listener that tells them apart by its
     * which argument. Dismissing with back or a tap outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause is shown only when playing is true
     * and the service holds this screen's playlist, so playback of another list still shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // If there's an item playing, and it's the same as the current list.
        playing = (playing && isCurrentPlaylistPlaying());

        // Update appearance of play button
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        // Update appearance of pause button
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private boolean isCachedFileAvailable(String path)
    {
        // True only when the cache service is connected, the path is non-empty, and the file the
        // service maps that path to exists on disk.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * A null source also counts as unchanged, so no metadata lookup is started for it.
     */
    private boolean hasTrackChanged(String source)
    {
        // Streams that previously failed to return metadata are not queried again
        return source != null && !source.equals(lastBadHtml);
    }

    /**
     * Asks the user before opening the system screen that grants write-settings access. After OK,
     * the result returns through onActivityResult with SET_RINGTONE_REQUEST, where the parked type
     * and row are replayed; Cancel or dismissal forgets them.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the intent to change system settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings page for this app's own
                                // package.
                                intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps071"));
                                startActivityForResult(intent, SET_RINGTONE_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands a newly loaded or expanded playlist to the service. If the service is on a list that
     * neither matches this screen's playlist nor is the same playlist as pl, it returns without
     * changes. Otherwise the service's current track is located in pl and pl takes over the
     * service's player state.
     */
    private void setPlaylist(Playlist pl)
    {
        if (audioService != null && pl != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.checkState();

                if (!oldList.matches(playlist)) {
                    if (!oldList.isSamePlaylist(pl)) return;

                    // Carry the current track over to the new list
                    int index = oldList.getCurrentIndex();
                    // The old index is trusted only while the item at that index is still the
                    // service's current item. Otherwise pl is searched for the item, then for its
                    // uri. Example: the current item moved from index 3 to 5 in the new list, so
                    // indexOf returns 5.
                    if (index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = pl.indexOf(currentItem);
                            if (index == -1) index = pl.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside pl leaves pl's own current index unchanged.
                    if (pl.isValidIndex(index)) pl.setCurrentIndex(index);
                }

                pl.playerState = audioService.getState();
            }

            // Reached whenever the service had no list, or after the checks above; the new list
            // replaces the old one with start position 0.
            audioService.setPlaylist(pl);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then retargeted and reshown for each
            // message.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints all player controls. A color of -1 means using the text color of the toolbar theme
     * attribute; if there is no such theme, activeColor keeps its previous value. The inactive
     * color is derived from the active one through the same theme, or equals it when there is
     * none.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // inactiveColor starts equal to activeColor, so without a toolbar theme the indicators
        // look the same in both states.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
        }

        // Play, pause, prev, next and both time labels take the active color. Shuffle and repeat
        // start with the inactive tint until the mode indicators are updated.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(activeColor);
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(activeColor);
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(activeColor);
    }

    /**
     * Checks external storage, the playlist and the item, then passes the item, the playlist
     * folder and the RingtoneManager type to SetRingtoneService. Live streams are refused, and so
     * is a ringtone on a device without a phone radio. Each refusal shows a long toast naming the
     * problem.
     */
    private void setRingtoneFromItem(int itemIndex, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) item = playlist.getItem(itemIndex);
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed without a phone radio; only
                    // the ringtone type is blocked.
                    if (!hasPhoneCapability() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.AUDIO_ITEM", item);
                    // The folder travels with the item, as in the asset lookup, where it is
                    // prefixed to the item's uri.
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up the first time and keeps it until it is cleared.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(totalTime);
    }

    /**
     * Plays one row. It moves the playlist's current index, hands the playlist to the service, and
     * starts the service with its play action and the row index. Nothing is sent when the adapter
     * gives no item for that row or the service is not connected.
     */
    private void playTrack(int trackPosition)
    {
        // Update the current index
        if (playlist != null) playlist.setCurrentIndex(trackPosition);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackPosition) : null);

        if (item != null && audioService != null) {
            // Auto-start is switched off because the explicit play intent below starts playback.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    /*Uri*/ null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", trackPosition);
            startService(intent);

            // Force the title view to be looked up again on the next update
            trackTitleView = null;
            // When the service is not bound yet, it is bound with the same intent, and the player
            // is redrawn in onServiceConnected instead of here.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(currentTime);
    }

    /**
     * Readable name of a RingtoneManager type for toasts. Any other value throws, so callers must
     * pass one of the three constants rather than the menu codes 1 to 3.
     */
    private String getSoundTypeName(int type)
    {
        int stringRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringRes);
    }

    private void setTrackTitle(String trackTitle)
    {
        // Always store it locally
        statusText = trackTitle;

        // The view is looked up again whenever trackTitleView was cleared, as playTrack and onStop
        // do.
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(trackTitle);
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager service. A
     * seed playlist carrying the current shuffle and repeat modes and this class's name as its id
     * is registered with the manager first. The service expands the four arrays, saves the result,
     * and answers with PLAYLIST_EXPANDED or an error broadcast, while the refresh animation runs.
     */
    private void expandPlaylist()
    {
        // Tell the playlist manager service to expand the given resources.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps071.Audio235032.PlaylistManager.action.EXPAND",
                /*Uri*/ null, getApplicationContext(), Audio235032_PlaylistManager.class);

        // Add the selected shuffle and repeat modes to the expander, so we don't lose our state.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio235032/playlist_651737_57219_235032";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // Registered before the service is started, so the seed is already in place when the
        // expand request is sent.
        Audio235032_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio235032_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio235032_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio235032_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio235032_track_types);

        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the service to write the expanded list to PLAYLIST_FILENAME, so the next start can
        // load it instead of expanding again.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, creating the adapter the first time, scrolls to the
     * saved first row, then runs any pending auto-play with the same rule as onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null) return;

        // Create or refresh the adapter
        //
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio235032);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the last position
        //
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // If anything was supplied to automatically play, do it now
        if (playlist != null && audioService != null) {
            // A requested track is tried first; autoPlayTrack is cleared even when the service was
            // busy, so it is never retried.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }

                // Clear auto play so we don't do this again.
                autoPlayTrack = -1;
            } else {
                // With nothing requested, it returns before autoPlay is cleared.
                if (!autoPlay) return;

                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }

            // Clear auto play so we don't do this again.
            autoPlay = false;
        }
    }

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPreferencesStore()
    {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps071.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE from preferences, with OFF as the default. valueOf throws for a stored
     * name the enum does not define. The playlist, service and OFF fallbacks apply only when the
     * preference store is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getPreferencesStore();

        if (settings != null) {
            String setting = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(setting);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE from preferences, with SEQUENTIAL as the default. valueOf throws for an
     * unknown stored name. The playlist, service and SEQUENTIAL fallbacks apply only when the
     * preference store is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getPreferencesStore();
        if (settings != null) {
            String setting = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(setting);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row in the activity's preferences, using 0 when no row is
     * fully visible, together with the playlist's player state and current index. refreshList
     * reads listIndex back.
     */
    private void saveListPosition()
    {
        if (layoutManager == null) return;

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) position = 0;

        // Remember the current list position
        //
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True whenever the connected service holds the same playlist as this screen, whether it is
     * playing, paused or stopped. Most player updates are limited to that case.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        // Return whether the service is playing the current playlist.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 (API 23), writing system settings needs no runtime grant.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    private boolean hasPhoneCapability()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as capable; only a phone type of NONE reports false.
        return (manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Expands the refresh action view if the menu item exists. Otherwise it sets progressWhenReady
     * so that onCreateOptionsMenu starts the animation once the item is created.
     */
    private void startRefreshAnimation()
    {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // Start the animation once the action item is available
            pending = true;
        }

        progressWhenReady = pending;
    }

    /**
     * Collapses the refresh action view if there is one, and always cancels a deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and play/pause buttons from the service. When the service
     * holds this playlist, the seek bar is enabled with max set to the duration and progress to
     * the position, and the one-second updater starts if playing. Otherwise everything resets to
     * 0:00 and the no-track title, and the whole list is redrawn. The seek bar is looked up again
     * on each call because onStop clears it.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Make sure we've got the correct max for the new track
                    seekBar.setMax(audioService.getDuration());

                    // Make sure we're displaying the current track's title.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTrackTitle());
                    }

                    int position = audioService.getPosition();
                    String label;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        label = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        label = "0:00";
                    }

                    setCurrentTime(label);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00, like an unknown position.
                    label = (duration != -1 ? TimeFormatter.format((duration)) : "0:00");
                    setTotalTime(label);

                    if (audioService.isPlaying()) {
                        // Kicks off updating the position
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every redraw. Only drags by the user seek, and
                // only while the service holds this playlist; the label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
                        // If the seek bar was moved by the user, seek
                        if (fromTouch && audioService != null) {
                            if (isCurrentPlaylistPlaying()) audioService.seekTo(progress);

                            // Display the current time as the user seeks
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                // Show the play or pause button as appropriate
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                // Show an appropriate message for the "currently playing" text.
                setTrackTitle(getString(R.string.no_track));

                // Stopping the blink here also makes the time visible again if the last tick had
                // hidden it.
                stopBlinking();

                // Update the entire list when the player stops.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registers the activity's playlist as the manager's current playlist, then asks the manager
     * service to write it to PLAYLIST_FILENAME. The result arrives as a PLAYLIST_SAVED or error
     * broadcast.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.Audio235032.PlaylistManager.action.SAVE",
                /*Uri*/ null, this, Audio235032_PlaylistManager.class);
        saveIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio235032_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlinking()
    {
        if (blinker != null) blinker.start();
    }

    /**
     * Stops the blinker and forces the time visible, since a tick may have hidden it. Nothing
     * happens before the time view has been looked up.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions from the adapter are ignored.
        if (position < 0) return;

        // Play the track at the clicked on position
        playTrack(position);

        // Only this row-tap path and the other play paths log the Play analytics event.
        Analytics.logEvent("Audio", "Play", "Audio235032");
    }

    /**
     * Each entry carries the row position as its item id and the action as its group id, which
     * onContextItemSelected switches on: 6 is track info, 1 ringtone, 2 notification sound, 3
     * alarm sound and 4 share.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in
            // setRingtoneFromItem.
            if (canSetRingtone && hasPhoneCapability()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio235032_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Passes the material key to the shared reachability checker.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Called on return from the write-settings screen. If access is now granted, the parked
     * set-as-sound action is replayed, and it may still ask for storage permission; otherwise the
     * action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == SET_RINGTONE_REQUEST) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) setAsSound(
                        pendingType, pendingTrackIndex);
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player bar. Play gives this screen's playlist to the service and starts at the
     * playlist's current index. Prev and next go to the service only while it holds this playlist;
     * otherwise they just move the local current index and redraw the list so the highlight
     * follows.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always replaces the service's playlist with this screen's playlist, so
                    // pressing play here switches playback over from any other list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            /*Uri*/ null, this, audioService.getClass());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    // PLAYER_TYPE 0 is the same value that the onStart bind and the
                    // download-and-play intent send.
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    Analytics.logEvent("Audio", "Play", "Audio235032");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        /*Uri*/ null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        /*Uri*/ null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // The service is not null here, because isCurrentPlaylistPlaying already required
                // it.
                if (isCurrentPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getPrevAction(),
                            /*Uri*/ null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getNextAction(),
                            /*Uri*/ null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle between shuffle and normal
                Playlist.ShuffleMode nextMode = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
                // The toast text matches the new mode, not the old one.
                String toast = (nextMode == Playlist.ShuffleMode.SHUFFLE ? getString(R.string.audio_shuffle_is_on)
                    : getString(R.string.audio_shuffle_is_off));

                setShuffleMode(nextMode, toast);
            } else if (id == R.id.indicator_repeat) {
                // The current mode is read from preferences, so the cycle continues from the last
                // stored value even if the service was changed elsewhere.
                Playlist.RepeatMode mode = getRepeatMode();

                // Cycle through no repeat, repeat single and repeat all
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context-menu actions by group id, with the row position as the item id. Groups 1
     * to 3 set a sound, 4 shares, 6 fetches track info, and 11 to 19 handle download, play, pause,
     * stop, restart and delete. Cases that break out of the switch still return true; only an
     * invalid position or an unknown group reaches the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        if (position == AdapterView.INVALID_POSITION) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1:         // Set as ringtone
                if (canSetRingtone) {
                    // Write-settings access is checked first; setAsSound then checks storage
                    // permission on its own.
                    if (canWriteSettings()) {
                        setAsSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;

            case 2:         // Set as notification sound
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setAsSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;

            case 3:         // Set as alarm
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setAsSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;

            case 4:     // Share
                if (canShare) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(position);
                        if (trackInfo != null) {
                            String listeningTo = buildNowPlayingText(trackInfo);
                            // An empty built text is replaced by the listening_to string with the
                            // app name, the same fallback the toolbar share uses.
                            if (listeningTo.length() == 0)
                            {
                                listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Only parks the item and opens the progress dialog; onPrepareDialog starts the actual
            // lookup.
            case 6: {       // Track info
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(position);
                    if (trackInfo != null) {
                        pendingItem = trackInfo;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }

            // Download and play. The service play intent carries the row, playlist id, manager
            // action prefix, title and an embedded pending intent that reloads the saved playlist.
            // It is wrapped as a pending intent and handed to the cache download so playback can
            // start once the file is stored. A connected cache service is called directly;
            // otherwise the cache service is started with the same data as extras.
            case 11: {      // Download and play
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(position);
                    if (trackInfo != null && trackInfo.isCacheable() && !trackInfo.source.isLiveStream()) {
                        // With flags 0, an existing PendingIntent with an equal intent and request
                        // code is returned as it stands, extras included, so the codes from
                        // IdGenerator must differ between tracks for each track's extras to take
                        // effect.
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String trackTitle = trackInfo.title;

                        // Create the intent that plays the track once it's downloaded
                        Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
                        if (p != null) playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_ID", p.id);

                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio235032_PlaylistManager.getActionPrefix());

                        // A title is attached only when it is non-empty.
                        if (trackTitle != null && !(trackTitle.isEmpty()))
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TITLE", trackTitle);

                        Intent loadIntent = Audio235032_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // The direct call and the DOWNLOAD intent below pass the same uri,
                            // auto-play flag and pending intent.
                            if (cacheService != null) {
                                cacheService.downloadFile(trackInfo.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DOWNLOAD",
                                        /*Uri*/ null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", trackInfo.uri);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY", true);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }

                            Analytics.logEvent("Audio", "Play", "Audio235032");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            }

            // Download only: the file is cached without auto-play, through the connected service
            // or a DOWNLOAD intent with AUTOPLAY set to false.
            case 12: {      // Download
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(position);
                    if (trackInfo != null && trackInfo.isCacheable() && !trackInfo.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(trackInfo.uri);
                        } else {
                            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DOWNLOAD",
                                    /*Uri*/ null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", trackInfo.uri);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        return true;
                    }
                }
                break;
            }

            case 13: {      // Cancel download
                // Cancel needs the connected cache service; without it the case breaks out and
                // still returns true.
                if (playlist != null && cacheService != null) {
                    AudioItem trackInfo = playlist.getItem(position);
                    if (trackInfo != null) {
                        cacheService.cancelDownload(trackInfo.uri);

                        return true;
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the row, as a row tap does.
            case 14:
            case 15: {      // Play song
                playTrack(position);

                Analytics.logEvent("Audio", "Play", "Audio235032");

                return true;
            }

            // Pause and stop act only when the service holds this playlist and the row is
            // playable. They send the service's own action rather than naming the row, so they
            // affect whatever the service is playing.
            case 16: {      // Pause song
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isIndexPlayable(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            /*Uri*/ null, this, audioService.getClass());
                    startService(pauseIntent);

                    return true;
                }
                break;
            }

            case 17: {      // Stop song
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isIndexPlayable(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            /*Uri*/ null, this, audioService.getClass());
                    startService(stopIntent);

                    return true;
                }
                break;
            }

            // Restart. On the service's list it seeks to 0. In every case the cached progress for
            // that uri is reset to 0 when the cache service is connected, and the list is then
            // redrawn.
            case 18: {      // Restart song from the beginning
                if (audioService != null && playlist != null) {
                    // Track whether the list needs refreshing
                    boolean update = false;

                    // Unlike the pause and stop cases, the fallback branch below still resets the
                    // stored progress when the row is not on the service's list.
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isIndexPlayable(position);
                    if (playing) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }

                        update = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);

                        update = true;
                    }

                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy of the row's uri, either directly or through a DELETE intent
            // to the cache service.
            case 19: {      // Delete
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(position);
                    if (trackInfo != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(trackInfo.uri);
                        } else {
                            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DELETE",
                                    /*Uri*/ null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", trackInfo.uri);
                            startService(intent);
                        }

                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls and the list, restores dialog and refresh state, and then obtains a
     * playlist. If the manager is idle, expandable resources trigger a load of the saved file and
     * plain resources are built directly. If the manager is busy, only the flags and the refresh
     * animation are set, and a broadcast delivers the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the toolbar and its view
        //
        setToolbarTitle(R.string.Audio235032_activity_title);

        // Resolve (inflate) our music_controls layout
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        // The control bar is inflated from a ViewStub using music_controls. NO_ID leaves the
        // inflated root with the id defined in its layout.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View musicControlsInflated = musicControlsStub.inflate();
            if (musicControlsInflated == null) musicControlsStub.setVisibility(View.GONE);
        }

        // Every player button routes to onClick; buttons missing from the layout are skipped.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        // Set click listeners for our shuffle and repeat tool buttons.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Initialize the list view

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Items are of fixed size
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore some stuff
        //
        if (defaultColor == -1) defaultColor = AppUtils.getAccentColor(this);
        boolean trackInfoActive;
        if (savedInstanceState != null)
        {
            // trackInfoActive also becomes true while a lookup was in progress, and either case
            // leads to loading the playlist below with a maximum age of 0.
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;

            // The key must match the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Get the track we're downloading tag data for (if any)
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) trackInfoActive = true;

            // Restore the track information we were last displaying
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is written to the title view at once, before the service
            // reports anything.
            if (statusText != null) setTrackTitle(statusText);

            // Restore whether to start our progress indicator when we get the action button
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // -1 when the intent does not request a track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Auto-play only the first time the activity starts, and not when
        // we got here from the notification
        autoPlay = (savedInstanceState == null) && (!fromNotification);

        // Avoids starting a second load or expansion while the manager service is still busy, for
        // example after a rotation during a refresh.
        if (!Audio235032_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio235032_track_types, R.array.Audio235032_track_files);
            if (playlistExpandable) {
                // Show the refresh button
                refreshNeeded = true;
                // Normally the maximum age is one day (24 * 60 * 60000 = 86,400,000 ms). It is 0
                // while track info is shown or being fetched.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 24 * 60 * 60000L : 0L);
            } else {
                // The playlist isn't expandable, so build it from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio235032/playlist_651737_57219_235032";
                Playlist.PlaylistExpander resources = expander
                    .withResources(this,
                        R.array.Audio235032_track_files,
                        R.array.Audio235032_track_titles,
                        R.array.Audio235032_track_descriptions,
                        R.array.Audio235032_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.playlistId = getClass().getName();
                // Built synchronously from the resource arrays, so the list fills immediately and
                // no manager broadcast follows on this path.
                playlist = resources.build();

                // Refresh the list with the playlist
                refreshList();
            }
        } else {
            // The playlist is loading or expanding
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio235032_track_types,
                    R.array.Audio235032_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If the playlist is expanding, show the animating refresh icon
            if (Audio235032_PlaylistManager.isExpanding(this)) {
                // The spinner appears only for an expansion in progress, not for a plain load.
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColor to use the toolbar theme's text color; onToolbarSwatchReady
        // calls it again with the swatch's text color.
        applyThemeColor(-1);
    }

    /**
     * Builds each managed dialog. The track-info dialog keeps its inflated view in trackInfoView
     * so onPrepareDialog can fill it. Cancelling the progress dialog cancels a running lookup,
     * clears it and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Inflated without a parent because the alert dialog supplies the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;
            }

            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because the lookup gives no progress amounts.
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // If the user cancels the dialog, cancel the current task, and
                        // remove it and its tag data
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * The share item is pinned to the toolbar with its icon when showShare is set. The refresh
     * item is kept only when refreshNeeded and starts animating if a refresh was requested before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the basic menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            // Start the refresh animation when the action is visible
            if (progressWhenReady) startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running lookup and drops the service reference; the binding itself is released
        // in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Toolbar menu. Refresh saves the list position and re-expands the playlist. The repeat
     * entries act only when a playlist exists. Share builds text from the service's current track
     * or the playlist's current item, falling back to the app name. The shuffle entries leave
     * handled false, so the superclass is also consulted for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // See which menu choice the user selected
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track: {
                // This entry always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;
            }

            case R.id.refresh: {
                // Save the current first visible item in the list
                saveListPosition();
                expandPlaylist();

                Analytics.logEvent("Audio", "Refresh", "Audio235032");

                handled = true;

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;
            }

            case R.id.share: {
                String toShare = "";

                // The service's track takes priority, even when it belongs to another playlist.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getCurrentTrackTitle();
                    // The no-track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        toShare = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    // For streams that show their uri, the uri is appended after a space, or used
                    // alone when there is no title.
                    if (item1 != null && item1.showsUri()) {
                        // If we're streaming, add the url to the listening to title
                        if (toShare.length() > 0) toShare += " ";
                        toShare += item1.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    toShare = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (toShare.length() == 0)
                    toShare = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, toShare);
                startActivity(i);

                handled = true;

                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            /*Uri*/ null, this, audioService.getClass());
                    startService(intent);
                }
                // Counts as handled even when the service is not connected.
                handled = true;
                break;
            }

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
        } else {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the current list position to the preferences
        saveListPosition();

        // Cleared here and set again by onRetainCustomNonConfigurationInstance when a
        // configuration change keeps the instance.
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For track info, each section shows its heading,
     * divider and text only when its text is non-empty. For the progress dialog it starts the
     * lookup: a metadata task for live streams, an asset task for bundled files, or a remote task
     * otherwise, with results returning through listener classes built with this activity.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Set the data for the track info dialog
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A missing or empty title shows the track_has_no_title string instead.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                    titleTextView.setText(title);
                }

                View headingView, lineView;
                TextView textView;

                // Artist
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // ShoutCast
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                // Only the description section restores its scroll position, since the scroll view
                // is reached from this branch.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the description
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text has been laid out.
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Copied into a final local for the task listeners; pendingItem is set again before
            // each task so it survives recreation while the lookup runs.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // Look up shoutcast info for the stream, unless it failed before
                    String source = item.uri;
                    // A stream whose earlier lookup failed gets the dialog straight away with
                    // empty stream info.
                    if (hasTrackChanged(source)) {
                        pendingItem = item;
                        MetadataTask.Listener listener = new Audio235032_MetadataListener(this, item);
                        MetadataTask task = new MetadataTask(listener);
                        infoTask = task;
                        task.execute(source);
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                // See if we are going to get the track metadata remotely or locally
                pendingItem = item;
                TrackInfoListener listener = new Audio235032_TrackInfoCallback(this, item);

                // Assets are opened as file descriptors relative to the playlist folder. Example:
                // folder tracks and uri a.mp3 open tracks/a.mp3; an empty or null folder uses the
                // uri alone.
                if (item.isAsset()) {
                    // Start our asset info task
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;

                    try {
                        String assetFile = item.uri;

                        // See if we need to add the folder name
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetFile = folder + "/" + assetFile;
                        }

                        task.execute(getAssets().openFd(assetFile));
                    } catch (IOException e) {
                        e.printStackTrace();

                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Audio235032_ShowTrackInfoRunnable(this, item));
                        }
                    }
                    return;
                }

                // Start our remote info task
                RemoteInfoTask task = new RemoteInfoTask(listener);
                infoTask = task;
                task.execute(item.uri);
                return;
            }

            // Nothing to get info for; close the 'getting track info' dialog
            if (handler != null) {
                handler.post(new Audio235032_UnableToGetInfoRunnable(this));
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shuffle
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                item = subMenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }

        // Repeat
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any unknown mode both check the off entry.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                        break;
                }

                item = subMenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request code is the pending type: 1 = ringtone, 2 = notification sound, 3 = alarm sound
        switch (requestCode) {
            case 1: {
                // Only a granted first result runs the action, and it uses the parked row index.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }

        // Reset any pending actions
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the stopped state. For expandable playlists it re-expands when the manager's
     * last status was EXPANDED, or reloads the saved file with a one-day maximum age when it was
     * SAVED.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio235032_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is keeping this instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending lookup item, the last failed stream, dialog
     * visibility and scroll, the dialog text, refresh state, the expandable flag and the status
     * text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the pending track info item (if any), and the last stream
        // that failed to return metadata
        //
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);

        // Store whether we're currently showing the info, and its scroll position
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // Save the track information.
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // Save whether the refresh button is spinning
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text in case it is set to something different than the current track title
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service unless it is bound or binding, registers the
     * three local receivers that are not yet registered, then redraws the player from whatever
     * state is known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Get any new preferences that might have been set
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to our service
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.audio.action.START",
                    /*Uri*/ null, this, AudioService.class);
            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE
            // extra travel with the bind intent.
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Manage our broadcast receivers
        if (audioReceiver == null) {
            // Audio service broadcasts for state, now-playing text, position, track change and
            // errors all go to one receiver, which sorts them by action.
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager results for load, failed load, save, expansion and errors go to
            // PlaylistManagerReceiver.
            IntentFilter playlistFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.Audio235032.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio235032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio235032.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio235032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio235032.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Change the current track title and play/pause button to reflect current play state
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, unbinds the service, unregisters the receivers and sets them to null so onStart
     * registers fresh ones, drops cached views and stops the refresh animation.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the current playlist whenever the activity stops
        //
        if (playlistExpandable && !Audio235032_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            // Both flags are cleared so the next onStart binds again.
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so the next updatePlaybackUi and setTrackTitle look them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        // A primary color of -1 leaves the control bar background unchanged, but the controls are
        // still retinted with textColor.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) musicControlsLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(textColor);
    }

    // Get rid of the default backgrounding behavior for the Audio Activity.
    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Ringtone set and error broadcasts are received but not acted upon
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED both take the manager's
     * current playlist, stamp it with the stored repeat and shuffle modes, hand it to the service
     * and redraw. LOADED also saves at once and refreshes the player. NOT_LOADED falls back to
     * expanding from resources, and an expansion error only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps071.Audio235032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service has no list or
                // holds the one this screen showed, and in that case the service is given the new
                // list below.
                boolean playlistPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes come from preferences first, so the loaded file cannot override the
                // user's stored choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio235032_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    // Keep the activity's repeat and shuffle modes on the loaded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // setPlaylist carries the service's current track and player state over to the
                    // new list before the list is redrawn.
                    setPlaylist(playlist);

                    // Refresh the list now that we have a valid playlist
                    refreshList();
                    updateModeIndicators();

                    // Always save directly after loading
                    savePlaylist();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Make sure the track title and play pause button
                    // are displayed correctly.
                    updatePlaybackUi();

                    // A paused service on this list blinks the time, as in onServiceConnected.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.E.L.I.lab.dev3939.andapps071.Audio235032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps071.Audio235032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio235032_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    // Keep the activity's repeat and shuffle modes on the expanded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylist(playlist);

                    // Refresh the list now that we have a valid playlist
                    refreshList();
                    updateModeIndicators();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops after an expansion even when the manager gave no playlist.
                stopRefreshAnimation();
            } else if ("com.E.L.I.lab.dev3939.andapps071.Audio235032.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            // Loading and saving errors are ignored
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the player from audio service broadcasts and ignores every one while the service
     * holds a different playlist. STATE_CHANGED drives the buttons, blinking and title for each
     * state and redraws the list. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED
     * sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) return;

            if ("com.E.L.I.lab.dev3939.andapps071.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.STATE");

                // valueOf throws if the state extra is missing or names an unknown state.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Preparing resets the position so the previous track's time is not shown.
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;

                    case Stopped:
                        // The seek bar is looked up again here because onStop may have cleared it.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop a real title is blanked, while the no-track placeholder is left
                        // in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing: {
                        // A full redraw picks up the new duration, title and position and restarts
                        // the one-second updater.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start blinking the time while paused
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Play state affects the selection
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps071.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps071.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. A non-empty text that arrives while the
                // service is stopped blanks the title instead, matching the Stopped handling
                // above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.E.L.I.lab.dev3939.andapps071.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with the service's
     * current track, returning whether anything changed so that onPostExecute can redraw the list.
     * It reads the activity's fields from the worker thread, and activity must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio235032 activity;

        @Override
        protected Object doInBackground(Object[] arg0)
        {
            boolean changed = false;

            // Don't do anything if we don't have a playlist or the cache service
            if (activity.playlist == null || activity.cacheService == null) return new Boolean(changed);

            // Read once per pass, so a preference change takes effect on the next pass.
            boolean cachingEnabled = CachePreferences.isCacheEnabled();
            boolean automaticCaching = CachePreferences.isAutoDownloadEnabled();

            // Update the status of everything in the playlist.  If we're also playing a track,
            // make sure that's also handled
            if (activity.audioService != null) {
                boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service holds another list, rows are compared against
                // AudioItem.empty(); the current-track branches below also require
                // playlistPlaying.
                AudioItem currentItem = (playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());

                int count = activity.playlist.size();
                // Each loop checks isCancelled, so a cancel from onStop ends the pass at the next
                // item.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;

                    String uri = item.uri;
                    boolean currentTrack = item.isSameAs(currentItem);

                    if (activity.cacheService.isDownloaded(uri)) {
                        CacheItem ci = activity.cacheService.getItem(uri);

                        // Flagged entries lose the flag when caching is off or their file is gone.
                        // Unflagged DOWNLOADED entries gain the flag if the file exists, or drop
                        // to NONE if it does not. Example: with caching disabled, a DOWNLOADED
                        // entry becomes NONE.
                        if (ci.flagged) {
                            // Un-flag it if the file no longer exists
                            if (!(cachingEnabled && activity.isCachedFileAvailable(ci.filePath))) {
                                activity.cacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                            // Reset the status if the file no longer exists
                            if (cachingEnabled && activity.isCachedFileAvailable(ci.filePath)) {
                                activity.cacheService.setItemFlag(uri, true);
                            } else {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            // Set on both branches, so flagging an existing file also counts as a
                            // change.
                            changed = true;
                        }

                        CacheItem.CacheState status = ci.state;
                        // With automatic caching on, QUEUED entries for cacheable, non-live items
                        // start downloading now.
                        if (automaticCaching && status == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.source.isLiveStream()) {
                                activity.cacheService.download(item.uri);
                            }
                        } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                && (!playlistPlaying || !currentTrack)) {
                            // It's not our current track, so set it to stopped
                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The current track is marked STREAMING, PLAYING or PAUSED from the service
                    // state. A stopped service leaves its mark unchanged.
                    if (playlistPlaying && currentTrack) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                            }

                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a service connection only the file checks run, with the same rules as
                // above.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;

                    String uri = item.uri;
                    if (activity.cacheService.isDownloaded(uri)) {
                        CacheItem ci = activity.cacheService.getItem(uri);

                        if (ci.flagged) {
                            if (!(cachingEnabled && activity.isCachedFileAvailable(ci.filePath))) {
                                activity.cacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cachingEnabled && activity.isCachedFileAvailable(ci.filePath)) {
                                activity.cacheService.setItemFlag(uri, true);
                            } else {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            // Returned as an object because the task is declared with raw types.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Redraws the list only when the pass reported a change, was not cancelled, and the list
         * view still exists.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
