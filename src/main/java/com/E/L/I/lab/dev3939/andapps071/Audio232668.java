/*
 * An audio playlist screen that binds to AudioService to control playback and mirrors the
 * service's state in a seek bar, time labels, a title line, play and pause buttons and shuffle and
 * repeat indicators. The playlist is either built at once from string-array resources or, when it
 * is expandable, loaded, expanded and saved by Audio232668_PlaylistManager, whose local broadcasts
 * replace the playlist field and push it to the service. Playback changes come back as local
 * broadcasts to AudioServiceReceiver, which acts only while the service is playing this screen's
 * playlist. Row context menus set tracks as ringtone, notification or alarm sounds after a chain
 * of permission steps, share them, fetch track info through background lookups shown in dialogs 3
 * and 2, and drive the cache service. The audio binding and all three receivers are set up in
 * onStart and released in onStop, while shuffle and repeat modes persist in a shared preferences
 * file so every screen using that file sees the same modes.
 */
package com.E.L.I.lab.dev3939.andapps071;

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
import android.content.res.AssetManager;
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
 * Implements the button, row-click and row context-menu callbacks itself, so every control on the
 * screen routes back into this one object and its shared fields.
 */
public class Audio232668 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * Shared checker that isParentReachable consults with the "material" key; it is static, so
     * every instance of this screen uses the same checker.
     */
    private static AndromoActivity.ActivityChecker activityHelper =
            new AndromoActivity.ActivityChecker();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The list this screen shows. It is replaced as a whole when the playlist manager reports a
     * load or an expansion, and it is compared with the service's list through isSamePlaylist to
     * decide whether the controls reflect this screen's playback or another one's.
     */
    private Playlist playlist;
    /**
     * Track whose info lookup is pending or running behind dialog 3. It is written into the saved
     * instance state, so after a rotation onPrepareDialog for dialog 3 sees it again and starts a
     * fresh lookup; a result or a cancel clears it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can stop it with
     * cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * Scroll offset of the info dialog's scroll view; onSaveInstanceState reads it from the live
     * view and onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. Each one except the title hides its heading, rule and text views
     * when null or empty, and all of them survive rotation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retainedInstance;
    /**
     * Set when the refresh spinner is wanted before the options menu exists, so
     * onCreateOptionsMenu can expand the action view once refreshMenuItem has been found; also
     * saved across rotation.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable, because only
     * an expandable playlist can be refreshed through the manager.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that the manager must expand; it selects
     * the manager path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only for a first creation that did not come from the notification; it is consumed once,
     * by whichever of the bind callback or refreshList first sees both a playlist and a service.
     */
    private boolean autoPlayOnStart;
    /**
     * These view references are found lazily by the setters that use them; seekBar and
     * trackTitleView are dropped in onStop and found again on the next refresh.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Service object pulled from the binder; it is null until the connection callback runs and
     * again after onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Cache service object taken from its binder in cacheConnection; menu actions fall back to
     * sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheListener cacheState;
    /**
     * Background cache reconciliation, cancelled in onStop so it does not keep reading this
     * activity's playlist after the screen is hidden.
     */
    private CacheSyncTask cacheTask;
    /**
     * Single reused toast, so a quick run of mode changes replaces the text on screen instead of
     * queueing one toast per change.
     */
    private Toast toast = null;
    /**
     * Player type read from PodcastPreferences each time the screen starts.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * serviceStarted marks that a bind has been requested, so onStart does not bind a second time
     * before the connection callback sets serviceBound; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean cacheServiceBound;
    /**
     * Last text given to the title line; it is saved across rotation and compared with the
     * no_track string to tell an idle title from a real one.
     */
    private String statusText;
    /**
     * Gates for the row context-menu entries and for their handlers; as initialized here ringtone,
     * notification and alarm are off while sharing is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    boolean showingTrackInfo;
    /**
     * Stream URI whose status lookup is not repeated: hasHtmlChanged returns false for this value,
     * so the info dialog for that stream opens with empty status at once. It is volatile, so a
     * write on one thread is seen by the others.
     */
    volatile String lastBadHtml;
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when none was given;
     * reset to -1 once it has been acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * -1 means not yet resolved; onCreate fills it with the app's accent color, and it is passed
     * to AppUtils.getAppName for the fallback share text.
     */
    int themeColor = -1;
    /**
     * Set-as-sound request awaiting a permission answer: the request code (1 ringtone, 2
     * notification, 3 alarm) and the track index. Both fields at -1 mean nothing is pending, and
     * every denial or cancel resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;
    /**
     * Colors applied by applyThemeColors: accentColor paints the main controls and active mode
     * indicators, tintColor the inactive shuffle and repeat indicators.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    private int toolbarColor;
    /**
     * Refresh item found in onCreateOptionsMenu; its action view is expanded as a spinner while an
     * expansion runs and collapsed by stopRefreshSpinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Content view of dialog 2, inflated when that dialog is created and then reused by
     * onPrepareDialog and onSaveInstanceState to find the section views.
     */
    private View trackInfoView;
    /**
     * Flipped on each blink, so the current-time label alternates between shown and hidden.
     */
    private boolean progressToggle = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it; used to
     * change dialogs from lookup callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Reconciles this screen with the service once the bind completes: it refreshes the controls,
     * shares the playlist with the service or adopts the service's copy, and then starts any
     * autoplay that is still waiting.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; get() can return null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, so this pass
            // reflects whether the service was already playing this screen's list.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // When the service already holds a non-empty list for the same playlist, this screen
            // adopts the service's object so both share the current index and player state; when
            // the service has no tracks it is given this screen's list instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means later shuffle or repeat changes on
                        // playlist also reach the list the service plays.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // Autoplay is allowed only when the service is stopped or is paused on a different
                // playlist. For example, with autoPlayTrack 2 and the service paused on another
                // list, track 2 plays; paused on this list, the user's pause is kept and nothing
                // starts.
                boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isMyPlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    // Both autoplay flags are cleared whether or not playback started, so a later
                    // rebind does not start a track unasked.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected (ComponentName name) {
            // Only the flag is cleared; audioService keeps its last object, so callers that check
            // it for null still see a value.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service when its connection is made and forgets it, together with
     * cacheState, when the connection drops.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Switches the service to its shared data file first and only then asks it to load
            // this screen's own cache file, so the load goes into the file just selected.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio232668_cache.dat");
        }

        @Override
        public final void onServiceDisconnected (ComponentName name) {
            cacheServiceBound = false;
            cacheState = null;
        }
    };

    /**
     * Each time Blinker runs this, it flips the current-time label between visible and invisible,
     * which shows a paused position as blinking; stopBlinking restores the label to visible.
     */
    private Blinker blinkRunner = new Blinker(new Runnable() {
        @Override
        public final void run () {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((progressToggle) ? View.VISIBLE : View.INVISIBLE);
                progressToggle = !progressToggle;
            }
        }
    });

    /**
     * Updates the seek bar and the current time once, and reposts itself one second later only
     * while the service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run () {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the seek bar clamps that
                    // progress up to its minimum of 0 and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Routes the transport and mode buttons by view id; a null view does nothing.
     */
    @Override
    public void onClick (View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service and starts its play action
                    // at the playlist's current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio232668.this, audioService.getClass());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio232668");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio232668.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio232668.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this playlist, the service moves to the previous
                // track; otherwise only the local cursor moves and the list redraws, and nothing
                // starts to play.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, Audio232668.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.next) {
                // Same split as previous: the service advances its own list, or the local cursor
                // advances with the MANUAL reason and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio232668.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows the matching toast; the new mode
                // is stored in the shared preferences.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                // naming each new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
            }
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen
        if (requestCode == 50) {
            // When write-settings access was granted and a request is pending, the flow continues
            // to the storage permission step; a refusal drops the pending request.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    handleSetAudioPermission(permissionRequestCode, permissionRequestTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    /**
     * Builds the screen in a fixed order: controls, list, restored state, autoplay flags, the
     * playlist (directly or through the manager), volume stream, banner, rotation and colors.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio232668_activity_title);
        // The controls layout is inflated into the stub; setInflatedId(-1) is View.NO_ID, so the
        // inflated root keeps the id it has in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if (controls == null) stub.setVisibility(View.GONE);
        }
        // Play and pause buttons are cached because updatePlayControls swaps their visibility on
        // every state change.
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
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row views do not change the recycler's own size, which lets it skip relayout when the
        // adapter reports changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppUtils.getAccentColor(this);
        }
        // restoringTrackInfo is true when the info dialog was open or a lookup was pending at save
        // time; it makes the playlist load below use a zero maximum age instead of one day.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved title back right away avoids a blank title line until the service
            // reconnects.
            if (statusText != null) setTrackTitle(statusText);
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean playerStarted = false;
        Intent intent = getIntent();
        if (intent != null) {
            // autoPlayTrack comes from the launching intent; fromNotification marks a launch from
            // the playback notification.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            playerStarted = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay applies only to a first creation that is not from the notification. For
        // example, a rotation has a saved state and a notification tap has fromNotification true,
        // so in both cases autoPlayOnStart is false.
        autoPlayOnStart = (savedInstanceState == null && !playerStarted);
        // When the manager is idle, the playlist is either requested from the manager or built at
        // once. When the manager is busy, no new request is made, since its result will arrive
        // through PlaylistManagerReceiver.
        if (!Audio232668_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio232668_track_types, R.array.Audio232668_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long duration = 0;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, a one-day maximum age for the saved
                // playlist file; while the info dialog is shown or being restored the age passed
                // is 0 instead.
                if (!this.showingTrackInfo && !restoringTrackInfo) duration = 1000 * 60 * 60 * 24;
                loadPlaylist(duration);
            } else {
                // A fixed playlist is built straight from the four resource arrays under the given
                // path, with the stored shuffle and repeat modes and the class name as its id, and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio232668/playlist_651737_57219_232668";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio232668_track_files, R.array.Audio232668_track_titles,
                        R.array.Audio232668_track_descriptions, R.array.Audio232668_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.playlistId = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // Only a first creation recomputes the flags here; a recreation keeps the values just
            // restored from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio232668_track_types, R.array.Audio232668_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running from before is shown with the refresh spinner, or
            // progressRunning is set so the menu shows it once created.
            if (Audio232668_PlaylistManager.isExpanding(this)) updateRefreshMenu();
        }
        // Hardware volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is read from the window manager's default display, and only when
        // that display exists.
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the colors from the toolbar theme until
        // onToolbarSwatchReady supplies a real foreground color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 3 is the indeterminate progress shown while track info is fetched; dialog 2 shows the
     * result; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        switch (id) {
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel (DialogInterface dialog) {
                        // Cancelling stops the lookup and forgets the pending item, then removes
                        // the dialog so it is built fresh next time instead of reused.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            case 2:
                // The info content view is kept in trackInfoView, so onPrepareDialog can fill it
                // each time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick (DialogInterface dialog, int which) {
                                // Clearing showingTrackInfo on OK or on cancel stops a later
                                // rotation from reopening the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel (DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is forced into the toolbar or removed; the refresh item stays only for
     * expandable playlists, and a spinner requested earlier is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) updateRefreshMenu();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base class's three-argument overload with the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();
        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running lookup so its result does not try to show dialogs on a destroyed activity;
     * the pending item was already written by onSaveInstanceState if a rotation is under way.
     */
    @Override
    protected void onDestroy () {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Row menu items carry the playlist index as their item id and the action as their group id;
     * an id of -1 is not a row action and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected (MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 stores the chosen track and shows dialog 3, whose onPrepareDialog starts the
        // matching lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    item.source.isLiveStream();
                    pendingTrackItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Groups 1 to 3 use their group number as the request code through both permission
                // steps; write-settings access is asked for first when it is missing, and the
                // storage permission step follows.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleSetAudioPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleSetAudioPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleSetAudioPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // The share text describes the chosen row, with the app-name wording
                            // as the fallback; a missing item or playlist shows an error toast and
                            // nothing is shared.
                            String msg = describeTrack(item);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Group 11 downloads a cacheable, non-live track and then plays it: the play request
            // and a playlist-reload request are wrapped as PendingIntents for the cache service to
            // fire once the download completes.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        // A new request code per call matters because extras are ignored when
                        // PendingIntents are matched, so reusing a code could hand back an earlier
                        // track's play request unchanged under flag 0.
                        int requestCode = IdGenerator.next();
                        Playlist currentList = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio232668_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TITLE", title);
                        }
                        // The load intent lets the service rebuild this playlist from the saved
                        // JSON file when it acts on the play request.
                        Intent loadIntent = Audio232668_PlaylistManager.createLoadIntent(this, "Audio232668_playlist.json");
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service gets the download call directly; otherwise a
                        // DOWNLOAD intent carries the same URI, autoplay flag and play request.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        // Leaving the switch here, rather than returning, runs the Play analytics
                        // event at the end of the method.
                        break;
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        // Group 12 only downloads, with no playback; the direct call and the
                        // intent path mirror group 11.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", item.uri);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;
            case 13:
                // Group 13 cancels a download only through a bound cache service; with no binding
                // the item is left as it is.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            case 14:
            // Groups 14 and 15 play the row and fall through to the Play analytics event.
            case 15:
                playTrack(index);
                break;
            case 16:
                // Groups 16 and 17 pause or stop the service only when it is playing this playlist
                // and the row index is playable.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isIndexPlayable(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent startPlayer =
                            new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                    startService(startPlayer);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isIndexPlayable(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent startPlayer =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(startPlayer);
                }
                return true;
            case 18: {
                boolean refreshList = false;
                // Group 18 restarts from the beginning: for this playlist it seeks the player to 0
                // and clears the stored progress, for another list it only clears the stored
                // progress, and any change redraws the rows.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isIndexPlayable(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index),
                                    0);
                        }
                        refreshList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index),
                                0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // Group 19 deletes the cached copy, directly through the bound service or
                        // by a DELETE intent otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Reached only by groups 11 (after a download hand-off), 14 and 15, so only actions that
        // start playback are logged.
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio232668");
        return true;
    }

    /**
     * Builds the row menu, with the row index as item id so onContextItemSelected can map back; an
     * invalid index adds nothing.
     */
    @Override
    public final void onCreateContextMenu (ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry appears only for a row that has an item; otherwise only the
                // generic header title is set.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneAllowed) {
                // The ringtone entry needs both the allowed flag and telephony hardware, since a
                // device without a phone has no ringtone to set.
                if (hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick (int index) {
        // Negative indexes are ignored; any other index plays and logs a Play event.
        if (index < 0) return;
        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio232668");
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Audio232668_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    protected boolean isParentReachable () {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    /**
     * Handles the toolbar actions; the shuffle entries also pass to the superclass, and the repeat
     * entries do so only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean bRet = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the scroll position and current track before the expansion replaces the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio232668");
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                bRet = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                bRet = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else bRet = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else bRet = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else bRet = super.onOptionsItemSelected(item);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(this.audioService.getStopAction(), null, Audio232668.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share: {
                String msg = "";
                // With a track loaded in the service, the text is listening_to with its title plus
                // the URI when the item shows it, for example "title uri"; a title equal to
                // no_track is skipped.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.showsUri()) {
                        if (msg.length() > 0) msg += " ";
                        msg += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeTrack(playlist.getCurrentItem());
                }
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
            }
            break;
            default:
                bRet = super.onOptionsItemSelected(item);
        }
        return bRet;
    }

    @Override
    protected void onPause () {
        super.onPause();
        // Saves the list position and current track each time the screen leaves the foreground.
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Fills dialog 2 from the stored track info fields, or for dialog 3 starts the lookup chosen
     * by the pending item's source.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;
        TextView textView;
        if (id == 2) {
            // The info view is filled only while showingTrackInfo is set and the dialog's view
            // exists.
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // The title line is always shown, with the track_has_no_title text when the
                    // title is null or empty.
                    String label =
                            (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                    ? this.trackInfoTitle
                                    : getString(R.string.track_has_no_title);
                    textView.setText(label);
                }
                View line = trackInfoView.findViewById(R.id.artist_heading);
                view = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                line = trackInfoView.findViewById(R.id.album_heading);
                view = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                line = trackInfoView.findViewById(R.id.year_heading);
                view = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                line = trackInfoView.findViewById(R.id.shoutcast_heading);
                view = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                line = trackInfoView.findViewById(R.id.description_heading);
                view = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll offset is applied in a posted runnable, because before
                            // layout the scroll view has no content height and scrollTo would be
                            // clamped to 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run () {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            if (pendingTrackItem != null) {
                final AudioItem trackItem = pendingTrackItem;
                // Live streams go to MetadataTask for status data; other sources go to a
                // track-info listener.
                if (trackItem.source.isLiveStream()) {
                    // A stream whose status page was last found unusable is not queried again and
                    // gets empty info straight away.
                    if (hasHtmlChanged(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        MetadataTask.Listener shoutcastListener = new ItemLoadListener(this, trackItem);
                        MetadataTask shoutcastReader = new MetadataTask(shoutcastListener);
                        trackInfoTask = shoutcastReader;
                        shoutcastReader.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackItem = trackItem;
                // The dialog shows the playlist title with the looked-up tags; a failed lookup
                // shows the title and description only.
                TrackInfoListener listener = new TrackInfoDialogListener(this, trackItem);
                // Asset tracks are opened under the playlist's folder when it has one, for example
                // folder "a" and uri "b.mp3" give "a/b.mp3".
                if (trackItem.isAsset()) {
                    AssetInfoTask assetReader = new AssetInfoTask(listener);
                    trackInfoTask = assetReader;
                    try {
                        AssetManager assets = getAssets();
                        String assetFilePath = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetFilePath = folder + "/" + assetFilePath;
                        }
                        AssetFileDescriptor fd = assets.openFd(assetFilePath);
                        assetReader.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoRetryTask(this, trackItem));
                        }
                    }
                } else {
                    // Remaining sources are read through RemoteInfoTask with the track's URI.
                    RemoteInfoTask remoteInfoReader = new RemoteInfoTask(listener);
                    trackInfoTask = remoteInfoReader;
                    remoteInfoReader.execute(new String[]{trackItem.uri});
                }
            } else {
                // Dialog 3 with no pending item, for example after a cancel, is closed on the next
                // loop pass with an unable_to_get_track_info toast.
                if (handler != null)
                    handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(resId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat default is the off entry, so any mode other than ONE_TRACK or
                // ALL_TRACKS checks off.
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(resId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from handleSetAudioPermission; a grant sets the stored track as
     * the matching sound type.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] perms,
                                            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, perms, grantResults);
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handled by the superclass.
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    @Override
    protected void onRestart () {
        super.onRestart();
        // On return to an expandable playlist, the manager's status picks the action: an expanded
        // list is expanded again, a saved one is reloaded if no older than one day.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio232668_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open dialog at save time, so a rotation restores the
        // reader's place in the description.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart () {
        // Binds the audio service, registers the three local receivers and refreshes the controls;
        // the null checks keep a receiver from being registered twice.
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service when needed; the START action and
        // player type go with the bind intent.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            final Intent intent =
                    new Intent("com.E.L.I.lab.dev3939.andapps071.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Playback broadcasts from the service: state, now-playing text, position, track
            // change and errors.
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.Audio232668.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio232668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio232668.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio232668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio232668.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop () {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would race with this save.
        if (this.playlistExpandable && !Audio232668_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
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
        // Dropping these views forces refreshPlaybackUi and setTrackTitle to look them up again
        // after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A background of -1 leaves the controls' background unchanged; the foreground color always
     * goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady (int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "audio_event" from the activity type.
     */
    private static String analyticsEventName () {
        return "Audio".toLowerCase() + "_event";
    }

    private static String formatTime (int time) {
        return TimeFormatter.format(time);
    }

    /**
     * With -1 the accent becomes the toolbar theme's text color, when that theme attribute
     * resolves; otherwise the given color. The tint is the theme's inactive version of the accent.
     */
    private void applyThemeColors (int foregroundColor) {
        if (foregroundColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(
                    this, R.attr.toolbar_theme);
            if (resId != 0) {
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
                accentColor = foregroundColor;
            }
        } else accentColor = foregroundColor;
        tintColor = accentColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, resId), accentColor);
        }
        // Play, pause, previous and next buttons and the title and time labels take the accent;
        // the shuffle and repeat indicators take the tint until a mode makes them active.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * Fills the dialog 2 fields for a stream. With real status data the title becomes the playlist
     * title, a blank line and the status title, for example "Radio", "", "Song", followed by five
     * status lines.
     */
    private void applyTrackInfo (AudioItem trackItem, ShoutcastInfo info) {
        String shoutcast = "";
        // empty() is compared by reference, so only that shared empty object counts as no data.
        if (info != null && info != ShoutcastInfo.empty()) {
            String delim = System.getProperty("line.separator");
            trackInfoTitle = (info.getTitle().length() > 0) ?
                    trackItem.title + delim + delim + info.getTitle() : trackItem.title;
            shoutcast = getString(
                    (info.status != 0) ? R.string.metadata_status_online :
                            R.string.metadata_status_offline);
            shoutcast += delim +
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners);
            shoutcast += delim +
                    getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcast += delim +
                    getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcast += delim +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else trackInfoTitle = trackItem.title;
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared so values left from an earlier track do not appear in
        // the stream dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the cached file exists
     * on disk.
     */
    private boolean cacheFileExists (String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Before Android M there is no runtime write-settings check, so access counts as granted
     * there.
     */
    private boolean canWriteSettings () {
        boolean bRet = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bRet = Settings.System.canWrite(this);
        }
        return bRet;
    }

    /**
     * Formats a track for sharing. For example, title "Song", artist "A" and album "B" give "Song
     * (A, B)", followed by the URI when the item shows it; with no title the URI alone is used.
     * The result is wrapped in listening_to.
     */
    private String describeTrack (AudioItem trackItem) {
        String msg = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                msg = title;
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean haveArtist =
                        (artist != null && artist.length() > 0);
                boolean haveAlbum =
                        (album != null && album.length() > 0);
                boolean haveYear =
                        (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    msg += " (";
                    if (haveArtist) {
                        msg += artist;
                        if (haveAlbum) msg += ", " + album;
                        if (haveYear)
                            msg += ", " + year;
                    } else if (haveAlbum) {
                        msg += album;
                        if (haveYear)
                            msg += ", " + year;
                    } else if (haveYear)
                        msg += year;
                    msg += ")";
                }
                if (trackItem.showsUri()) {
                    if (msg.length() > 0) msg += " ";
                    msg += trackItem.uri;
                }
            } else {
                String link = trackItem.uri;
                if (link != null && link.length() > 0) msg = trackItem.uri;
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards; the base playlist is handed over through the manager's static current playlist
     * before the service starts.
     */
    private void expandPlaylist () {
        Intent intent = new Intent(
                "com.E.L.I.lab.dev3939.andapps071.Audio232668.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio232668_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio232668/playlist_651737_57219_232668";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio232668_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio232668_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio232668_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio232668_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio232668_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME",
                "Audio232668_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh spinner, or defers it until the options menu exists.
        updateRefreshMenu();
    }

    /**
     * Reads the stored repeat mode, with OFF when none is stored; valueOf throws if the stored
     * text is not a mode name. The playlist and then the service are consulted only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode () {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup for shuffle, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode () {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * A missing telephony manager is treated as a phone being present; otherwise any phone type
     * except NONE counts.
     */
    private boolean hasTelephony () {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String typeLabel (int type) {
        int resId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Second permission step: it records the request, asks for storage permission when missing
     * (after a rationale dialog when the system advises one) and otherwise sets the sound at once.
     * The request code is the group number, so onRequestPermissionsResult can map back to the
     * type.
     */
    private void handleSetAudioPermission (int requestCode, int index) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestTrack = index;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio232668.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        permissionRequestCode);
                                break;
                            default:
                                // Any button other than OK, and the cancel listener below, drop
                                // the pending request.
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                };
                showConfirmDialog(msg, listener, onCancel);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    private boolean hasHtmlChanged (String link) {
        // False for a null link or for the stream last recorded in lastBadHtml, which makes
        // onPrepareDialog skip its lookup.
        return (link != null) && !link.equals(lastBadHtml);
    }

    /** Forgets the finished lookup, so it is neither cancelled nor saved as still running. */
    void hideTrackInfoLoading () {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than ageThreshold
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * starts an expansion.
     */
    private void loadPlaylist (long ageThreshold) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps071.Audio232668.PlaylistManager.action.LOAD",
                null, this, Audio232668_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME",
                "Audio232668_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.MAX_AGE_MILLISECS", ageThreshold);
        startService(intent);
    }

    /**
     * Moves the cursor and plays the row through the service; nothing is sent when the adapter has
     * no item at that index or the service is not yet available.
     */
    private void playTrack (int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so an index outside the shown rows gives null and
        // nothing is played.
        AudioItem item =
                (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent =
                    new Intent(audioService.getPlayAction(), null,
                            Audio232668.this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing trackTitleView lets refreshPlaybackUi replace the title with the new
            // track's.
            trackTitleView = null;
            // An unbound screen binds with the same play intent; once bound, the controls are
            // refreshed right away.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else refreshPlaybackUi();
        }
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its list later,
     * then restores the saved scroll row.
     */
    private void refreshList () {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this,
                    this, playlist, R.layout.audio_list_row_audio232668);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Autoplay follows the same stopped-or-paused-elsewhere rule as the bind callback; without
        // a service it waits for the bind callback.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isMyPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isMyPlaylist)) {
                    playTrack(0);
                }
            } else return;
            autoPlayOnStart = false;
        }
    }

    /**
     * With the service playing this playlist, the seek bar is enabled and synced, and the
     * one-second updater starts if playing; otherwise every control resets to idle with no_track
     * and the rows redraw.
     */
    private void refreshPlaybackUi () {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or the
                    // current one is no_track, so a now-playing text from a broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged (SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is playing; the time
                        // label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch (SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch (SeekBar bar) {}
                });
                updatePlayControls(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayControls(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** A new info dialog starts scrolled to the top. */
    void refreshTrackInfoViews () {
        trackInfoScrollY = 0;
    }

    /**
     * First permission step: explains, then on OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission (int requestCode, int index) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestTrack = index;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps071"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel =
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        };
        showConfirmDialog(msg, listener, onCancel);
    }

    /**
     * Zeroes the seek bar, looking it up if needed, and the current-time label.
     */
    private void resetProgress () {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Stores the first fully visible row (0 when none is) plus the player state and current index,
     * with a synchronous commit.
     */
    private void savePlaybackState () {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static current playlist, then asks it to write
     * the JSON file.
     */
    private void savePlaylist () {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps071.Audio232668.PlaylistManager.action.SAVE",
                null, this, Audio232668_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME",
                "Audio232668_playlist.json");
        Audio232668_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * One preferences file for the shuffle and repeat modes, shared by name with any other screen
     * that opens it.
     */
    private SharedPreferences getPlaybackPreferences () {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps071.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Requires mounted external storage, a playlist, a valid item that is not a live stream, and
     * telephony for ringtones; if all pass, SetRingtoneService gets the item, folder and type.
     * Each failure shows its own toast.
     */
    private void setAsRingtoneOrSound (int index, int type) {
        boolean error = true;
        String errorMessage;
        String externalState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            error = false;
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        errorMessage = getString(R.string.unable_to_set_live_stream,
                                typeLabel(type));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                errorMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
        if (error) {
            errorMessage = getString(R.string.unable_to_set_no_external_storage, typeLabel(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText (String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the indicator, stores the
     * mode and shows an optional toast.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String msg) {
        if (audioService != null ) audioService.setRepeatMode(mode);
        if (playlist != null ) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Applies the shuffle mode to both lists. The service's list is reshuffled only when its order
     * differs from the playlist's, which keeps a shared instance from being shuffled twice.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playbackList = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (playbackList != null ) {
            playbackList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sync =
                        (playlist != null ) ?
                                !playbackList.hasSameOrder(playlist) : true;
                if (sync) playbackList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    private void setTotalTimeText (String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the title view is absent, so the saved state and later
     * comparisons still see the text.
     */
    private void setTrackTitle (String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument.
     */
    private void showConfirmDialog (String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Reuses one toast and ignores null or empty messages.
     */
    private void showToast (String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Lookup listeners call this; the task fields are cleared at once and the dialog change is
     * posted, so dialogs are swapped on the handler's thread.
     */
    void showTrackInfo (final AudioItem trackItem, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run () {
                    // The progress dialog is removed first, then the fields are filled and dialog
                    // 2 opens at the top.
                    removeDialog(3);
                    applyTrackInfo(trackItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasHtmlChanged(trackItem.uri);
                }
            });
        }
    }

    private void startBlinking () {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    private void stopBlinking () {
        // The label is made visible again so a blink that stopped mid-cycle does not leave it
        // hidden.
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collapses the refresh spinner and clears the deferred flag.
     */
    private void stopRefreshSpinner () {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Gives the service the new list while keeping its place. A service playing a different
     * playlist is left alone; otherwise the playing item's index is found again in the new list,
     * by item and then by URI.
     */
    private void syncServicePlaylist (Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.checkState();
                if (!currentList.matches(playlist)) {
                    if (!currentList.isSamePlaylist(newList)) {
                        return;
                    }
                    int listIndex = currentList.getCurrentIndex();
                    // The service's own index is trusted only if its item is still the one
                    // playing; otherwise the playing item is searched for in the new list.
                    if (listIndex == -1 || !AudioItem.areSame(
                            currentList.getItem(listIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            listIndex = newList.indexOf(item);
                            if (listIndex == -1)
                                listIndex = newList.indexOfUri(item.uri);
                        } else listIndex = -1;
                    }
                    if (newList.isValidIndex(listIndex))
                        newList.setCurrentIndex(listIndex);
                }
                // The new list takes the service's current player state so the row marks match
                // what is playing.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators () {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The pause button shows only while playing this playlist; otherwise the play button shows.
     */
    private void updatePlayControls (boolean playing) {
        boolean isMyService = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isMyService ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isMyService ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Expands the spinner when the menu item exists, or sets progressRunning so
     * onCreateOptionsMenu starts it later.
     */
    private void updateRefreshMenu () {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else progressRunning = true;
    }

    /**
     * OFF shows the plain repeat icon in the tint, ONE_TRACK the repeat-one icon in the accent,
     * ALL_TRACKS the plain icon in the accent.
     */
    private void updateRepeatIndicator (Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int colorId = tintColor;
            switch (mode) {
                case OFF:
                    colorId = tintColor;
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    colorId = accentColor;
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    colorId = accentColor;
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    colorId = tintColor;
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon in the tint; SHUFFLE keeps the icon and switches to the
     * accent.
     */
    private void updateShuffleIndicator (Playlist.ShuffleMode mode) {
        ImageButton indicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int colorId = tintColor;
            switch (mode) {
                case SEQUENTIAL:
                    colorId = tintColor;
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    colorId = accentColor;
                    break;
                default:
                    colorId = tintColor;
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only when the service and the playlist both exist and the service holds the same
     * playlist.
     */
    private boolean isPlayingThisPlaylist () {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Handles service broadcasts, but only while the service plays this playlist, so playback from
     * another screen does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.E.L.I.lab.dev3939.andapps071.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlayerState name; valueOf throws otherwise.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        // A stop blanks a real title but leaves no_track in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getCurrentTrackTitle());
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;
                }
                // Every state change redraws the rows so their playing marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.E.L.I.lab.dev3939.andapps071.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.E.L.I.lab.dev3939.andapps071.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String label = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track; while stopped, a real title is
                // replaced by an empty line.
                if (label == null || label.length() == 0) {
                    label = getString(R.string.no_track);
                } else if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) label = "";
                setTrackTitle(label);
            } else if ("com.E.L.I.lab.dev3939.andapps071.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps071.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded list replaces the playlist, a missing
     * save starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps071.Audio232668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // restart is worked out before the playlist is replaced: true when the service has
                // no list or its list matches the old one, so the service is then handed the new
                // list.
                boolean restart =
                        (audioService == null) ? false :
                                ((audioService.getPlaylist() != null) ?
                                        audioService.getPlaylist().isSamePlaylist(playlist) : true);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio232668_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // The stored modes override those in the loaded list, so the toolbar and the
                    // indicators agree.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A loaded list is saved again through the manager; the expanded branch below
                    // skips this because its expansion was started with save-after-expanding set.
                    savePlaylist();
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps071.Audio232668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps071.Audio232668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restart = (audioService == null) ? false :
                        ((audioService.getPlaylist() != null) ?
                                audioService.getPlaylist().isSamePlaylist(
                                        playlist) : true);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio232668_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.E.L.I.lab.dev3939.andapps071.Audio232668.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.E.L.I.lab.dev3939.andapps071.Audio232668.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                        intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Only an expansion error stops the spinner; save and load errors
                            // leave the screen as it is.
                            stopRefreshSpinner();
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that reconciles each row's cache record with the cache settings and files,
     * and marks the playing row's state. It returns whether anything changed, so onPostExecute
     * redraws the rows. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio232668 activity;

        @Override
        protected final Object doInBackground (Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean saveEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isMyService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is the empty item, so no
                    // row counts as current.
                    AudioItem currentItem = isMyService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isMyCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(itemUri)) {
                                CacheItem itemStatus = activity.audioCacheService.getItem(itemUri);
                                // A flagged record stays flagged only while saving is enabled and
                                // its file exists; a downloaded record becomes flagged under the
                                // same test, or is reset to NONE.
                                if (itemStatus.flagged) {
                                    if (!(saveEnabled && activity.cacheFileExists(itemStatus.filePath))) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (itemStatus.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (saveEnabled && activity.cacheFileExists(itemStatus.filePath)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = itemStatus.state;
                                // With auto-download on, queued cacheable non-live tracks start
                                // downloading; rows marked playing or streaming that are no longer
                                // current become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isMyService || !isMyCurrent)) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes STREAMING or PLAYING while playing, PAUSED
                            // while paused, and is left as it is in any other state.
                            if (isMyService && isMyCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(itemUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the flag and file reconciliation runs, with no
                    // playback marks.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.isDownloaded(itemUri)) {
                                CacheItem itemStatus = activity.audioCacheService.getItem(itemUri);
                                if (itemStatus.flagged) {
                                    if (saveEnabled && activity.cacheFileExists(itemStatus.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                } else {
                                    if (itemStatus.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (saveEnabled && activity.cacheFileExists(itemStatus.filePath)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result is boxed because the task uses raw Object types.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled () {
        }

        @Override
        protected final void onPostExecute (Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or one with no changes leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
