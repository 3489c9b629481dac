/*
 * Plays a resource-defined audio playlist in an activity that lists the tracks in a RecyclerView
 * above play, pause, previous, next, seek, shuffle and repeat controls, all driven through a bound
 * AudioService. The playlist is either built directly from resource arrays or, when it can be
 * expanded, loaded, expanded and saved by the Audio234057_PlaylistManager service. That service's
 * local broadcasts arrive in PlaylistManagerReceiver and replace the shared playlist field.
 * AudioServiceReceiver and a one-second progress runnable keep the seek bar, times, title and
 * buttons in step with the player while it plays this same playlist. Per-track context actions
 * pass through write-settings and storage permission checks before reaching SetRingtoneService, or
 * they share a track, drive the cache service, or open a track info dialog fed by background
 * lookup tasks. onStart binds and registers and onStop saves, unbinds and unregisters, so service
 * calls first check that audioService is not null.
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

public class Audio234057 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the managed showDialog dialogs: DIALOG_GETTING_TRACK_INFO is the progress dialog
     * whose onPrepareDialog starts a lookup, and DIALOG_TRACK_INFO is the result dialog that
     * showTrackInfo opens when that lookup finishes.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen started by requestWriteSettings;
     * onActivityResult recognises the return by this value and only then re-checks
     * canWriteSettings.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Request codes for the external storage permission
    private static final int WRITE_SETTINGS_RINGTONE = 1;
    /**
     * Each code serves twice: as the dest argument of saveWithPermission and requestWriteSettings,
     * and as the runtime permission request code. This lets onRequestPermissionsResult map it
     * straight back to TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. The codes must stay
     * distinct from each other and from codes the superclass handles, since unmatched codes go to
     * super.
     */
    private static final int WRITE_SETTINGS_NOTIFICATION = 2;
    private static final int WRITE_SETTINGS_ALARM = 3;

    /**
     * Accent color id from AppUtils.getAccentColor, filled once in onCreate while it is still -1;
     * it is later passed to AppUtils.getAppName when a share message has no track text.
     */
    int themeId = -1;

    /**
     * Created lazily by showToast and reused, so quickly toggling shuffle or repeat replaces the
     * visible message rather than stacking a queue of toasts.
     */
    private Toast toast = null;

    private static boolean enabled = true;

    /**
     * True when the track resource arrays need the playlist manager to build the playlist. It
     * decides whether onRestart reloads or re-expands and whether onStop saves, and it is carried
     * through the saved instance state.
     */
    private boolean playlistExpandable;

    /**
     * Contents of the track info dialog, written by showTrackInfo and read by onPrepareDialog; all
     * six strings and trackInfoScrollY are saved in onSaveInstanceState so a recreated activity
     * can refill the dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Last text given to setTrackTitle. Code compares it with the no_track string to decide
     * whether a later update may overwrite the title, and onCreate restores it into the title
     * view.
     */
    private String statusText;

    /**
     * Root view of the info dialog, inflated once in onCreateDialog and kept so onPrepareDialog
     * can fill its fields and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Set by showTrackInfo and cleared by the dialog's OK button or by cancel; onPrepareDialog
     * fills the dialog only while this is true.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info lookup is waiting or running. The context menu sets it before showing the
     * progress dialog, onPrepareDialog reads it to pick a task, and completion, cancel or
     * onDestroy clear it. It is saved as a parcelable so recreation restarts the same lookup.
     */
    AudioItem pendingItem;
    /**
     * Uri compared by isNewHtml; a live item whose uri equals it skips the network metadata
     * request and shows only basic info. It is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * The lookup in flight, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it; showTrackInfo and closeMetadataRetriever set it back to null.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The playlist shown in the list. A manager broadcast can replace it, and so can the service's
     * own playlist object in onServiceConnected, after which both hold one instance.
     */
    private Playlist playlist;
    private AudioCacheListener pendingTrack;

    /**
     * Static and shared by every instance; isParentReachable asks it whether the parent activity
     * can be reached, passing the "material" key.
     */
    private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();
    /**
     * Display rotation read at the end of onCreate; it stays -1 if the window manager reports no
     * default display.
     */
    private int rotation = -1;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Fetched first in onCreate because onStart and onStop register and unregister all three
     * receivers through it; these receivers only hear broadcasts sent inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task. onStop cancels it and drops the reference, and a
     * cancelled AsyncTask runs onCancelled instead of onPostExecute, so no adapter refresh
     * follows.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set when the framework retains a non-configuration instance during a configuration change,
     * and cleared again on the next onPause.
     */
    private boolean configChanging;

    /**
     * The refresh entry of the options menu, or null when the menu has none or is not built yet;
     * startRefreshAnimation and stopRefreshAnimation check it before expanding or collapsing its
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu existed. onCreateOptionsMenu
     * starts the animation when it is set, and it is saved so that a rotation during expansion
     * keeps the spinner.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; it is set only when the playlist is
     * expandable, otherwise onCreateOptionsMenu removes the item.
     */
    private boolean needRefresh;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
     * refreshList or onServiceConnected runs with both a playlist and a service plays it once and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from the notification. It asks for track 0 to
     * play once, and it is cleared after the first attempt whether or not playback started.
     */
    private boolean autoPlayOnStart;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted by
     * showTrackInfo and onPrepareDialog run there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    // Blinker variables
    private boolean titleBlinkOn = false;
    /**
     * Each run flips the current-time label between visible and invisible, with titleBlinkOn
     * holding the state for the next run. The paused state starts it, and stopBlinking stops it
     * and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(
                    titleBlinkOn ? View.VISIBLE : View.INVISIBLE
                );
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Pending request variables for permissions and write settings
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode holds a WRITE_SETTINGS_* code and pendingRingtoneType holds the chosen
     * track's playlist index, not a RingtoneManager type. Both carry the choice across the
     * permission dialog or the write-settings screen, and both return to -1 when nothing waits.
     */
    private int pendingRingtoneType = -1;

    // Playlist option button variables
    private boolean ringtoneEnabled = false;
    /**
     * Gate the context menu entries; only sharing starts enabled. The ringtone entry also needs a
     * cellular radio, and shareMenuShown separately decides whether the toolbar shows a share
     * action.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;

    // Player variables
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceStarted is set before bindService, so a second onStart or a playTrack call does not
     * bind again before onServiceConnected sets serviceBound; onStop clears both so the next
     * onStart binds afresh.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Bound through cacheServiceConnection. While it is null, the cache actions in the context
     * menu start AudioCacheService with intents instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private int toolbarColor;
    /**
     * highlightColor tints active controls and texts, and normalColor tints the inactive shuffle
     * and repeat indicators; applyTheme recomputes both and the indicator methods read them.
     */
    private int highlightColor = 0xDFFFFFFF;
    private int normalColor = 0xDFFFFFFF;

    /**
     * Recomputes the two control colors and repaints the player controls. A swatch of -1 means
     * none, so the highlight comes from the toolbar theme's text color if the theme attribute
     * exists, and otherwise keeps its previous value. Because -1 is also opaque white as an int,
     * white can never be applied as a swatch. normalColor starts equal to the highlight and is
     * replaced by the theme's inactive variant of it when the toolbar theme exists; without that
     * attribute both colors end up the same.
     */
    private void applyTheme(int swatchColor)
    {
        if(swatchColor == -1)
        {
            // Default highlight color comes from the toolbar theme
            int level_attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(level_attr != 0)
            {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, level_attr));
                highlightColor = swatchColor;
            }
        }
        else
        {
            highlightColor = swatchColor;
        }

        // Normal color is derived from the highlight color
        normalColor = highlightColor;
        // Looked up again because the explicit-swatch branch above never fetched it.
        int level_attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(level_attr != 0)
            normalColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, level_attr), highlightColor);

        // Apply the above colors
        ImageView play = findViewById(R.id.play);
        if(play != null)
            play.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = findViewById(R.id.pause);
        if(pause != null)
            pause.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        TextView player_title = findViewById(R.id.track_title);
        if(player_title != null)
            player_title.setTextColor(highlightColor);
        TextView player_current_time = findViewById(R.id.time_current);
        if(player_current_time != null)
            player_current_time.setTextColor(highlightColor);
        ImageView prev = findViewById(R.id.prev);
        if(prev != null)
            prev.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        ImageView next = findViewById(R.id.next);
        if(next != null)
            next.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        ImageView indicator_shuffle = findViewById(R.id.indicator_shuffle);
        if(indicator_shuffle != null)
            indicator_shuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        ImageView indicator_repeat = findViewById(R.id.indicator_repeat);
        if(indicator_repeat != null)
            indicator_repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        TextView player_total_time = findViewById(R.id.time_total);
        if(player_total_time != null)
            player_total_time.setTextColor(highlightColor);
    }

    /**
     * Lower-cases a fixed word and appends a suffix, so every call yields "audio_event".
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to read the saved playlist file. The result comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local broadcast, and the second makes
     * PlaylistManagerReceiver call expandPlaylist. maxAgeMillis travels as the MAX_AGE_MILLISECS
     * extra; callers pass either 0 or one day, which is 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent serviceIntent = new Intent(
            "com.E.L.I.lab.dev3939.andapps071.Audio234057.PlaylistManager.action.LOAD", null,
            this, Audio234057_PlaylistManager.class
        );
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME", "Audio234057_playlist.json");
        serviceIntent.putExtra(
            "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis
        );
        startService(serviceIntent);
    }

    /**
     * Hands the current playlist to the manager through its static setter, since the intent
     * carries only the file name, then starts a save. The manager answers with PLAYLIST_SAVED,
     * which the receiver ignores.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent(
            "com.E.L.I.lab.dev3939.andapps071.Audio234057.PlaylistManager.action.SAVE", null,
            this, Audio234057_PlaylistManager.class
        );
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME", "Audio234057_playlist.json");
        Audio234057_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Rebuilds the playlist from resources through the manager. A bare playlist carrying the
     * stored shuffle and repeat modes is placed in the manager first; then the four resource array
     * ids, the file name and SAVE_AFTER_EXPANDING tell it what to expand and where to save. The
     * refresh spinner starts here and stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent(
            "com.E.L.I.lab.dev3939.andapps071.Audio234057.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio234057_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio234057/playlist_651737_57219_234057";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio234057_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILES_RES_ID", R.array.Audio234057_track_files);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio234057_track_titles);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio234057_track_descriptions);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio234057_track_types);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME", "Audio234057_playlist.json");
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Builds the screen, restores dialog and refresh state, then starts or skips playlist loading.
     * Nothing here touches the player service, because binding waits for onStart. Auto-play is
     * therefore only recorded in autoPlayTrack and autoPlayOnStart, for refreshList or
     * onServiceConnected to act on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Create our action bar (toolbar)
        setToolbarTitle(R.string.Audio234057_activity_title);

        // Inflate the music_controls stub
        ViewStub play_controls_stub = findViewById(R.id.music_controls);
        // The controls live in a stub; when it cannot be inflated it is hidden, and the null
        // checks below then find no buttons.
        if(play_controls_stub != null)
        {
            play_controls_stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking an
            // id from the stub.
            play_controls_stub.setInflatedId(View.NO_ID);
            View inflated = play_controls_stub.inflate();
            if(inflated == null)
                play_controls_stub.setVisibility(View.GONE);
        }

        // Set listeners for the player control buttons
        if(playButton == null)
            playButton = findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = findViewById(R.id.prev);
        if(prev != null)
            prev.setOnClickListener(this);

        ImageButton next = findViewById(R.id.next);
        if(next != null)
            next.setOnClickListener(this);

        ImageButton indicator_shuffle = findViewById(R.id.indicator_shuffle);
        if(indicator_shuffle != null)
            indicator_shuffle.setOnClickListener(this);

        ImageButton indicator_repeat = findViewById(R.id.indicator_repeat);
        if(indicator_repeat != null)
            indicator_repeat.setOnClickListener(this);

        // Create the RecyclerView
        playlistView = findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if(themeId == -1)
            themeId = AppUtils.getAccentColor(this);

        boolean gettingTrackInfo;
        // Keys read here must match those written in onSaveInstanceState. A restored pendingItem
        // means a lookup was interrupted, so gettingTrackInfo is forced true and the playlist load
        // below asks for a maximum age of 0.
        if(savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title immediately so the control bar does not go blank until the
            // service reports again.
            if(statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if(intent != null)
        {
            // Both extras have defaults: -1 means no track was requested and false means a normal
            // launch.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the launcher gives true, while a recreation after rotation,
        // or a launch with fromNotification set to true, gives false.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // While the manager is already loading or expanding, its broadcast will deliver the
        // result, so no second request is sent. Only a fresh create computes expandability here,
        // because a recreation got it from the bundle.
        if(Audio234057_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Don't reload playlist
            if(savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio234057_track_types, R.array.Audio234057_track_files
                );
            }
            if(Audio234057_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio234057_track_types, R.array.Audio234057_track_files
            );
            if(playlistExpandable)
            {
                needRefresh = true;
                // An info dialog that was open or still being fetched asks for age 0; everything
                // else accepts a saved playlist up to one day old.
                loadPlaylist(
                    (showingTrackInfo || gettingTrackInfo) ? 0 : (24 * 60 * 60 * 1000)
                );
            }
            else
            {
                // Non-expandable tracks need no service: the playlist is built synchronously from
                // the four resource arrays with the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio234057/playlist_651737_57219_234057";
                Playlist.PlaylistExpander withResources = expander.withResources(
                    this,
                    R.array.Audio234057_track_files,
                    R.array.Audio234057_track_titles,
                    R.array.Audio234057_track_descriptions,
                    R.array.Audio234057_track_types
                );
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.playlistId = getClass().getName();
                playlist = withResources.build();
                refreshList();
            }
        }

        // Ensure the hardware volume buttons control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; onDelayedAdLoad repeats this call.
        AdHelper.showBanner(
            this, (LinearLayout)findViewById(R.id.contentAdLayout)
        );

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null)
            rotation = display.getRotation();

        // Paints default colors now; onToolbarSwatchReady calls applyTheme again once a swatch is
        // known.
        applyTheme(-1);
    }

    /**
     * Retries the banner when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.showBanner(
            this, (LinearLayout)findViewById(R.id.contentAdLayout)
        );
    }

    /**
     * Binds the player, registers the three local receivers and paints the controls. Each step is
     * guarded so that repeating onStart without an onStop does nothing twice, and onStop undoes
     * every step so the next onStart redoes them.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        //
        // Get player type from preferences
        //--------------------------------------------------------------------------------------------------------------

        playerType = PodcastPreferences.getPlayerType(this);

        //
        // Bind player service if necessary
        //--------------------------------------------------------------------------------------------------------------

        if(!serviceBound && !serviceStarted)
        {
            // Set before binding so that playTrack, which also binds when serviceBound is false,
            // does not bind a second time while this connection is pending.
            serviceStarted = true;

            Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed, and the connection callback then
            // fills audioService.
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        //
        // Register audio player receiver if necessary
        //--------------------------------------------------------------------------------------------------------------

        if(audioServiceReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        //
        // Register ringtone set receiver if necessary
        //--------------------------------------------------------------------------------------------------------------

        if(setRingtoneReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        //
        // Register playlist manager broadcasts if necessary
        //--------------------------------------------------------------------------------------------------------------

        if(playlistManagerReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.Audio234057.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio234057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio234057.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio234057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio234057.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // On a first start this runs before the service connects, so it shows the idle state;
        // onServiceConnected calls it again.
        updatePlayerUi();
    }

    /**
     * Only expandable playlists need work when the activity comes back. An EXPANDED status means
     * the manager expanded earlier, so it expands again; a SAVED status reloads the file with a
     * one-day maximum age. Other statuses leave the current playlist alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio234057_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Receives colors from the toolbar swatch. titleColor becomes the control bar background
     * unless it is -1, and detailsColor becomes the highlight, where -1 falls back to the toolbar
     * theme inside applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int detailsColor)
    {
        if(titleColor != -1)
        {
            toolbarColor = titleColor;

            // The view found under music_controls must be a LinearLayout, or this cast throws.
            LinearLayout play_controls = (LinearLayout)findViewById(R.id.music_controls);
            if(play_controls != null)
                play_controls.setBackgroundColor(toolbarColor);
        }

        applyTheme(detailsColor);
    }

    /**
     * Saves the scroll position and player state whenever the activity leaves the foreground, and
     * clears configChanging.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlayerState();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. pendingItem is written only when present, so its
     * absence restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the item whose track info is being fetched
        if(pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        // Save last bad HTML
        outState.putString("LastBad7Html", lastBadHtml);

        // Save info about track info dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // absent and onCreate reads the default 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels cache work, unbinds, unregisters the
     * receivers, and forgets views that must be looked up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable)
        {
            // Skipped while the manager is saving or expanding, since the expand request already
            // asks it to save afterwards.
            if(!Audio234057_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Resetting serviceStarted together with serviceBound lets the next onStart bind again;
        // audioService itself keeps its reference until onDestroy.
        if(serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulled so that setTrackTitle and updatePlayerUi look these views up again after a
        // restart.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running info lookup and drops the item and service references before the base
     * class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Delegates to the static checker.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio234057_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Called by the base class to install the layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Inflates the list menu, then keeps or removes share and refresh. The refresh item stays only
     * when needRefresh is set, and a refresh requested before the menu existed (progressWhenReady)
     * starts its animation now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, share is forced into the toolbar with its own icon.
        if(shareMenuShown)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if(needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class overload that also takes the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes, so the radio state follows changes made from the indicator buttons. Example: a
     * stored REPEAT_MODE of ALL_TRACKS checks repeat_mode_all, and any value other than ONE_TRACK
     * or ALL_TRACKS leaves repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null)
            {
                MenuItem selected = submenu.findItem(
                    (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if(selected != null)
                    selected.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null)
            {
                int id = R.id.repeat_mode_off;
                switch(getRepeatMode())
                {
                    case ONE_TRACK:  id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all;    break;
                    default: break;
                }

                MenuItem selected = submenu.findItem(id);
                if(selected != null)
                    selected.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the list menu. Cases that leave retVal true consume the event. The shuffle items,
     * the repeat items without a playlist, and unknown ids set it false, so the base class also
     * gets the item and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal = true;
        switch(item.getItemId())
        {
            // Stop is sent as the service's own stop action through a startService intent.
            case R.id.stop:
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Saves the scroll position first, since expanding replaces the playlist and
            // refreshList then restores the saved index.
            case R.id.refresh:
            {
                savePlayerState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio234057");
                break;
            }

            // The mode is applied and stored, then retVal false lets the base class see the item
            // as well.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retVal = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retVal = false;
                break;
            }

            // Without a playlist nothing changes and the base class handles the item.
            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    retVal = false;
                break;
            }

            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    retVal = false;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    retVal = false;
                break;
            }

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Builds plain share text. With a service track, its title gives "listening to
            // <title>" unless it is empty or the no_track string, and the item's uri is appended
            // when showsUri is true. Without a service track, the current playlist item is
            // described instead. If nothing was found, the app name is used, so the shared text is
            // never empty.
            case R.id.share:
            {
                String sharePrefix = "";
                if(audioService == null || !audioService.hasTrack())
                {
                    if(playlist != null && playlist.getCurrentIndex() != -1)
                        sharePrefix = describeItem(playlist.getCurrentItem());
                }
                else
                {
                    String trackName = audioService.getCurrentTrackTitle();
                    if(trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                        sharePrefix = (getString(R.string.listening_to, trackName));

                    AudioItem item2 = audioService.getCurrentItem();
                    if(item2 != null && item2.showsUri())
                    {
                        if(sharePrefix.length() > 0)
                            sharePrefix += " ";
                        sharePrefix += item2.uri;
                    }
                }
                if(sharePrefix.length() == 0)
                    sharePrefix = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharePrefix);
                startActivity(shareIntent);
                break;
            }

            default:
            {
                retVal = false;
                break;
            }
        }

        if(!retVal)
        {
            if(super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * dest is a WRITE_SETTINGS_* code and item a playlist index. Both are stored first, because
     * the rationale dialog and the permission request finish asynchronously and
     * onRequestPermissionsResult reads them back. With storage permission already granted, the
     * matching ringtone type is sent at once and the pending values are cleared.
     */
    private void saveWithPermission(int dest, int item)
    {
        pendingRequestCode = dest;
        pendingRingtoneType = item;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale is due, the user confirms first. OK requests the
            // permission with the stored code, while the negative button or a dismissal clears the
            // pending values.
            if(ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            )
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch(which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(
                                        Audio234057.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode
                                    );
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );
            }
            else
            {
                // dest doubles as the request code, so the result arrives under the same
                // WRITE_SETTINGS_* value.
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    dest
                );
            }
        }
        else
        {
            switch(dest)
            {
                case WRITE_SETTINGS_RINGTONE:      sendToRingtoneService(item, RingtoneManager.TYPE_RINGTONE);     break;
                case WRITE_SETTINGS_NOTIFICATION:  sendToRingtoneService(item, RingtoneManager.TYPE_NOTIFICATION); break;
                case WRITE_SETTINGS_ALARM:         sendToRingtoneService(item, RingtoneManager.TYPE_ALARM);        break;
                default: break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Maps the request code back to a ringtone type and, when the first result is a grant, sends
     * the stored track index to the ringtone service; a denial does nothing. The pending values
     * are cleared afterwards for every code, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            case WRITE_SETTINGS_RINGTONE:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    sendToRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case WRITE_SETTINGS_NOTIFICATION:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    sendToRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case WRITE_SETTINGS_ALARM:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    sendToRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Handles the return from the write-settings screen. If writing is now allowed, the stored
     * choice goes through saveWithPermission, which still checks the storage permission; otherwise
     * the choice is dropped. Other request codes only reach the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_WRITE_SETTINGS)
        {
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingRingtoneType != -1)
                    saveWithPermission(pendingRequestCode, pendingRingtoneType);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reconciles the cache service's per-track records with the playlist on a background thread
     * and reports whether any record changed. The activity field must be set before execute, since
     * doInBackground reads the activity's playlist and services directly. Nothing runs when either
     * the playlist or the cache service is missing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio234057 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed = false;

            if(activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean cacheVerify = CachePreferences.isAutoDownloadEnabled();

                // With a player, this first loop also corrects playing states; without one, the
                // loop further down only fixes pinning.
                if(activity.audioService != null)
                {
                    // The service's current item is compared only when the service plays this
                    // playlist; otherwise the comparison uses AudioItem.empty().
                    boolean servicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = servicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    for(int i = 0; i < n; i++)
                    {
                        // Checked on each iteration so that cancel(true) from onStop ends the loop
                        // early.
                        if(isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if(activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flagged (pinned) record is unpinned when caching is off or its
                                // file is gone from the cache. An unflagged DOWNLOADED record is
                                // pinned if its file exists in the cache and reset to NONE
                                // otherwise. Example: with caching enabled and the file present
                                // the flag is set; with caching disabled the state becomes NONE.
                                if(cacheItem.flagged)
                                {
                                    if(!cacheEnabled || !activity.isInCache(cacheItem.filePath)) {
                                        // Unpin if the path does not belong to cache
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Pin if the file is in cache
                                    if (cacheEnabled && activity.isInCache(cacheItem.filePath))
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a record left QUEUED is queued again, but
                                // only for cacheable, non-live items.
                                if(cacheVerify && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Queue the download again
                                    if(item.isCacheable() && !item.source.isLiveStream())
                                        activity.audioCacheService.download(item.uri);
                                }
                                else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // Items other than the current track are marked as stopped
                                    if(!servicePlaylist || !currentTrack)
                                    {
                                        // Any record marked PLAYING or STREAMING that is not the
                                        // service's current track of this playlist is set to
                                        // STOPPED, so only the current track can keep a playing
                                        // state.
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record then takes the service's live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. Any other
                            // player state leaves the record untouched through continue.
                            if(servicePlaylist && currentTrack)
                            {
                                CacheItem.CacheState status;
                                if(activity.audioService.isPlaying())
                                {
                                    status = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }

                                activity.audioCacheService.setItemStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player this pass only pins or unpins downloaded records; continue
                    // skips records that need no change, so they do not set changed.
                    int n = activity.playlist.size();
                    for(int i = 0; i < n; i++)
                    {
                        if(isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            if(activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.flagged)
                                {
                                    if(!cacheEnabled || !activity.isInCache(cacheItem.filePath)) {
                                        // Unpin if the path does not belong to cache
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    } else
                                        continue;
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Pin if the file is in cache
                                    if(cacheEnabled && activity.isInCache(cacheItem.filePath))
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed result that onPostExecute casts back.
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread and refreshes every row only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object arg0)
        {
            Boolean changed = (Boolean)arg0;
            if(!isCancelled())
            {
                if(changed && activity.playlistView != null)
                {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and the file at the
     * service's item path for it exists.
     */
    private boolean isInCache(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * The private preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * activity's own preferences, which hold the scroll index and the player state.
     */
    private SharedPreferences getPreferences3()
    {
        return this.getSharedPreferences(
            "com.E.L.I.lab.dev3939.andapps071.AudioActivity", Context.MODE_PRIVATE
        );
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing was stored. The playlist,
     * service and OFF fallbacks apply only when no preferences object is returned, and an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPreferences3();
        if(preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }
        if(repeatMode == null)
        {
            if(playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPreferences3();
        if(preferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        }
        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the list's scroll index and, when a playlist exists, its player state name and
     * current index in the activity's own preferences; refreshList reads listIndex back.
     */
    private void savePlayerState()
    {
        if(layoutManager != null)
        {
            // NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Formats an item as "title (artist, album, year)" with only the parts that are present,
     * separated by commas. It then appends the uri when showsUri allows and wraps everything in
     * the listening_to string. Examples: title Intro, artist Band and year 2001 give "Intro (Band,
     * 2001)"; title Intro with only album Live gives "Intro (Live)".
     */
    private String describeItem(AudioItem item)
    {
        String s1 = "";
        if(item != null)
        {
            String name = item.title;
            if(name != null && name.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                s1 = name;
                if(hasArtist || hasAlbum || hasYear)
                {
                    s1 = s1 + " (";
                    if(hasArtist)
                    {
                        s1 = s1 + artist;
                        if(hasAlbum)
                        {
                            s1 = s1 + ", " + album;
                            if(hasYear)
                                s1 += ", " + year;
                        }
                        else if(hasYear)
                        {
                            s1 += ", " + year;
                        }
                    }
                    else if(hasAlbum)
                    {
                        s1 = s1 + album;
                        if(hasYear)
                            s1 += ", " + year;
                    }
                    else if(hasYear)
                    {
                        s1 += year;
                    }
                    s1 += ")";
                }

                if(item.showsUri())
                {
                    if(s1.length() > 0)
                        s1 += " ";

                    s1 += item.uri;
                }
            }
            else
            {
                // With no title the uri is used as it is, or nothing if the uri is empty too.
                String src = item.uri;
                if(src != null && src.length() > 0)
                    s1 = item.uri;
            }
        }
        return getString(R.string.listening_to, s1);
    }

    /**
     * True only when the service exists, a playlist is shown, and the service holds the same
     * playlist. Receivers and controls use it to ignore playback of other playlists.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Re-reads the seek bar and repaints the controls from the service. When the service plays
     * this playlist with a track, the seek range, position, times and title come from it, and a
     * one-second progress refresh is scheduled while playing. Otherwise everything shows the idle
     * state: a disabled seek bar, 0:00 times, the no_track title and the play button.
     */
    private void updatePlayerUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is written only when no title view is cached yet, or the
                    // current text is missing or no_track, so a status or error message is not
                    // overwritten on every refresh.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getCurrentTrackTitle());

                    int position = audioService.getPosition();
                    // A position of -1 means none is known and is shown as 0:00.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    // Starts the progressUpdater chain, which keeps rescheduling itself while the
                    // service plays.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service still plays this playlist;
                // programmatic setProgress calls from the updater pass fromUser false and are
                // ignored.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                        {
                            if(fromUser && audioService != null)
                            {
                                if(isPlayingThisPlaylist())
                                    audioService.seekTo(position);
                                setCurrentTime(TimeFormatter.format(position));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    }
                );

                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Redraws every row for the idle state.
                RecyclerView.Adapter rvAdapter = playlistView.getAdapter();
                if(rvAdapter != null)
                    rvAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll index, then performs pending
     * auto-play once both a playlist and a service exist. autoPlayTrack wins over autoPlayOnStart,
     * and either plays only when the service is stopped, or paused on another playlist. Example:
     * autoPlayTrack 3 with the service paused on another list plays track 3; with the service
     * already playing nothing starts, yet the request is still consumed.
     */
    private void refreshList()
    {
        if(playlistView == null)
            return;

        // The adapter is created once, with this activity as click and context menu listener, and
        // later playlists are swapped into it.
        if(playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio234057)
            );
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the old scroll position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if(preferences != null)
        {
            // Reads the index saved by savePlayerState, or 0 if none was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Java precedence makes this isStopped() || (isPaused() &&
                // !playingThisPlaylist).
                if(audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if(autoPlayOnStart)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                    playTrack(0);
            }
            else
            {
                // Nothing is pending here, so the flags stay as they are.
                return;
            }

            // Cleared after either branch so auto-play is tried only once; without a service or
            // playlist the flags stay set for onServiceConnected.
            autoPlayOnStart = false;
        }
    }

    /**
     * A row tap plays that track; negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if(position < 0)
            return;

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio234057");
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service, and sends a play intent with
     * the track index. Nothing is sent when the adapter has no item at that position or the
     * service is not connected yet. titleView is dropped so the next title update looks the view
     * up again.
     */
    private void playTrack(int position)
    {
        if(playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if(audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", position);
            startService(startIntent);
            titleView = null;

            // If the connection was lost, binding with the same intent reconnects; otherwise the
            // controls refresh at once.
            if(!serviceBound)
            {
                serviceStarted = true;
                bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    /**
     * Each entry uses the row position as its item id and a group id that selects the action, and
     * onContextItemSelected decodes both. Track info (group 6) is offered only when the item
     * exists. Ringtone, notification, alarm and share use groups Menu.FIRST to Menu.FIRST + 3 and
     * follow their enable flags, and the ringtone entry also requires a cellular radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneEnabled && hasCellularRadio())
            {
                menu.add(
                    Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone
                );
            }

            if(notificationEnabled)
            {
                menu.add(
                    Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound
                );
            }

            if(alarmEnabled)
            {
                menu.add(
                    Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound
                );
            }

            if(shareEnabled)
            {
                menu.add(
                    Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share
                );
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for error toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int stringId = 0;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                stringId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(stringId);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Every context menu item uses the playlist position as its item id (see
        // onCreateContextMenu), and the group id selects the action. So despite its name, this value
        // is a track index.
        int ringtoneType = item.getItemId();
        // An id of -1 is treated as no track and left to the base class.
        if(ringtoneType != -1)
        {
            Intent intent = null;
            // Groups Menu.FIRST to Menu.FIRST + 2 follow one pattern. If the action is enabled and
            // settings can be written, they go straight to the storage permission step; otherwise
            // they first ask for the write-settings permission. A disabled action still consumes
            // the selection, because its break leads to the final return true.
            switch(item.getGroupId())
            {
                case Menu.FIRST:
                {
                    if(ringtoneEnabled)
                    {
                        if(canWriteSettings())
                            saveWithPermission(
                                WRITE_SETTINGS_RINGTONE, ringtoneType
                            );
                        else
                            requestWriteSettings(WRITE_SETTINGS_RINGTONE, ringtoneType);
                        return true;
                    }
                    break;
                }

                case Menu.FIRST + 1:
                {
                    if(notificationEnabled)
                    {
                        if(canWriteSettings())
                            saveWithPermission(
                                WRITE_SETTINGS_NOTIFICATION, ringtoneType
                            );
                        else
                            requestWriteSettings(WRITE_SETTINGS_NOTIFICATION, ringtoneType);
                        return true;
                    }
                    break;
                }

                case Menu.FIRST + 2:
                {
                    if(alarmEnabled)
                    {
                        if(canWriteSettings())
                            saveWithPermission(
                                WRITE_SETTINGS_ALARM, ringtoneType
                            );
                        else
                            requestWriteSettings(WRITE_SETTINGS_ALARM, ringtoneType);
                        return true;
                    }
                    break;
                }

                // Shares the chosen track's description as plain text; a missing item or playlist
                // gives an error toast and no share.
                case Menu.FIRST + 3:
                {
                    if(shareEnabled)
                    {
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(ringtoneType);
                            String shareMsg = null;
                            if(audioItem != null)
                            {
                                shareMsg = describeItem(audioItem);
                                if(shareMsg.length() == 0)
                                    shareMsg = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }

                // Group 11 downloads a cacheable, non-live track and plays it when the download
                // finishes. The play intent is wrapped in a PendingIntent with a fresh IdGenerator
                // request code, because PendingIntents that differ only in extras would otherwise
                // be treated as one. With the cache service bound it downloads directly; otherwise
                // the request goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY.
                case 11:
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(ringtoneType);
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                        {
                            int requestCode = IdGenerator.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                "com.E.L.I.lab.dev3939.andapps071.audio.action.PLAY", null, this, AudioService.class
                            );
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", ringtoneType);
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
                            if(playlist != null)
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra(
                                "com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio234057_PlaylistManager.getActionPrefix()
                            );
                            if(title != null && !title.isEmpty())
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TITLE", title);
                            // The pending load intent names the same playlist file that
                            // loadPlaylist reads.
                            Intent loadIntent = Audio234057_PlaylistManager.createLoadIntent(this, "Audio234057_playlist.json");
                            playIntent.putExtra(
                                "com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
                            );
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(service != null)
                            {
                                if(audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, service);
                                }
                                else
                                {
                                    intent = new Intent(
                                        "com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class
                                    );
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY", true);
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY_INTENT", service);
                                    startService(intent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio234057");
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the track the same way a row tap does.
                case 14:
                case 15:
                {
                    playTrack(ringtoneType);

                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio234057");

                    return true;
                }

                // Group 12 downloads a cacheable, non-live track without auto-play, through the
                // bound cache service or a DOWNLOAD intent.
                case 12:
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(ringtoneType);
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent(
                                    "com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class
                                );
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                }

                // Group 13 cancels a download and needs the bound cache service; without it the
                // selection is still consumed.
                case 13:
                {
                    if(playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(ringtoneType);
                        if(audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }

                // Groups 16 and 17 pause or stop, but only when the service plays this playlist
                // and the index is playable; otherwise nothing is sent.
                case 16:
                {
                    if(audioService != null && playlist != null)
                    {
                        boolean commandAllowed = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isIndexPlayable(ringtoneType);
                        if(commandAllowed)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }

                case 17:
                {
                    if(audioService != null && playlist != null)
                    {
                        boolean commandAllowed = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isIndexPlayable(ringtoneType);
                        if(commandAllowed)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }

                // Group 18 rewinds. For a playable track of this playlist, the player seeks to 0
                // and the stored cache progress is reset. For other tracks only the cache progress
                // is reset, which needs the cache service. The rows are then redrawn.
                case 18:
                {
                    if(audioService != null && playlist != null)
                    {
                        boolean commandAllowed;
                        commandAllowed = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isIndexPlayable(ringtoneType);
                        if(commandAllowed)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(ringtoneType), 0);
                            commandAllowed = true;
                        }
                        else
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(ringtoneType), 0);
                                commandAllowed = true;
                            }
                        }
                        if(commandAllowed)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Group 19 removes the item from the cache, directly or through a DELETE intent.
                case 19:
                {
                    if(playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(ringtoneType);
                        if(item2 != null)
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.deleteItem(item2.uri);
                                return true;
                            }
                            else
                            {
                                intent = new Intent(
                                    "com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class
                                );
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", item2.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Group 6 records the item and shows the progress dialog; onPrepareDialog starts
                // the actual lookup from pendingItem.
                case 6:
                {
                    if(playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(ringtoneType);
                        if(item2 != null)
                        {
                            boolean isLive = item2.source.isLiveStream();
                            pendingItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Expands the refresh item's action view as a spinner. Before the menu exists, the request is
     * remembered in progressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and drops any deferred request.
     */
    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream, and a ringtone is not being set on a device without a
     * cellular radio. Each failure shows its own toast and stops. Only then does
     * SetRingtoneService receive the item, the playlist folder and the RingtoneManager type.
     */
    private void sendToRingtoneService(int audioItemIndex, int ringtoneType)
    {
        // Make sure the external storage is mounted
        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG
            ).show();
            return;
        }

        // Get the audio item
        AudioItem item = null;
        if(playlist != null)
        {
            if(playlist.isValidIndex(audioItemIndex))
                item = playlist.getItem(audioItemIndex);
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if(item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if(item.source.isLiveStream())
        {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG
            ).show();
            return;
        }
        if(!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(
                this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG
            ).show();
            return;
        }

        // Start the ringtone service
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Treats the device as having a radio unless the telephony service exists and reports
     * PHONE_TYPE_NONE, so a missing service counts as having one.
     */
    private boolean hasCellularRadio()
    {
        boolean hasCellularRadio = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            hasCellularRadio = false;
        return hasCellularRadio;
    }

    /**
     * Updates the controls from player broadcasts, and ignores every broadcast while the service
     * plays another playlist or is not connected.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist())
                return;

            if("com.E.L.I.lab.dev3939.andapps071.broadcast.STATE_CHANGED".equals(action))
            {
                // Get extra data included in the Intent
                String stateStr = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.STATE");
                int playerTypeInt = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState value, since valueOf rejects anything
                // else.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch(state)
                {
                    // Preparing shows the new title, switches to the pause button and resets the
                    // position. Stopped resets the position and blanks a real title. Playing
                    // refreshes the whole control bar, and Paused shows play and starts the
                    // blinking time.
                    case Preparing:
                    {
                        if(audioService != null)
                            setTrackTitle(audioService.getCurrentTrackTitle());
                        updatePlayButtons(true);
                        stopBlinking();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        resetPosition();
                        updatePlayButtons(false);
                        stopBlinking();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    case Playing:
                    {
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn on every state change so the list shows the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.E.L.I.lab.dev3939.andapps071.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps071.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.E.L.I.lab.dev3939.andapps071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes no_track. While the player is stopped and a real title is
                // shown, new text is replaced by an empty string so the stopped bar stays blank.
                String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.NOW_PLAYING_TEXT");
                if(text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";

                setTrackTitle(text);
            }
            else if("com.E.L.I.lab.dev3939.andapps071.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.E.L.I.lab.dev3939.andapps071.broadcast.ERROR".equals(action))
            {
                // Errors replace the title text; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded playlist is adopted and saved, a missing one
     * triggers expansion, and an expanded one is adopted and stops the spinner. An expansion error
     * also stops the spinner, while save results and other errors change nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.E.L.I.lab.dev3939.andapps071.Audio234057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                updatePlaylist(true);
            }
            else if("com.E.L.I.lab.dev3939.andapps071.Audio234057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if("com.E.L.I.lab.dev3939.andapps071.Audio234057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                updatePlaylist(false);
                stopRefreshAnimation();
            }
            else if("com.E.L.I.lab.dev3939.andapps071.Audio234057.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.E.L.I.lab.dev3939.andapps071.Audio234057.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must be a PlaylistStatus name when present.
                String statusName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }

        // A freshly loaded playlist is also saved and refreshes the player controls
        private void updatePlaylist(boolean loaded)
        {
            // Computed before the playlist field changes; it is true when the service has no
            // playlist or holds the same playlist as the one shown so far.
            boolean playingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
            // The stored modes override those in the manager's playlist, so the user's last choice
            // survives a reload.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // The manager shares its result through a static field; a null value leaves the screen
            // unchanged.
            Playlist audioPlaylist = Audio234057_PlaylistManager.getCurrentPlaylist();
            if(audioPlaylist != null)
            {
                playlist = audioPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                // Lets the service's playlist hand its current track and state to the new one
                // before the list and indicators are redrawn.
                syncServicePlaylist(playlist);

                refreshList();
                updateModeIndicators();

                if(loaded)
                    savePlaylist();

                // A service with no playlist of its own also receives the new one here.
                if(playingThisPlaylist)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                }

                if(loaded)
                {
                    updatePlayerUi();

                    if(audioService != null && isPlayingThisPlaylist())
                    {
                        if(audioService.getState() == AudioService.PlayerState.Paused)
                            startBlinking();
                    }
                }
            }
        }
    }

    /**
     * Gives the service the new playlist object while keeping its place. When the service's old
     * playlist does not match the shown one but is the same playlist, the current index is carried
     * over. If the old index is missing or no longer points at the service's current item, that
     * item is looked up in the new list by identity, then by uri. The new list also takes the
     * service's player state, and a service playlist belonging to another playlist is left in
     * place.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if(oldPlaylist != null)
            {
                Playlist.checkState();

                if(!oldPlaylist.matches((Object)playlist))
                {
                    if(!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Carry the current track over to the new playlist
                    int current = oldPlaylist.getCurrentIndex();
                    // Example: the old list says index 2, but the service now plays an item found
                    // at index 5 of the new list, so 5 is used; if neither lookup finds it the
                    // index stays -1 and is not applied.
                    if(current == -1 || !AudioItem.areSame(oldPlaylist.getItem(current), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null)
                        {
                            current = newPlaylist.indexOf(item);
                            if(current == -1)
                                current = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                        {
                            current = -1;
                        }
                    }
                    // An invalid index, including -1, leaves the new playlist's own current index.
                    if(newPlaylist.isValidIndex(current))
                        newPlaylist.setCurrentIndex(current);
                }

                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Shows exactly one of play and pause. The playing flag counts only when the service plays
     * this playlist, so playback of another playlist shows the play button here.
     */
    private void updatePlayButtons(boolean playing)
    {
        playing = playing && isPlayingThisPlaylist();
        if(playButton == null)
            playButton = findViewById(R.id.play);
        if(playButton != null)
        {
            if(playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Records the text in statusText before touching the view, so the saved state keeps it even
     * when the view is not found.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if(titleView == null)
            titleView = findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTime(String time)
    {
        if(currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        if(totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Refreshes the seek bar and current time from the service, then posts itself again after 1000
     * ms while the service is playing; once playback stops, the chain ends. It does nothing
     * without a service or a seek bar, and onStop nulls the seek bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService == null)
                return;

            if(seekBar != null)
            {
                int position = audioService.getPosition();
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * On connect, takes the service from the binder, repaints the controls, then reconciles
     * playlists. A missing or empty service playlist receives ours. A service playlist that is the
     * same playlist replaces ours, so both share one object and the adapter shows it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The checks below allow for this lookup yielding null.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();

            if(audioService != null && isPlayingThisPlaylist())
            {
                if(audioService.getState() == AudioService.PlayerState.Paused)
                    startBlinking();
            }

            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // AudioService has no playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else if(playlist.isSamePlaylist(servicePlaylist))
                {
                    // Adopting the service's object means later changes on either side affect the
                    // same playlist.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // The same auto-play rules as refreshList apply. Both flags are cleared so playback
                // starts once.
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist;
                if(autoPlayTrack >= 0)
                {
                    if(canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if(autoPlayOnStart)
                {
                    if(canAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }

            updateModeIndicators();
        }

        // Only the flag changes; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, keeps the cache service, switches it to the shared cache file, then asks it to
     * load this screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio234057_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            pendingTrack = null;
        }
    };

    private void startBlinking()
    {
        if(blinker != null)
            blinker.start();
    }

    /**
     * Runs only when the time view has been found. It stops the blinker and makes the label
     * visible, since the blinker may have stopped on its hidden phase.
     */
    private void stopBlinking()
    {
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then shows position 0.
     */
    private void resetPosition()
    {
        if(seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * DIALOG_TRACK_INFO builds the result dialog once and keeps its view for reuse, and both
     * closing paths clear showingTrackInfo. DIALOG_GETTING_TRACK_INFO builds an indeterminate
     * progress dialog. Its cancel stops the lookup and removes the dialog, so the next show
     * creates it fresh and runs onPrepareDialog's lookup again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            // With no task running, the cancel only dismisses the dialog and
                            // leaves it managed.
                            if(trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );
                return progressDialog;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Fills the result dialog each time it shows, and starts a lookup each time the progress
     * dialog shows.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Each optional field hides its heading, divider line and text together when
                // empty, so no bare headings appear; the title falls back to track_has_no_title.
                if(showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;

                    textView = trackInfoView.findViewById(R.id.title_text);
                    if(textView != null)
                    {
                        textView.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title)
                        );
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if(artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if(artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if(albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if(albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if(yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if(yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Description field
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                // The scroll is posted so it runs after the new description text
                                // is laid out; before layout there is no content height to scroll
                                // into.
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
                    }
                    else
                    {
                        if(descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Three lookups are possible. A non-live asset track reads tags from the packaged
                // file, and a non-live remote track reads them from its uri. A live stream fetches
                // station info unless its uri equals lastBadHtml, in which case only basic info is
                // shown.
                if (pendingItem != null) {
                    boolean isLive = pendingItem.source.isLiveStream();
                    final AudioItem metaItem = pendingItem;

                    // For non-live tracks the listener shows the file's tags with the item's own
                    // title and description.
                    if (!isLive) {
                        pendingItem = metaItem;
                        TrackInfoListener listener = new TrackInfoLoadedCallback(this, metaItem);
                        if(metaItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String fromUri = metaItem.uri;
                                // Assets inside a playlist folder are opened as folder/uri. For
                                // example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3",
                                // while an empty folder leaves the uri unchanged.
                                String dir = (playlist != null) ? playlist.folder : null;
                                if(dir != null && !"".equals(dir))
                                    fromUri = dir + "/" + fromUri;

                                // openFd throws IOException for a missing asset or one stored
                                // compressed in the package, and the catch turns that into the
                                // basic info dialog.
                                task.execute(new AssetFileDescriptor[]{ getAssets().openFd(fromUri) });
                            } catch(IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;

                                // The item is cleared before the info runnable is posted; the
                                // dialog is built from the copy captured in metaItem.
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Audio234057_ShowTrackInfoRunnable(this, metaItem));
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{ metaItem.uri });
                        }
                    } else {
                        // Read Shoutcast info
                        if (isNewHtml(metaItem.uri)) {
                            pendingItem = metaItem;
                            MetadataTask.Listener listener = new MetadataListener(this, metaItem);
                            MetadataTask task = new MetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{ metaItem.uri });
                        } else {
                            // The stream failed before, so show the basic info only
                            showTrackInfo(metaItem, ShoutcastInfo.empty());
                        }
                    }
                } else {
                    // Without a pending item, for example after a cancel, the progress dialog is
                    // closed on the next message loop pass and a toast says so.
                    if (handler != null)
                        handler.post(new UnableToGetTrackInfoRunnable(this));
                }
                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Ends the lookup and, on the handler's thread, replaces the progress dialog with the result
     * dialog. The title is the item's title, with the stream's own title added after a blank line
     * when it is non-empty, and live info adds status, listener and bitrate lines. Example: item
     * title Radio with stream title Night Mix gives "Radio", two line separators, then "Night
     * Mix". Artist, album and year are blanked, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem metaItem, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        if(handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The empty() instance is compared by reference, so only that exact object
                    // means there is no stream info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Start with the track title
                        trackInfoTitle = metaItem.title;

                        // Append the stream name if there is one
                        if (info.getTitle().length() > 0)
                            trackInfoTitle = trackInfoTitle + newline + newline + info.getTitle();

                        // Build the shoutcast stream info
                        trackInfoShoutcast = getString(
                                info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline
                        )
                                + newline
                                + getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners
                        )
                                + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = metaItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Blanked because stream and fallback info carry no tag data; onPrepareDialog
                    // then hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = metaItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showingTrackInfo must already be true here, since onPrepareDialog fills the
                    // view only when it is set.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(metaItem.uri);
                }
            });
        }
    }

    /** Ends the track info lookup: no task runs and no item waits. */
    void closeMetadataRetriever() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void sendClearShoutcastInfoSignal() {
        trackInfoScrollY = 0;
    }

    /** Scrolls the track list to the current track. */
    void panTracksDisplay() {
        // Scrolls only when the current index is valid, so a playlist without a current track
        // stays where it is.
        if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
            playlistView.scrollToPosition(playlist.getCurrentIndex());
    }

    /**
     * True when the given uri is non-null and differs from lastBadHtml; null always gives false.
     */
    private boolean isNewHtml(String html) {
        if (html != null && !html.equals(lastBadHtml))
            return true;
        else
            return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop need a connected service. Previous and
     * next go to the service only when it plays this playlist, and otherwise move the shown
     * playlist's cursor locally. The indicators cycle the stored modes.
     */
    @Override
    public void onClick(View view)
    {
        Intent intent;
        if(view != null)
        {
            switch(view.getId())
            {
                case R.id.play:
                {
                    if(audioService != null)
                    {
                        // The shown playlist is handed over first, so the play action plays this
                        // list at its current index.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Without a playlist the index sent is 0.
                        int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", index);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        eventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio234057");
                    }
                    break;
                }

                case R.id.pause:
                {
                    if(audioService != null)
                    {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop:
                {
                    if(audioService != null)
                    {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // When the service plays another playlist, this playlist's cursor moves without
                // starting playback and the rows are redrawn.
                case R.id.prev:
                {
                    if(isPlayingThisPlaylist())
                    {
                        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }

                case R.id.next:
                {
                    if(isPlayingThisPlaylist())
                    {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }

                case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                }

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode;
                    switch(getRepeatMode())
                    {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        default: break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode wherever it is kept: the service, the shown playlist, the indicator,
     * and the REPEAT_MODE preference that getRepeatMode reads. A non-empty message is shown as a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showText)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPreferences3();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(showText != null && showText.length() > 0)
            showToast(showText);
    }

    /**
     * OFF uses the plain repeat icon in the normal color. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the highlight color set by the final SRC_IN filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator_repeat = findViewById(R.id.indicator_repeat);
        if(indicator_repeat != null)
        {
            int color;
            switch(repeatMode)
            {
                case OFF:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = normalColor;
                    break;
                case ONE_TRACK:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;
                default:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator_repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the shown playlist and to the service's playlist, shuffling when
     * it is switched on. It then updates the indicator, stores PLAYLIST_MODE, and shows any
     * message as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showText)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // Shuffle the service's playlist unless it already has our order
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPreferences3();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(showText != null && showText.length() > 0)
            showToast(showText);
    }

    /**
     * SEQUENTIAL resets the icon in the normal color; SHUFFLE only recolors the current icon with
     * the highlight color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator_shuffle = findViewById(R.id.indicator_shuffle);
        if(indicator_shuffle != null)
        {
            int color;
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                    indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = normalColor;
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
                default:
                    indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator_shuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator_shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the choice, then asks the user to open the system screen where this app can be
     * allowed to modify settings; the return lands in onActivityResult under
     * REQUEST_WRITE_SETTINGS. Declining or dismissing clears the stored choice.
     */
    private void requestWriteSettings(int dest, int item)
    {
        pendingRequestCode = dest;
        pendingRingtoneType = item;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch(which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri opens that settings page for this app's own package.
                            intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps071"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
        );
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; a
     * dismissal without a button goes to the cancel listener.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create().show();
    }

    /**
     * Below API level M there is no per-app write-settings grant, so writing counts as allowed;
     * from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }
}
