/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService, with track
 * info, sharing, ringtone setting and cache actions offered from each row's context menu. onCreate
 * builds the playlist from resource arrays or asks Audio237730_PlaylistManager to load or expand
 * it, and PlaylistManagerReceiver installs what the manager broadcasts back. onStart binds the
 * service and registers three local receivers; playerConnection and the receivers reconcile this
 * screen's playlist with the service's and refresh the controls. Many UI paths check
 * isPlayingThisPlaylist first, so playback of another list leaves these controls idle. onStop
 * saves the playlist, unbinds and unregisters, and the next onStart repeats the setup.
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
 * Listens to its own control buttons through onClick and to the list rows through the adapter's
 * click and context-menu callbacks, so button presses, row taps and long-press actions all arrive
 * in this class.
 */
public class Audio237730 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Request codes and context menu groups for ringtone, notification and alarm sounds
    private static final int REQUEST_SETTINGS_WRITE_RINGTONE = 1;
    /**
     * Settings codes 1 to 3 also serve as context menu group IDs in onCreateContextMenu and
     * onContextItemSelected, so changing a value changes which menu entry triggers which sound
     * type.
     */
    private static final int REQUEST_SETTINGS_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_SETTINGS_WRITE_ALARM = 3;
    /**
     * Used as the startActivityForResult code for the system write-settings screen;
     * onActivityResult acts on this code and still hands every result to super.
     */
    private static final int REQUEST_SETTINGS_WRITE_PERMISSION = 50;
    /**
     * Passed to ActivityCompat.requestPermissions for WRITE_EXTERNAL_STORAGE and returned in
     * onRequestPermissionsResult. They reuse the values 1 to 3 of the settings codes, which works
     * because each set arrives through a different callback; requestStoragePermissionAndSet maps
     * each one directly to a RingtoneManager type.
     */
    private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_PERMISSION_ALARM = 3;

    /**
     * IDs for the managed dialogs built in onCreateDialog and filled in onPrepareDialog: the
     * track-info view and the indeterminate progress dialog shown while the info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean defaultEnabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityChecker navigationHelper = new AndromoActivity.ActivityChecker();

    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitleText even when the view is missing; it is saved
     * across recreation and compared with the no_track text to decide whether the service's title
     * may replace it.
     */
    private String statusText;
    private AudioService audioService;              // reference to bound service
    /**
     * Each receiver is created and registered in onStart only when its field is null, and onStop
     * unregisters it and sets the field back to null, so a start/stop pair registers each one
     * once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;    // reference to bound cache service
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a running sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description; captured from the live view in
     * onSaveInstanceState, restored after layout in onPrepareDialog, and reset to 0 whenever new
     * info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo texts feed the info dialog: setTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides the row of any that is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;                        // item we are getting info for (used as a flag)
    /**
     * Holds the running lookup task so a cancel of the progress dialog or onDestroy can cancel it
     * with interruption; it is cleared when the info is shown or the lookup ends.
     */
    TrackInfoTask infoTask;                         // for getting track info
    /**
     * differsFromLastBadHtml compares stream URIs against this value; a live stream whose URI
     * equals it skips the metadata task and shows the info dialog with empty stream details. It is
     * saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports the track arrays need expanding; it decides whether
     * the playlist goes through the playlist manager, is saved in onStop and is reloaded in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;                // if true, auto-play will be invoked when bound to audio service
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner once it has the item, and stopRefreshSpinner clears the request.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set whenever the playlist is expandable
     * and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the posted dialog work in showTrackInfo runs until the dialog's OK
     * button or a cancel; onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;                      // the playlist we are using
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener activeInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getAccentColor, and it is passed
     * to AppUtils.getAppName for the share fallback text.
     */
    int accentColor = -1;
    /**
     * Hold the sound type and list position of a ringtone request across the permission dialogs
     * and the settings screen; -1 in both means nothing is pending, and each path that ends the
     * request sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionAction = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast is reused by showToast, so a new message replaces the text of the toast on screen
     * rather than queuing another one.
     */
    private Toast toast = null;
    /**
     * ARGB white with alpha 0xDF until applyToolbarColor derives both colors from the toolbar
     * theme or the swatch; the active color tints the main controls and active mode indicators,
     * the inactive color tints indicators that are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound follows the player connection; bindRequested is set when a bind is issued so
     * onStart does not bind again before onServiceConnected runs. onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu; onCreateContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected checks the switch again before acting.
     */
    private boolean ringtoneEnabled = false;        // menu items enabled/disabled
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;           // to control blink helper
    /**
     * Created with the activity, so posted runnables run on the thread that built it;
     * showTrackInfo and the info error paths post through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Read from the AutoPlayTrack launch extra; -1 means none. It takes priority over
     * autoPlayPending and is reset to -1 once an auto play attempt is made.
     */
    private int autoPlayTrack = -1;                 // track number for auto play

    /**
     * Reconciles this screen's playlist with the one the service holds as soon as the bind
     * completes, then runs any pending auto play; onServiceDisconnected only clears the bound
     * flag.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is taken from the binder's serviceRef; later steps check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update UI components related to audio service
            refreshPlaybackUi();
            // The current time blinks while the service holds this playlist paused, as it does
            // after a Paused broadcast.
            if ((audioService != null) &&
                isPlayingThisPlaylist() &&
                (audioService.getState() == AudioService.PlayerState.Paused))
            {
                startStatusBlink();
            } // if
            // Three cases: the service has this same playlist, non-empty, so its copy replaces
            // ours and both share current index and state; the service has no playlist or an empty
            // one, so it is given ours; the service holds a different non-empty playlist, which it
            // keeps.
            if ((playlist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {

                        // If same playlist, use the service's copy
                        playlist = svcPlaylist;
                        // Playback is set to start from the track beginning and not start by
                        // itself because of this sync.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        } // if
                    } // if same playlist
                } else {

                    // Tell the service which playlist to use
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } // else service has no playlist
                // Auto play is allowed when the service is stopped, or paused on some other list.
                // Example: paused on this same list gives samePlaylist true and canAutoPlay false,
                // so a paused track is not restarted; a playing service gives false as well.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                // An explicit AutoPlayTrack index wins over the generic pending flag, which plays
                // index 0. Both are consumed whether or not play was allowed, so a later
                // connection does not try again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    } // if
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    } // if
                    autoPlayPending = false;
                } // else if autoPlayPending
            } // if
            // Runs even without a playlist, so the indicators reflect the stored shuffle and
            // repeat modes.
            updateModeIcons();
        } // onServiceConnected()

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Marks the connection lost; onStop unbinds only while serviceBound is true.
            serviceBound = false;
        } // onServiceDisconnected()
    }; // playerConnection

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service comes from the same ServiceBinder type as the player; it then
            // receives two file names, first through switchFile and then through requestLoad, in
            // this order on each connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio237730_cache.dat");
        } // onServiceConnected()

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            activeInfoLoader = null;
        } // onServiceDisconnected()
    }; // cacheConnection

    /**
     * Each run flips currentTimeView between shown and hidden, using blinkVisible as the state for
     * the next run; startStatusBlink starts it while paused and stopBlinking stops it and leaves
     * the time shown.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            } // if
        } // run()
    }); // blinkHelper

    /**
     * Refreshes the seek bar and current time from the service and reposts itself every 1000 ms
     * while the service is playing; it stops rescheduling once playback stops, the service is
     * gone, or seekBar is null as onStop leaves it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means none is known; the bar gets -1, which ProgressBar
                    // clamps to 0, and the time shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    } // else invalid position

                    // If we are playing, then update the displayed time every second
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the next tick to that view;
                        // refreshPlaybackUi also starts this loop when it finds the service
                        // playing.
                        seekBar.postDelayed(Audio237730.this.progressUpdater, 1000L);
                    } // if
                } // if seekBar != null
            } // if audioService != null
        } // run()
    }; // progressUpdater

    /**
     * Creates text that a user can share from a social networking app
     *
     * @param selectedItem      Item to describe
     * @return                  Text to send to share intent
     */
    private String buildNowPlayingText(AudioItem selectedItem) {
        String text = "";
        if (selectedItem != null) {
            String title = selectedItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = selectedItem.album;
                String artist = selectedItem.artist;
                String year = selectedItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Optional details go in parentheses after the title, comma separated, in the
                // order album, artist, year. Example: title Song, artist Band, year 1999 and no
                // album give Song (Band, 1999); only a year gives Song (1999).
                if (hasAlbum || hasArtist || hasYear) {
                    String s = title + " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        } // if artist is known
                        if (hasYear) {
                            s += ", " + year;
                        } // if year is known
                    } else if (hasArtist) {
                        s += artist;
                        if (hasYear) {
                            s += ", " + year;
                        } // if year is known
                    } else if (hasYear) {
                        s += year;
                    } // else
                    title = s + ")";
                } // if optional details available
                // Items whose showsUri is true get their URI appended after a space; the title is
                // non-empty on this branch, so the space is always added.
                text = selectedItem.showsUri()
                        ? ((title.length() > 0) ? title + " " : title) + selectedItem.uri
                        : title;
            } else {
                // Without a title the URI alone is used, and with neither the text stays empty.
                String uri = selectedItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = selectedItem.uri;
                } // if
            } // else no title
        } // if selectedItem != null
        // The built text, empty or not, is passed as the argument of the listening_to format.
        return getString(R.string.listening_to, text);
    } // buildNowPlayingText()

    /**
     * Ensures we have WRITE_EXTERNAL_STORAGE and saves the pending request; then sets the ringtone
     *
     * @param requestCode       Current operation (ringtone/notification/alarm)
     * @param position          Index of track to use
     */
    private void requestStoragePermissionAndSet(int requestCode, int position) {
        // Saved first so the rationale dialog, onRequestPermissionsResult and a later call from
        // onActivityResult can read the request; pendingRequestCode is also what the dialog passes
        // to requestPermissions.
        pendingRequestCode = requestCode;
        pendingPermissionAction = position;
        // Three outcomes: permission missing and a rationale is due, so a confirm dialog asks
        // first; permission missing without rationale, so the system prompt appears at once;
        // permission held, so the sound is set now. The first two finish in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission with the stored code; Cancel, any other
                        // button and the cancel listener drop the pending request.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(
                                    Audio237730.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            return;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingPermissionAction = -1;
                            return;
                        } // switch
                    } // onClick()
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionAction = -1;
                    } // onCancel()
                });
                return;
            } // if rationale needed
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        } // if permission not granted
        // Each storage code maps to one RingtoneManager type; an unknown code sets nothing but
        // still clears the pending request.
        switch (requestCode) {
        case REQUEST_STORAGE_PERMISSION_RINGTONE:
            setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
            setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_STORAGE_PERMISSION_ALARM:
            setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        } // switch
        pendingRequestCode = -1;
        pendingPermissionAction = -1;
    } // requestStoragePermissionAndSet()

    /**
     * Makes call to PlaylistManager to load playlist
     */
    private void loadPlaylist(long maxAge) {
        // Sends a LOAD request to Audio237730_PlaylistManager for the JSON playlist file with a
        // maximum age in milliseconds; callers here pass 86400000 (24 hours) or 0. The answer
        // comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the receiver
        // expands the playlist on the latter.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps071.Audio237730.PlaylistManager.action.LOAD", null,
                this, Audio237730_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME", "Audio237730_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    } // loadPlaylist()

    /**
     * Fills the track information fields from the item and any stream metadata
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // Stream details are used only for a non-null info that is not the very object
        // ShoutcastInfo.empty() returns; the test compares references, not contents.
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String newline = System.getProperty("line.separator");
            // With a stream title the dialog title becomes the item title, a blank line, then the
            // stream title; an empty stream title leaves the item title alone.
            trackInfoTitle = (info.getTitle().length() > 0)
                    ? item.title + newline + newline + info.getTitle()
                    : item.title;
            // Five lines joined by the platform line separator: online or offline by whether
            // status is non-zero, current and unique listeners, peak, maximum and bitrate.
            // Example: status 1 puts the online text first.
            shoutcastText = new StringBuilder()
                    .append(getString((info.status != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        } // else no stream info
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are set empty on every call, so onPrepareDialog hides those rows;
        // only title, stream details and description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    } // setTrackInfo()

    /**
     * Builds a dialog with track information to show the user
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the pending lookup at once, then posts the dialog work to the handler so it runs
        // on the handler's thread whatever thread the caller is on.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next info
                    // request builds a fresh one; showingTrackInfo must be true before showDialog
                    // because onPrepareDialog fills the view only when it is set.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                } // run()
            });
        } // if handler != null
    } // showTrackInfo()

    /** Ends the track-info lookup: no task runs and no item waits. */
    void closeMetadataRetriever() {
        infoTask = null;
        trackInfoItem = null;
    } // closeMetadataRetriever()

    /** A newly filled track-info dialog starts at its top. */
    void sendClearShoutcastInfoSignal() {
        trackInfoScrollY = 0;
    } // sendClearShoutcastInfoSignal()

    /** Scrolls the track list to the current track. */
    void panTracksDisplay() {
        // Skips scrolling when the current index is -1 or outside the list.
        if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex())) {
            recyclerView.scrollToPosition(playlist.getCurrentIndex());
        } // if
    } // panTracksDisplay()

    /**
     * Updates shuffle indicator icon to match current shuffle mode
     *
     * @param mode      Shuffle mode for current playlist
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL and any unlisted mode show the plain shuffle icon in the inactive color;
        // SHUFFLE keeps the drawable already set and tints it with the active color.
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int newColor;
            switch (mode) {
            case SEQUENTIAL:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                newColor = inactiveColor;
                break;
            case SHUFFLE:
                newColor = activeColor;
                break;
            default:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            } // switch
            btn.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        } // if btn != null
    } // updateShuffleIcon()

    /**
     * Sets shuffle mode for playlist and icon; shuffles if needed and saves new mode to preferences
     *
     * @param  mode         Shuffle mode to set
     * @param  feedback     Text to show in toast
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
        // The local playlist and the service's playlist can be different objects, so each gets the
        // mode; the local list is reshuffled whenever SHUFFLE is chosen.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            } // if shuffle mode
        } // if playlist != null
        Playlist svcPlaylist;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        } // else
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            // The service's copy is reshuffled when there is no local list or hasSameOrder reports
            // that its order differs from the local one; an equal order leaves it unshuffled.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                ((playlist != null) ? !svcPlaylist.hasSameOrder(playlist) : true))
            {
                svcPlaylist.shuffle();
            } // if shuffle mode
        } // if svcPlaylist != null
        updateShuffleIcon(mode);
        // The mode name is stored under PLAYLIST_MODE, which getShuffleMode reads back with
        // valueOf, so stored names must match the enum; commit writes before returning.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            } // if edit is not null
        } // if prefs is not null
        // Menu callers pass null and get no toast; the indicator button passes a message.
        if ((feedback != null) && (feedback.length() > 0)) {
            showToast(feedback);
        } // if feedback text to show
    } // setShuffleMode()

    /**
     * Updates repeat icon; icon reflects current repeat mode
     *
     * @param mode      Repeat mode of current playlist
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
        // ALL_TRACKS the plain icon, both in the active color; any other mode falls back to the
        // inactive plain icon.
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            int newColor;
            switch (mode) {
            case OFF:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                newColor = inactiveColor;
                break;
            case ONE_TRACK:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                newColor = activeColor;
                break;
            case ALL_TRACKS:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                newColor = activeColor;
                break;
            default:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            } // switch
            img.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        } // if img != null
    } // updateRepeatIcon()

    /**
     * Sets repeat mode for service and local playlists; saves new mode to preferences
     *
     * @param  mode         Mode to set
     * @param  feedback     Text to show in toast
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        // The service gets the mode first so its playback follows it even when its playlist
        // differs from the local one; the name is stored under REPEAT_MODE for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        } // if audioService != null
        if (playlist != null) {
            playlist.repeatMode = mode;
        } // if playlist != null
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            } // if edit is not null
        } // if prefs is not null
        if ((feedback != null) && (feedback.length() > 0)) {
            showToast(feedback);
        } // if feedback text to show
    } // setRepeatMode()

    /**
     * Builds a dialog with the received message, and 'OK' and 'Cancel' buttons
     *
     * @param msg                   Message to include in the dialog
     * @param dialogClickListener   Handler for dialog choices
     * @param onCancelListener      Handler to be called if dialog is canceled
     */
    private void showConfirmDialog(String msg,
            DialogInterface.OnClickListener dialogClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        // Both buttons share one click listener, which tells them apart by its which argument;
        // back or a touch outside runs the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    } // showConfirmDialog()

    /**
     * Update buttons reflecting playing/paused state
     *
     * @param running       'true' if currently playing
     */
    private void updatePlayPauseButtons(boolean running) {
        // A running player counts only when it plays this screen's playlist; when both buttons
        // exist exactly one of them is visible afterwards. Example: another list playing gives
        // real false, so play shows and pause hides.
        boolean real = running && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        } // if playButton == null
        if (playButton != null) {
            if (real) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            } // else not running
        } // if playButton != null
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        } // if pauseButton == null
        if (pauseButton != null) {
            if (real) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            } // if
            pauseButton.setVisibility(View.GONE);
        } // if pauseButton != null
    } // updatePlayPauseButtons()

    /**
     * Returns whether a cached file with the given name exists
     */
    private boolean isCachedFilePresent(String fileName) {
        // The checks run in order, so a path is built only with a bound cache service and a
        // non-empty name; getItemPath turns the name into the path that is tested on disk.
        return (audioCacheService != null) &&
               (fileName != null) &&
               (fileName.length() > 0) &&
               new File(audioCacheService.getItemPath(fileName)).exists();
    } // isCachedFilePresent()

    /**
     * Returns whether received HTML text is different from last bad HTTP response
     *
     * @param html      HTML text
     * @return          'true' if the HTML text has not been checked before
     */
    private boolean differsFromLastBadHtml(String html) {
        // A null URI counts as not different; otherwise the result is true unless it equals
        // lastBadHtml, and a null lastBadHtml equals no URI.
        return (html != null) && (!html.equals(lastBadHtml));
    } // differsFromLastBadHtml()

    /**
     * Asks user to allow changing system settings via the Settings activity
     *
     * @param requestCode       Ringtone, notification or alarm request
     * @param pos               Index of track user chose
     */
    private void requestSettingsWritePermission(int requestCode, int pos) {
        // Stores the request, then asks the user; OK opens the system screen that lets this
        // package change system settings, and onActivityResult continues with the storage step if
        // the grant was made.
        pendingRequestCode = requestCode;
        pendingPermissionAction = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // ACTION_MANAGE_WRITE_SETTINGS takes a package: URI naming the app whose
                    // permission the screen shows.
                    intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps071"));
                    startActivityForResult(intent, REQUEST_SETTINGS_WRITE_PERMISSION);
                    return;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingPermissionAction = -1;
                    return;
                } // switch
            } // onClick()
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionAction = -1;
            } // onCancel()
        });
    } // requestSettingsWritePermission()

    /**
     * Makes the service use the received playlist, keeping the current track if it is the same list
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the service the new playlist, carrying over the current track when the service was
        // already playing an equivalent list; nothing happens without a service or a new list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkState();
                // When the service's list does not match this screen's list, it must at least be
                // the same playlist as the new one, or the method returns and the service keeps
                // its own list.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    } // if different playlists
                    // The service's index is trusted only if it is set and points at the item the
                    // service is playing; otherwise the playing item is looked up in the new list,
                    // first as an item, then by URI. Example: service playing X at index 3, new
                    // list has X at 5, so 5 becomes current.
                    int index = svcPlaylist.getCurrentIndex();
                    if ((index == -1) ||
                        !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            } // if
                        } else {
                            index = -1;
                        } // else no current item
                    } // if
                    // An index not found (-1) or out of range leaves the new list's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    } // if
                } // if
                // The new list takes the service's player state, so it carries the live status
                // from here on.
                newPlaylist.playerState = audioService.getState();
            } // if svcPlaylist != null
            // Reached when the service has no playlist or when the checks above passed.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        } // if
    } // syncServicePlaylist()

    /**
     * Displays toast message
     *
     * @param msg       Message to display
     */
    private void showToast(String msg) {
        // Null or empty text shows nothing.
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            } // if toast == null
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            } // if toast != null
        } // if text to show
    } // showToast()

    /**
     * Applies text color to the playback controls
     *
     * @param textColor     Color to use, or -1 to take it from the toolbar theme
     */
    private void applyToolbarColor(int textColor) {
        // -1 asks for the text color of the toolbar theme; if the theme attribute does not resolve
        // (0), activeColor keeps its previous value. The inactive color is then derived from the
        // theme and the active color, or equals the active one without a theme.
        if (textColor == -1) {
            int resolvedTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resolvedTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resolvedTheme));
                activeColor = textColor;
            } // if resolved theme is known
        } else {
            activeColor = textColor;
        } // else text color is known
        inactiveColor = activeColor;
        int resolvedTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resolvedTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, resolvedTheme), activeColor);
        } // if resolved theme is known
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        } // if view != null
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        } // if view != null
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        } // if text view != null
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        } // if text view != null
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        } // if view != null
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        } // if view != null
        // Both mode indicators get the inactive color here; updateShuffleIcon and updateRepeatIcon
        // re-tint them by mode when next called.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        } // if view != null
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        } // if view != null
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        } // if
    } // applyToolbarColor()

    private void setRingtoneFromTrack(int position, int ringtoneType) {
        // Checks run in order, each failure ending with a long toast: external storage mounted, a
        // playlist, a valid position, not a live stream, and for the ringtone type a phone-capable
        // device. The work itself is done by SetRingtoneService, which reports back by broadcast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                } // else invalid selection
                if (item != null) {
                    if (item.source.isLiveStream()) {

                        // Selected file is a stream
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } // if stream
                    // Notification and alarm sounds are allowed without telephony; only the phone
                    // ringtone needs it.
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {

                        // Phone ringtone requested but this is not a phone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    } // if no telephony
                    // Passes the item, the playlist folder and the RingtoneManager type as extras.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                } // if item != null
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                return;
            } // if playlist != null
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        } // if external storage mounted
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
    } // setRingtoneFromTrack()

    private void setTotalTimeText(String text) {
        // The view is looked up on first use and cached; a missing view makes the call a no-op.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        } // if
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        } // if
    } // setTotalTimeText()

    /**
     * Moves the local current index first, then plays only if the adapter has an item at that
     * index and a service reference exists.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        } // if
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (((adapter != null) ? (AudioItem) adapter.getItem(index) : null) != null && (audioService != null)) {
            // The service is given this playlist, set to start at 0 without auto start, and the
            // play intent names the track by TRACK_INDEX; sending it with startService keeps the
            // service running apart from the binding.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi replace the title with the
            // service's track title.
            trackTitleView = null;
            // Without a live binding the same intent is used to bind; onServiceConnected then
            // refreshes the controls, so the refresh here is skipped.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            } // if not bound
            refreshPlaybackUi();
        } // if
    } // playTrack()

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        } // if
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        } // if
    } // setCurrentTimeText()

    private static String getEventName() {
        // Returns audio_event.
        return "Audio".toLowerCase() + "_event";
    } // getEventName()

    /**
     * Only the three RingtoneManager types are accepted; the callers in this class pass only
     * those, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int label;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            label = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            label = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        } // switch
        return getString(label);
    } // getRingtoneTypeLabel()

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view cannot be found, so saved state and later
        // comparisons see the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        } // if
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        } // if
    } // setTrackTitleText()

    /**
     * Starts the playlist manager service to expand the default playlist
     */
    private void expandPlaylist() {
        // Asks Audio237730_PlaylistManager to expand the playlist from the track resource arrays
        // and save it to the JSON file afterwards; the result arrives as PLAYLIST_EXPANDED or an
        // ERROR broadcast, which stop the spinner started here.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps071.Audio237730.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio237730_PlaylistManager.class);
        // The template playlist carries path, source, the stored shuffle and repeat modes and this
        // class name as ID; it is set as the manager's current playlist before the intent is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio237730/playlist_651737_57219_237730";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio237730_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio237730_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio237730_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio237730_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio237730_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME", "Audio237730_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    } // expandPlaylist()

    /**
     * Populates the recycler list with the contents of the playlist and handles pending auto play
     */
    private void refreshPlaylistList() {
        // Without the list view there is nothing to fill.
        if (recyclerView == null) {
            return;
        } // if
        // The adapter is created on the first call with this activity as its item-click and
        // context-menu listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio237730));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            } // if
        } // else existing adapter
        // Scrolls to the row saved by savePlaybackState under listIndex, or to the top if none was
        // saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            } // if
        } // if
        // Same auto-play rule as onServiceConnected: a stopped service, or one paused on a
        // different list. Without a service both flags stay for onServiceConnected to handle.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                } // if
                autoPlayTrack = -1;
            } else {
                // With nothing pending the method returns before clearing the flag.
                if (!autoPlayPending) {
                    return;
                } // if
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                } // if
            } // else
            autoPlayPending = false;
        } // if
    } // refreshPlaylistList()

    /**
     * Gets application preferences for audio playing
     *
     * @return      SharedPreferences instance with a known name
     */
    private SharedPreferences getPrefs() {
        // A fixed-name preferences file holds the shuffle and repeat modes, while list position
        // and player state go to getPreferences, which is private to this activity class.
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps071.AudioActivity", Context.MODE_PRIVATE);
    } // getPrefs()

    /**
     * Returns the saved or active repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // A stored name is parsed with valueOf, which throws for a name the enum lacks; OFF is the
        // default when none is stored. The fallbacks to the playlist, the service and OFF apply
        // only when getPrefs returns null.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        } // else
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } // if
            if (audioService != null) {
                return audioService.getRepeatMode();
            } // if
            repeatMode = Playlist.RepeatMode.OFF;
        } // if repeat mode is null
        return repeatMode;
    } // getRepeatMode()

    /**
     * Returns the saved or active shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, with PLAYLIST_MODE as key and SEQUENTIAL as default.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        } // else
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } // if
            if (audioService != null) {
                return audioService.getShuffleMode();
            } // if
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        } // if shuffle mode is null
        return shuffleMode;
    } // getShuffleMode()

    /**
     * Saves the list position and playback state in preferences
     */
    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when none is (for example an empty list),
        // together with the player state name and current index when a playlist exists;
        // refreshPlaylistList reads listIndex back.
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            } // if
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    } // if
                    edit.commit();
                } // if
            } // if
        } // if
    } // savePlaybackState()

    private boolean isPlayingThisPlaylist() {
        // True only when the service's playlist is the same playlist as this screen's; many
        // playback UI updates are gated on it.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    } // isPlayingThisPlaylist()

    /**
     * Determines whether the app may change system settings
     *
     * @return      'true' if permission granted
     */
    private boolean canWriteSettings() {
        // From API 23 on, changing system settings needs an explicit user grant checked with
        // Settings.System.canWrite; below that the method returns true without a check.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } // if
        return true;
    } // canWriteSettings()

    /**
     * Checks to see if the device has telephony
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE, as on devices
        // without a phone radio, counts as absent.
        return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    } // hasTelephony()

    private void startRefreshSpinner() {
        boolean enableSpinner;
        // With the refresh item present its action view is expanded as the spinner and no deferred
        // start is kept; otherwise the request is kept for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            enableSpinner = false;
        } else {
            enableSpinner = true;
        } // else
        startProgressWhenReady = enableSpinner;
    } // startRefreshSpinner()

    private void resetSeekBar() {
        // Finds the seek bar on first use, returns it to 0 and shows 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        } // if
        if (seekBar != null) {
            seekBar.setProgress(0);
        } // if
        setCurrentTimeText("0:00");
    } // resetSeekBar()

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        } // if
        startProgressWhenReady = false;
    } // stopRefreshSpinner()

    /**
     * Updates playback controls, status display and seek bar from the audio service
     */
    private void refreshPlaybackUi() {
        // Looks the seek bar up again on every call, since onStop clears it. When this playlist is
        // playing it enables the bar, sets its range to the track duration, shows position and
        // total time, starts the one-second updater while playing and attaches the seek listener;
        // otherwise it shows the idle state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's track title replaces the title only when no title view is
                    // cached, no text was set, or the text is the no_track text, so a title set by
                    // a broadcast is kept.
                    if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getCurrentTrackTitle());
                    } // if
                    int position = audioService.getPosition();
                    String s;
                    // -1 means the position is unknown and shows 0:00 with the bar at 0; the
                    // duration uses the same rule for the total time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        s = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    } // else
                    setCurrentTimeText(s);
                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    } // if playing
                } else {
                    seekBar.setProgress(0);
                } // else service has no track ready
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags move playback, and only while this playlist is the
                        // service's; the time label follows the thumb either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            } // if
                            setCurrentTimeText(TimeFormatter.format(progress));
                        } // if
                    } // onProgressChanged()

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            } // if playing this playlist
            // If this screen's playlist is not the one playing, all controls show the idle state
            // and the time stays steady.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            // The list is redrawn so its rows reflect the idle state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } // if adapter != null
        } // if seekBar != null
    } // refreshPlaybackUi()

    /**
     * Saves the playlist via the playlist manager
     */
    private void savePlaylist() {
        // Puts the current playlist in the manager's static slot and sends a SAVE request for the
        // JSON file; onStop calls it only when the manager is not already saving.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps071.Audio237730.PlaylistManager.action.SAVE", null,
                this, Audio237730_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME", "Audio237730_playlist.json");
        Audio237730_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    } // savePlaylist()

    /**
     * Stops the blinker and leaves the time visible, since stopping during the hidden phase would
     * otherwise keep it hidden.
     */
    private void stopBlinking() {
        if (blinkHelper != null) {
            blinkHelper.stop();
        } // if
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        } // if
    } // stopBlinking()

    private void startStatusBlink() {
        // Needs the time view already found, which setCurrentTimeText does on first use; the time
        // is shown at once and the blinker toggles it from there.
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.start();
            currentTimeView.setVisibility(View.VISIBLE);
        } // if
    } // startStatusBlink()

    private void updateModeIcons() {
        // Uses the getters, so the stored modes win over the playlist's own fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    } // updateModeIcons()

    /**
     * Plays the track that was selected in the list
     *
     * @param position  Position of track in playlist that was selected
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        } // if negative position
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        // Logs a Play event under this screen's identifier.
        Analytics.logEvent("Audio", "Play", "Audio237730");
    } // onItemClick()

    /**
     * Creates a context menu when user holds down selection
     *
     * @param menu          Menu to create
     * @param position      Position in list that was touched
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's group ID selects the action in onContextItemSelected and its item ID
        // carries the list position: 6 for track info, 1 to 3 for ringtone, notification and alarm
        // sounds, 4 for share. The ringtone entry also needs telephony, matching the check in
        // setRingtoneFromTrack.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } // else no current item
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(REQUEST_SETTINGS_WRITE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            } // if ringtone feature enabled
            if (notificationEnabled) {
                menu.add(REQUEST_SETTINGS_WRITE_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            } // if notification sound feature enabled
            if (alarmEnabled) {
                menu.add(REQUEST_SETTINGS_WRITE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            } // if alarm sound feature enabled
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            } // if share enabled
        } // if position is valid
    } // onCreateContextMenu()

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio237730_activity_title);
    } // getActivityTitleForAnalytics()

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    } // getActivityTypeForAnalytics()

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    } // getHandleCustomWindowColor()

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    } // getParentClassNamesArray()

    @Override
    protected boolean isDetailActivity() {
        return false;
    } // isDetailActivity()

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared navigationHelper, passing the material string.
        return navigationHelper.isReachable(this, "material");
    } // isParentReachable()

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    } // isToolbarEnabled()

    /**
     * Handles return from the system settings screen for the WRITE_SETTINGS permission
     *
     * @param requestCode       Identifies current task
     * @param resultCode        User input
     * @param intent            Returned intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the write-settings screen's return is handled, and the grant is read from
        // canWriteSettings rather than resultCode. If granted with a request pending, the storage
        // step follows and may show its own prompt; otherwise the pending request is dropped.
        // Every result still reaches super.
        if (requestCode == REQUEST_SETTINGS_WRITE_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingPermissionAction != -1)) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingPermissionAction);
                } // if
            } else {
                pendingRequestCode = -1;
                pendingPermissionAction = -1;
            } // else
        } // if
        super.onActivityResult(requestCode, resultCode, intent);
    } // onActivityResult()

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } // onBackPressed()

    /**
     * Handle click on any view of interest using its ID
     *
     * @param v         View that was clicked
     */
    @Override
    public void onClick(View v) {
        // Play pushes this playlist to the service and sends the play action for the current
        // index, or 0 without a playlist; pause and stop forward their actions. These buttons do
        // nothing while no service reference exists.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio237730");
                    return;
                } // if audioService != null
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                } // if audioService != null
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                } // if audioService != null
            } else if (id == R.id.prev) {
                // Previous and next go to the service while it plays this list; otherwise they
                // only move the local current index and redraw the list, or show a toast without a
                // playlist.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                } // if
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } // if adapter != null
                    return;
                } // if playlist != null
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                } // if
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } // if adapter != null
                    return;
                } // if playlist != null
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } // if
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its
                // toast.
                Playlist.RepeatMode current = getRepeatMode();
                switch (current) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
                } // switch
            } // else if repeat indicator
        } // if view v is not null
    } // onClick()

    /**
     * Handles selection from context menu
     *
     * @param item      Item that was selected
     * @return          'true' if selection handled here
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item ID holds the list position and the group ID the action; -1 goes to super.
        // Group 6 starts a track-info lookup and other groups run the switch below; every path
        // except the unknown-group default returns true.
        int pos = item.getItemId();
        if (pos != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                // Inside the inner switch a plain break leaves it for the Play analytics event and
                // return true, while break menuSwitch skips the event and ends at the return true
                // after the outer switch.
                menuSwitch:
                switch (groupId) {
                // Sound entries need their switch on; with WRITE_SETTINGS already granted they go
                // to the storage step, else to the settings prompt, which later resumes through
                // onActivityResult. Disabled entries break out and still return true.
                case REQUEST_SETTINGS_WRITE_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_STORAGE_PERMISSION_RINGTONE, pos);
                            return true;
                        } // if
                        requestSettingsWritePermission(REQUEST_SETTINGS_WRITE_RINGTONE, pos);
                        return true;
                    } // if ringtone enabled
                    break;
                case REQUEST_SETTINGS_WRITE_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_STORAGE_PERMISSION_NOTIFICATION, pos);
                            return true;
                        } // if
                        requestSettingsWritePermission(REQUEST_SETTINGS_WRITE_NOTIFICATION, pos);
                        return true;
                    } // if notification sound enabled
                    break;
                case REQUEST_SETTINGS_WRITE_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_STORAGE_PERMISSION_ALARM, pos);
                            return true;
                        } // if
                        requestSettingsWritePermission(REQUEST_SETTINGS_WRITE_ALARM, pos);
                        return true;
                    } // if alarm sound enabled
                    break;
                // Shares the selected item's now-playing text as plain text, with the app name
                // text as fallback when it is empty; a missing item or playlist shows a toast and
                // no share sheet.
                case 4:     // share
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(pos);
                            if (selectedItem != null) {
                                String s = buildNowPlayingText(selectedItem);
                                String text = (s.length() == 0)
                                        ? getString(R.string.listening_to, AppUtils.getAppName(this, accentColor))
                                        : s;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            } // else
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } // else no playlist
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        } // if
                    } // if share enabled
                    break;
                default:
                    switch (groupId) {
                    // Download and play: for a cacheable item that is not a live stream, builds a
                    // PendingIntent that plays this position from this playlist, carrying the
                    // manager's action prefix, the title and a nested PendingIntent that reloads
                    // the JSON playlist, and hands it to the cache download.
                    case 11: {  // download and play
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(pos);
                            if ((selectedItem != null) &&
                                selectedItem.isCacheable() &&
                                !selectedItem.source.isLiveStream())
                            {
                                // Each PendingIntent gets its own IdGenerator request code;
                                // PendingIntents with equal intents and equal codes would
                                // otherwise be shared by the system.
                                int requestId = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = selectedItem.title;
                                Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", pos);
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                } // if
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio237730_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TITLE", title);
                                } // if
                                Intent playlistLoadIntent = Audio237730_PlaylistManager.createLoadIntent(this,
                                        "Audio237730_playlist.json");
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // A bound cache service downloads directly; otherwise a
                                    // DOWNLOAD intent with AUTOPLAY true and the autoplay
                                    // PendingIntent starts the cache service. Either way the inner
                                    // break logs a Play event.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(selectedItem.uri, false, true, autoplayIntent);
                                        break;
                                    } // if cache service bound
                                    Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI",
                                            selectedItem.uri);
                                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                    break;
                                } // if autoplayIntent != null
                                // Reached only when getService returns null for the play intent.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            } // if cacheable
                        } // if playlist != null
                        break menuSwitch;
                    }
                    // Plain download: same checks as download and play, through the bound cache
                    // service or a DOWNLOAD intent with AUTOPLAY false; returns true without the
                    // analytics event.
                    case 12: {  // download
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(pos);
                            if ((selectedItem != null) &&
                                selectedItem.isCacheable() &&
                                !selectedItem.source.isLiveStream())
                            {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri);
                                    return true;
                                } // if cache service bound
                                Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI",
                                        selectedItem.uri);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            } // if cacheable
                        } // if playlist != null
                        break menuSwitch;
                    }
                    // Cancelling needs the bound cache service; without it the entry only falls
                    // out of the switch.
                    case 13: {  // cancel download
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem selectedItem = playlist.getItem(pos);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.uri);
                                return true;
                            } // if
                        } // if
                        break menuSwitch;
                    }
                    // Groups 14 and 15 both play the track at this position and log a Play event.
                    case 14:
                    case 15:
                        playTrack(pos);
                        break;
                    // Pause and stop act only on the list the service is playing and on a playable
                    // position; they reach the service by intent.
                    case 16:    // pause
                        if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isIndexPlayable(pos))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        } // if
                        break menuSwitch;
                    case 17:    // stop
                        if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isIndexPlayable(pos))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        } // if
                        break menuSwitch;
                    // From beginning: on the playing list with a playable position, seeks to 0 and
                    // resets the cached progress; on any other list resets only the cached
                    // progress when the cache service is bound. The list is redrawn when something
                    // changed.
                    case 18:    // from beginning
                        if ((audioService != null) && (playlist != null)) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isIndexPlayable(pos)) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(pos), 0);
                                } // if audioCacheService
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(pos), 0);
                                changed = true;
                            } // else check to see if item was cached
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                } // if adapter != null
                            } // if changed
                        } // if
                        break menuSwitch;
                    // Removal uses the bound cache service, or a DELETE intent to the cache
                    // service when unbound.
                    case 19: {  // remove from cache
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(pos);
                            if (selectedItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteItem(selectedItem.uri);
                                    return true;
                                } // if cache service bound
                                Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(deleteIntent);
                                return true;
                            } // if
                        } // if
                        break menuSwitch;
                    }
                    // Unknown groups go to the parent class.
                    default:
                        return super.onContextItemSelected(item);
                    } // switch
                    // Reached by a plain break from groups 11, 14 and 15.
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio237730");
                    return true;
                } // switch
            } else if (playlist != null) {

                // Show track info in dialog
                AudioItem audioItem = playlist.getItem(pos);
                // Stores the item as the pending lookup and shows the progress dialog;
                // onPrepareDialog for that dialog starts the actual lookup.
                if (audioItem != null) {
                    audioItem.source.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                } // if audioItem != null
            } // else if playlist != null
            return true;
        } // if index is not -1
        return super.onContextItemSelected(item);
    } // onContextItemSelected()

    /**
     * Creates main activity; sets up toolbar, lists, etc
     *
     * @param savedInstanceState    Previously saved state, if available
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen in order: music controls, button listeners, list, accent color, saved
        // state, launch extras, playlist source, then volume keys, banner, rotation and colors.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio237730_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the ID declared in it instead of
            // taking one from the stub; a failed inflate hides the stub.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            } // if
        } // if
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        } // if
        if (playButton != null) {
            playButton.setOnClickListener(this);
        } // if
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        } // if
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        } // if
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        } // if
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        } // if
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        } // if
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        } // if
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // refreshPlaylistList scrolls this layout manager to the saved row and savePlaybackState
        // reads the first visible row from it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        } // if
        boolean gettingInfo;
        // Restores dialog texts, status, spinner and refresh flags. gettingInfo becomes true when
        // the info dialog was showing or a lookup was pending, which makes the load below pass 0
        // as maximum age.
        if (savedInstanceState != null) {

            // See if user was looking at track information
            gettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // This one also serves as a flag whether user was getting track information
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingInfo = true;
            } // if
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            } // if statusText is not null
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingInfo = false;
        } // else first start

        // Who is calling this activity?
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack names a track to play once connected; fromNotification suppresses the
            // generic auto play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        } // else
        // Generic auto play of track 0 is armed only on a fresh start that did not come from a
        // notification.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;
        // When the manager is not loading, expandable playlists are loaded from the JSON file with
        // a 24-hour (86400000 ms) maximum age, or 0 while restoring info state, and others are
        // built at once from the resource arrays. When it is loading, only the expandable flags
        // are set on a fresh start and the spinner starts if it is expanding.
        if (!Audio237730_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio237730_track_types,
                    R.array.Audio237730_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !gettingInfo) ? 86400000L : 0L);
            } else {

                // Build the playlist from the string resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio237730/playlist_651737_57219_237730";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio237730_track_files,
                        R.array.Audio237730_track_titles,
                        R.array.Audio237730_track_descriptions,
                        R.array.Audio237730_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistList();
            } // else
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio237730_track_types,
                        R.array.Audio237730_track_files);
            } // if
            if (Audio237730_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            } // if
        } // else we are loading a playlist
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        } // if
        // -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // a color.
        applyToolbarColor(-1);
    } // onCreate()

    /**
     * Creates custom dialogs when requested
     *
     * @param id        ID of dialog requested
     * @return          Dialog constructed
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset; OK or cancel clears showingTrackInfo
            // so it is not restored.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        } // onClick()
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        } // onCancel()
                    })
                    .create();
        case DIALOG_GETTING_TRACK_INFO: {
            // Cancelling the progress dialog cancels the running task with interruption, clears
            // the lookup and removes the dialog so the next request creates a new one; with no
            // task running the cancel does nothing more.
            ProgressDialog progDialog = new ProgressDialog(this);
            progDialog.setMessage(getString(R.string.getting_track_info));
            progDialog.setIndeterminate(true);
            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {

                    // Stop getting track info
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    } // if
                } // onCancel()
            });
            return progDialog;
        }
        default:
            return super.onCreateDialog(id);
        } // switch
    } // onCreateDialog()

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar with its icon; refresh is kept only when
        // needRefreshAction is set, and a spinner requested before the menu existed starts now.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                } // if
            } // if item is not null
        } else {
            menu.removeItem(R.id.share);
        } // else no sharing
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            } // if
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } // else need to remove refresh menu item
        return super.onCreateOptionsMenu(inflater, menu, true);
    } // onCreateOptionsMenu()

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    } // onDelayedAdLoad()

    @Override
    protected void onDestroy() {
        // Stops any info lookup and drops the references to the pending item and the service.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        } // if
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    } // onDestroy()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Refresh saves the list position before expanding; repeat items need a playlist; share
        // prefers the service's current track; shuffle items set the mode but report unhandled, so
        // the parent class also sees them.
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio237730");
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            } // if
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            } // if
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            } // if
            handled = false;
            break;
        case R.id.share: {
            String s = "";
            // While the service has a track, the text is the listening_to text for its title,
            // unless that is the no_track text, plus the URI for items that show it; otherwise the
            // playlist's current item is described, and with nothing at all the app name is used.
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getCurrentTrackTitle();
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    s = getString(R.string.listening_to, title);
                } // if
                AudioItem audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && audioItem.showsUri()) {
                    if (s.length() > 0) {
                        s = s + " ";
                    } // if
                    s = s + audioItem.uri;
                } // if current item is a stream
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                s = buildNowPlayingText(playlist.getCurrentItem());
            } // else if playlist != null
            String text = (s.length() == 0)
                    ? getString(R.string.listening_to, AppUtils.getAppName(this, accentColor))
                    : s;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } // if audioService != null
            handled = true;
            break;
        default:
            handled = false;
            break;
        } // switch

        // Let the parent try if not handled here
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } // if
            return false;
        } // if not handled by this level
        return true;
    } // onOptionsItemSelected()

    @Override
    protected void onPause() {
        super.onPause();
        // The first visible row and player state are saved each time the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    } // onPause()

    /**
     * Sets up dialog values before display
     *
     * @param id        ID of dialog requested
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog, each optional row toggles heading, divider line and text together
        // by whether its text is empty; the title falls back to the track_has_no_title text.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    view.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                } // if view is not null
                View titleHeading = trackInfoView.findViewById(R.id.artist_heading);
                View titleLine = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.VISIBLE);
                    } // if
                    if (titleLine != null) {
                        titleLine.setVisibility(View.VISIBLE);
                    } // if
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    } // if view is not null
                } else {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.GONE);
                    } // if
                    if (titleLine != null) {
                        titleLine.setVisibility(View.GONE);
                    } // if
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    } // if view is not null
                } // else no artist
                titleHeading = trackInfoView.findViewById(R.id.album_heading);
                titleLine = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.VISIBLE);
                    } // if
                    if (titleLine != null) {
                        titleLine.setVisibility(View.VISIBLE);
                    } // if
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    } // if view is not null
                } else {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.GONE);
                    } // if
                    if (titleLine != null) {
                        titleLine.setVisibility(View.GONE);
                    } // if
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    } // if view is not null
                } // else no album
                titleHeading = trackInfoView.findViewById(R.id.year_heading);
                titleLine = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.VISIBLE);
                    } // if
                    if (titleLine != null) {
                        titleLine.setVisibility(View.VISIBLE);
                    } // if
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    } // if view is not null
                } else {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.GONE);
                    } // if
                    if (titleLine != null) {
                        titleLine.setVisibility(View.GONE);
                    } // if
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    } // if view is not null
                } // else no year
                titleHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.VISIBLE);
                    } // if
                    if (titleLine != null) {
                        titleLine.setVisibility(View.VISIBLE);
                    } // if
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    } // if view is not null
                } else {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.GONE);
                    } // if
                    if (titleLine != null) {
                        titleLine.setVisibility(View.GONE);
                    } // if
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    } // if view is not null
                } // else no shoutcast
                titleHeading = trackInfoView.findViewById(R.id.description_heading);
                titleLine = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.VISIBLE);
                    } // if
                    if (titleLine != null) {
                        titleLine.setVisibility(View.VISIBLE);
                    } // if
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the description
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                } // run()
                            });
                        } // if
                        return;
                    } // if view is not null
                } else {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.GONE);
                    } // if
                    if (titleLine != null) {
                        titleLine.setVisibility(View.GONE);
                    } // if
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    } // if
                } // else no description
                return;
            } // if showing track information
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the lookup by item kind. Live streams get a MetadataTask on the URI unless it
            // equals lastBadHtml, in which case the info shows at once with empty stream details;
            // assets get an AssetInfoTask on the opened asset file; anything else a RemoteInfoTask
            // on the URI. Each listener is built with this activity and the item.
            final AudioItem localItem = trackInfoItem;
            if (localItem != null) {
                if (localItem.source.isLiveStream()) {
                    if (differsFromLastBadHtml(localItem.uri)) {
                        trackInfoItem = localItem;
                        MetadataTask.Listener listener = new Audio237730_MetadataListener(this, localItem);
                        MetadataTask task = new MetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[]{localItem.uri});
                        return;
                    } // if not tried before
                    showTrackInfo(localItem, ShoutcastInfo.empty());
                    return;
                } // if stream
                trackInfoItem = localItem;
                TrackInfoListener listener = new Audio237730_TrackInfoCallback(this, localItem);
                if (localItem.isAsset()) {
                    AssetInfoTask reader = new AssetInfoTask(listener);
                    infoTask = reader;
                    try {
                        String uri = localItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder is prefixed to the URI; example: folder
                        // tracks and URI a.mp3 give tracks/a.mp3.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                        reader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio237730_ShowTrackInfoRunnable(this, localItem));
                        } // if
                        return;
                    } // catch
                } // if asset
                RemoteInfoTask reader = new RemoteInfoTask(listener);
                infoTask = reader;
                reader.execute(new String[]{localItem.uri});
                return;
            } // if localItem != null
            // With no pending item, Audio237730_UnableToGetInfoRunnable is posted instead of
            // starting a lookup.
            if (handler != null) {
                handler.post(new Audio237730_UnableToGetInfoRunnable(this));
            } // if handler not null
        } // else if getting track info
    } // onPrepareDialog()

    /**
     * Checks the radio buttons for the current shuffle and repeat modes
     *
     * @param menu      Options menu
     * @return          'true' to continue processing
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items matching the stored shuffle and repeat modes; any repeat mode
        // other than ONE_TRACK and ALL_TRACKS checks the off item.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                } // if item is not null
            } // if subMenu is not null
        } // if shuffle mode item is not null
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                } // switch
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                } // if item is not null
            } // if subMenu is not null
        } // if repeat mode item is not null
        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu()

    /**
     * Sets the ringtone if the user granted the storage permission
     *
     * @param requestCode       ID of requested action
     * @param permissions       Permissions requested
     * @param grantResults      User response
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A storage grant sets the sound for the saved position; grantResults can be empty when
        // the request is interrupted, which counts as denied here. The pending request is cleared
        // for every code, including codes passed to super.
        switch (requestCode) {
        case REQUEST_STORAGE_PERMISSION_RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromTrack(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
            } // if
            break;
        case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromTrack(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
            } // if
            break;
        case REQUEST_STORAGE_PERMISSION_ALARM:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromTrack(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
            } // if
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        } // switch
        pendingRequestCode = -1;
        pendingPermissionAction = -1;
    } // onRequestPermissionsResult()

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: a status of EXPANDED expands again, SAVED
        // reloads from the JSON file with a 24-hour maximum age, and other states change nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio237730_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } // if
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            } // if
        } // if
    } // onRestart()

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } // onRestoreInstanceState()

    @Override
    protected void onResume() {
        super.onResume();
    } // onResume()

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // onRetainCustomNonConfigurationInstance()

    /**
     * Saves the state needed to recreate the activity
     *
     * @param savedInstanceState Bundle to store values in
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only while a lookup runs; its presence makes onCreate treat
        // the restart as getting info.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        } // if
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog shows; otherwise no
        // offset is written and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            } // if scrollView != null
        } // if showing track info
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    } // onSaveInstanceState()

    /**
     * Binds the audio service (once) and registers our receivers
     */
    @Override
    protected void onStart() {
        // Reads the player type, binds the service once, registers the three local receivers, then
        // refreshes the controls; before the bind completes the controls show the idle state, and
        // onServiceConnected refreshes them again.
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps071.audio.action.START", null, this,
                    AudioService.class);
            // The bind uses the START action with player type 0.
            intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } // if not bound
        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers broadcasts sent within this process; each receiver is
            // created and registered only when its field is null.
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            } // if audioServiceReceiver != null
        } // if audioServiceReceiver == null
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            } // if setRingtoneReceiver != null
        } // if setRingtoneReceiver == null
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.Audio237730.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio237730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio237730.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio237730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio237730.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            } // if playlistManagerReceiver != null
        } // if playlistManagerReceiver == null
        refreshPlaybackUi();
    } // onStart()

    /**
     * Saves the playlist, unbinds the service and unregisters receivers
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving; then the cache task is
        // cancelled, the service unbound with both bind flags reset so onStart binds again, and
        // the receivers unregistered.
        if (playlistExpandable && !Audio237730_PlaylistManager.isSaving(this)) {
            savePlaylist();
        } // if
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        } // if
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        } // if connected to audio service
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        } // if receiver != null
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        } // if setRingtoneReceiver != null
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        } // if playlistManagerReceiver != null
        // Cached views are dropped so the next refresh looks them up again; a null seekBar also
        // stops progressUpdater from rescheduling.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    } // onStop()

    /**
     * Applies toolbar color received
     *
     * @param toolbarBackground     Toolbar color to set
     * @param backgroundText        Color for text on it
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackground, int backgroundText) {
        // A background of -1 leaves the controls' background unchanged; the text color, -1
        // included, goes to applyToolbarColor, where -1 means use the toolbar theme.
        if (toolbarBackground != -1) {
            toolbarColor = toolbarBackground;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            } // if layout != null
        } // if color is known
        applyToolbarColor(backgroundText);
    } // onToolbarSwatchReady()

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    } // setContentView()

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService while the screen is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.ERROR".equals(action);
            } // if
        } // onReceive()
    } // SetRingtoneReceiver

    /**
     * Installs playlists produced by Audio237730_PlaylistManager and reacts to its failure
     * broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.E.L.I.lab.dev3939.andapps071.Audio237730.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            // updateService is decided against the old playlist before it is replaced: it stays
            // true only with a service whose playlist is absent or the same as this screen's, so a
            // service playing another list is not switched. When it is true audioService is
            // non-null, so the later calls need no null check.
            if (loaded) {
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    updateService = false;
                } // if
                // The stored modes are read before the new list replaces the field and are applied
                // to it, so the modes in a loaded file give way to the stored ones.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio237730_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    updateModeIcons();
                    // The loaded list is saved again, and the playback controls and paused blink
                    // are refreshed after the service update.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    } // if
                    refreshPlaybackUi();
                    if ((audioService != null) &&
                        isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlayerState.Paused))
                    {
                        startStatusBlink();
                    } // if
                } // if
                return;
            } // if playlist loaded
            // No saved playlist could be loaded, so it is expanded from the resources instead.
            if ("com.E.L.I.lab.dev3939.andapps071.Audio237730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            } // if playlist not loaded
            if ("com.E.L.I.lab.dev3939.andapps071.Audio237730.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, except that the list is not saved here, since the
                // expand request asked the manager to save, and the spinner stops.
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    updateService = false;
                } // if
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio237730_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    } // if
                } // if
                stopRefreshSpinner();
                return;
            } // if playlist expanded
            // Errors carry a status name: ERROR_EXPANDING stops the spinner, while loading and
            // saving errors and other states change nothing here; valueOf throws for a name the
            // enum lacks.
            if (!"com.E.L.I.lab.dev3939.andapps071.Audio237730.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.E.L.I.lab.dev3939.andapps071.Audio237730.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringValue = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.STATUS");
                if (stringValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        return;
                    default:
                        return;
                    } // switch
                } // if stringValue != null
            } // if error reported
        } // onReceive()
    } // PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache changes are not processed here
        } // onReceive()
    } // AudioCacheServiceReceiver

    /**
     * Processes messages received from the audio service when it is running
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this screen's playlist.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            } // if
            if ("com.E.L.I.lab.dev3939.andapps071.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button with time reset; Stopped
                // resets the bar and shows play, blanking the title unless it reads no_track;
                // Playing does a full refresh, which restarts the one-second updater; Paused shows
                // play and blinks the time.
                switch (AudioService.PlayerState.valueOf(state)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getCurrentTrackTitle());
                    } // if
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    } // if
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    } // if
                    break;
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startStatusBlink();
                    break;
                default:
                    break;
                } // switch

                // Tell adapter to show the new state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } // if adapter != null
                return;
            } // if state changed
            if ("com.E.L.I.lab.dev3939.andapps071.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 and is shown directly on the bar and
                    // as the current time.
                    int pos = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps071.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } // if
                return;
            } // if position changed
            if ("com.E.L.I.lab.dev3939.andapps071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; a text that arrives while the service
                // is stopped blanks the title unless it already reads no_track.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    } // if stopped
                } else {
                    text = getString(R.string.no_track);
                } // else no text
                setTrackTitleText(text);
                return;
            } // if now playing text changed
            if (!"com.E.L.I.lab.dev3939.andapps071.broadcast.TRACK_CHANGED".equals(action)
                    && "com.E.L.I.lab.dev3939.andapps071.broadcast.ERROR".equals(action)) {
                // Error broadcasts show their message in the title line.
                String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                } // if error value is known
            } // if error reported
        } // onReceive()
    } // AudioServiceReceiver

    /**
     * Brings cache states of the playlist items in line with the cache and the playing track
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * The activity whose playlist, player service and cache service fields the task reads.
         */
        Audio237730 activity;

        @Override
        protected final Object doInBackground(Object... args) {
            // With the player service, each item is checked while the task is not cancelled:
            // downloaded entries have their flag matched to whether the file exists with caching
            // on, queued ones download when auto-download is on, stale PLAYING or STREAMING states
            // become STOPPED, and the playing item gets STREAMING, PLAYING or PAUSED. Without it
            // only the flag matching runs.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() stands in as the current
                    // item for the isSameAs tests.
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int nbr = 0; (nbr < size) && !isCancelled(); nbr++) {
                        AudioItem item = activity.playlist.getItem(nbr);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playingThis = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flagged entry whose file is gone or whose caching is off loses
                                // its flag; an unflagged DOWNLOADED entry gains the flag if its
                                // file exists, else drops to NONE. Example: caching off and
                                // flagged gives setItemFlag false.
                                if (cacheItem.flagged) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    } // if file is gone
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    } // else
                                    changed = true;
                                } // else if downloaded
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    } // if
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                            (state == CacheItem.CacheState.STREAMING)) &&
                                           (!playingThisPlaylist || !playingThis))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                } // else not currently playing the track
                            } // if file is cached
                            // The playing item's state is set even if it is not downloaded; a
                            // service neither playing nor paused skips it with continue.
                            if (playingThisPlaylist && playingThis) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    } // else
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    } // if
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                } // else
                                service.setItemStatus(uri, newState);
                                changed = true;
                            } // if currently playing the track
                        } // if item != null
                    } // for
                } else {
                    int size = activity.playlist.size();
                    changed = false;
                    for (int nbr = 0; (nbr < size) && !isCancelled(); nbr++) {
                        AudioItem item = activity.playlist.getItem(nbr);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Same flag matching as above; entries that need no change
                                // continue without marking changed.
                                if (cacheItem.flagged) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        continue;
                                    } // if file still exists
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    } // if
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    } // else
                                } // else
                                changed = true;
                            } // if file is cached
                        } // if item != null
                    } // for
                } // else no audio service
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            } // else if playlist != null
            // The result reports whether any cache entry was changed.
            return new Boolean(changed);
        } // doInBackground()

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the list is redrawn only when the task was not cancelled
            // and something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } // if
            } // if
        } // onPostExecute()
    } // CacheSyncTask
} // Audio237730
