/*
 * Drives a music player screen: it shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for cached downloads, and mirrors the player in a seek bar,
 * time labels, play and pause buttons and shuffle and repeat indicators. The playlist is either
 * built from resource arrays or obtained from the Audio232655_PlaylistManager service, which
 * loads, expands and saves it and answers through local broadcasts handled by
 * PlaylistManagerReceiver. Player state comes back the same way through AudioServiceReceiver,
 * which acts only while the service is playing this activity's playlist. Menu and button actions
 * mostly start services by intent, and ringtone actions pass through write-settings and storage
 * permission steps whose pending request is kept in two fields until it is answered.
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
import android.os.Handler;
import android.os.IBinder;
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
 * The activity is its own listener for the control buttons, for row clicks and for row context
 * menus, which is why refreshAdapter passes this three times to PlaylistAdapter.
 */
public class Audio232655 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * Shared by every instance of the class; isParentReachable asks it whether the parent screen
     * can be reached, passing the "material" key.
     */
    private static AndromoActivity.ActivityChecker sParentChecker = new AndromoActivity.ActivityChecker();

    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu finds it, and set back
     * to null when the menu has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh spinner was requested while refreshItem was still null;
     * onCreateOptionsMenu replays the request once the item exists, and the flag survives
     * recreation under the StartProgressWhenActionReady key.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh entry; onCreate sets it to true only for an
     * expandable playlist.
     */
    private boolean needsRefresh;
    /**
     * True when the resource arrays describe a playlist that the manager service has to expand; it
     * decides whether the playlist is loaded on create, saved in onStop and refreshed in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The playlist shown in the list; onServiceConnected may replace it with the service's own
     * object when both describe the same playlist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Content view of dialog 2, inflated in onCreateDialog, filled in onPrepareDialog and read for
     * its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog should be showing; its OK button and its cancel listener
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    private AudioCacheListener pendingTrackInfo;
    /**
     * Uri compared by isDifferentFromLastBad: when a live stream's uri equals it, onPrepareDialog
     * shows the item's own info without starting a MetadataTask. Being volatile, a write from any
     * thread is visible to later reads on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched, or null when no lookup is pending; it is saved as a
     * parcelable so onCreate can tell that a lookup was under way before recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Vertical scroll offset of the info dialog's text, captured from the live view on save and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts of the info dialog's sections; onPrepareDialog hides a section whose value is null or
     * empty, except the title, which falls back to a fixed text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Cache reconciliation task; onStop cancels it when one is set.
     */
    private PlaylistCacheTask currentCacheTask;

    /**
     * Track index requested by the launch intent's AutoPlayTrack extra, or -1 for none; it is
     * consumed once, by whichever of onServiceConnected and refreshAdapter first has both a
     * playlist and a bound service.
     */
    private int autoPlayTrack;
    /**
     * Requests that track 0 start on a fresh launch that did not come from a notification; cleared
     * on the same paths that clear autoPlayTrack.
     */
    private boolean autoPlayPending;
    /**
     * Local-broadcast receivers created and registered in onStart and unregistered and nulled in
     * onStop, so each is registered at most once while the activity is started.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    /**
     * Accent color, -1 until onCreate asks AppUtils for it; it is also passed to
     * AppUtils.getAppName when share text falls back to the app name.
     */
    int accentColor;
    /**
     * Ringtone request waiting on a permission answer: the code is the sound type 1, 2 or 3, which
     * doubles as the permission request code, and the slot is the track index; both are -1 when
     * nothing is pending.
     */
    private int pendingPermissionCode;
    private int pendingPermissionSlot;
    private TextView currentTimeView;
    /**
     * View references filled lazily by the setters below; trackTitleView is nulled in playTrackAt
     * and onStop so the next setTrackTitle looks the view up again.
     */
    private TextView trackTitleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedForConfigChange;

    /**
     * Replaced in onStart by the value from PodcastPreferences; STREAM until then.
     */
    private PlayerType playerType;
    /**
     * Bound playback service; null before the first connection and after onDestroy.
     */
    private AudioService audioService;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one already on
     * screen.
     */
    private Toast toast;
    /**
     * iconColor tints the shuffle and repeat indicators in their inactive state; primaryColor
     * tints the transport controls, the labels and the active indicators.
     */
    private int iconColor;
    private int primaryColor;
    /**
     * serviceBound holds from onServiceConnected until unbinding or disconnection; serviceStarting
     * marks a bind already requested so onStart does not bind a second time before the connection
     * arrives.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    private ServiceConnection playbackConnection;
    /**
     * Cache service reached through cacheConnection; while it is null, cache actions start
     * AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection;

    /**
     * Flags gating the context-menu entries and their handlers: ringtone, notification and alarm
     * start false and share starts true, and no code in this class changes them.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Keeps the options menu's share entry when true and removes it when false.
     */
    private boolean shareEnabled;
    /**
     * Last text given to setTrackTitle; compared with the no_track string to decide whether a
     * title may be overwritten, and saved across recreation under StatusText.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * Blinks the elapsed-time label while playback is paused; its runnable flips the label's
     * visibility on each run, and stopBlinking leaves the label visible.
     */
    private Blinker blinker;
    private boolean blinkVisible;
    /**
     * Created along with the activity, so runnables posted to it run on the main thread's looper.
     */
    private final Handler handler;
    /**
     * Copies the service position into the seek bar and elapsed-time label and reposts itself
     * every 1000 ms for as long as the service reports playing.
     */
    private Runnable progressUpdater;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation;

    {
        // Instance initializer: runs before the constructor body and gives every -1 sentinel field
        // its "none" value.
        accentColor = -1;
        pendingPermissionCode = -1;
        pendingPermissionSlot = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        // Starting tint values used until applyThemeColor computes theme colors; when the toolbar
        // theme attribute resolves to 0 and no swatch color arrives, primaryColor keeps this
        // value.
        primaryColor = -536870913;
        iconColor = -536870913;
        serviceBound = false;
        serviceStarting = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareEnabled = true;
        blinkVisible = false;

        // Playback connection: on connect it takes over the service, reconciles the two playlists,
        // refreshes the controls and carries out any pending auto-play.
        playbackConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder carries the service through serviceRef; the null checks that follow
                // cover a reference that yields nothing.
                audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                serviceBound = true;
                // The controls are refreshed before the playlists are reconciled, so they first
                // reflect whatever the service is already playing.
                updatePlayerUi();
                // A service paused on this activity's playlist restarts the elapsed-time blink.
                if (audioService != null && isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused
                            && blinker != null) {
                        blinker.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes this activity's playlist
                    // without starting playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // When the service already holds the same playlist, the activity adopts
                        // the service's object so the list shows the service's current index and
                        // state.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                    // An explicit track from the launch intent wins over the generic auto-play of
                    // track 0. Both flags are cleared so a later reconnect does not start playback
                    // again.
                    // As in refreshAdapter, auto-play never interrupts playback of some other
                    // playlist.
                    final boolean mayAutoPlay = audioService.isStopped() == true
                            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    // Example: launched with AutoPlayTrack 4 while the service is stopped, track 4
                    // plays and both flags clear; launched the same way while the service is
                    // paused on this playlist, nothing plays but the flags still clear.
                    if (autoPlayTrack >= 0) {
                        if (mayAutoPlay) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        if (mayAutoPlay) {
                            playTrackAt(0);
                        }
                        autoPlayPending = false;
                    }
                }
                // The indicators follow the persisted modes rather than the service's, so they
                // agree with getPlaylistMode and getRepeatMode.
                updateShuffleIcon(getPlaylistMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };
        // Cache connection: once connected it selects audio_cache.dat and then requests loading of
        // this screen's own cache file.
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                cacheBound = true;
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.requestLoad("Audio232655_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Also forgets pendingTrackInfo, which no other code in this class sets.
                cacheBound = false;
                pendingTrackInfo = null;
            }
        };
        blinker = new Blinker(new Runnable() {

            @Override
            public final void run() {
                // Until setCurrentTimeText has looked the label up, the blink runnable does
                // nothing.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    // Visibility is applied before the flag flips, so successive runs alternate
                    // between visible and invisible.
                    blinkVisible = !blinkVisible;
                }
            }
        });
        handler = new Handler();
        progressUpdater = new Runnable() {

            @Override
            public final void run() {
                final AudioService service = audioService;
                if (service == null || seekBar == null) {
                    return;
                }
                // A position of -1 means the service has none; the label then reads 0:00.
                int seekPos = service.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
                else {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText("0:00");
                }
                // Rescheduling ends by itself once playback stops; updatePlayerUi posts the
                // runnable again when the service is playing.
                if (service.isPlaying() == true) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        };
        displayRotation = -1;
        autoPlayTrack = -1;
    }


    public Audio232655() {
    }

    /**
     * Builds "audio_event" from the lower-cased type name; callers here discard the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Below API 23 there is no runtime write-settings check, so true is returned; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = android.provider.Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }


    /**
     * Sets the ringtone, notification or alarm sound from track slot once the external-storage
     * write permission is held, asking for it when missing. type 1, 2 or 3 selects the sound kind
     * and is also the permission request code, so onRequestPermissionsResult can map the answer
     * back to a sound type; the pending code and slot stay set until an answer arrives.
     */
    private void checkPermissionAndSetRingtone(final int type, final int slot) {
        pendingPermissionCode = type;
        pendingPermissionSlot = slot;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs only when the permission is
        // missing.
        if (permission != 0) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When the system asks for a rationale, a confirm dialog comes first: OK requests the
            // permission, while Cancel or dismissing the dialog drops the pending request.
            if (shouldShowRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio232655.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionSlot = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionSlot = -1;
                    }
                });
            }
            else {
                // No rationale needed, so the permission is requested straight away with type as
                // the request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // Permission already held: the sound is set at once and the pending pair cleared; a
            // type other than 1, 2 or 3 sets nothing.
            switch (type) {
                case 1:
                    setRingtoneFromTrack(slot, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(slot, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(slot, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingPermissionSlot = -1;
        }
    }

    /**
     * Starts the refresh spinner by expanding the refresh item's action view; if the menu is not
     * built yet, refreshSpinning stays true so onCreateOptionsMenu starts it later.
     */
    private void updateRefreshItem() {
        refreshSpinning = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
    }

    /**
     * Asks the manager service to expand the playlist from the resource arrays and save the result
     * to Audio232655_playlist.json. The template playlist is handed over through the static
     * setCurrentPlaylist before the intent starts, and the outcome comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps071.Audio232655.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio232655_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio232655/playlist_651737_57219_232655";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        // The class name is the playlist id; onCreate's build from resources uses the same id.
        expander.playlistId = getClass().getName();
        Audio232655_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILES_RES_ID", R.array.Audio232655_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio232655_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio232655_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio232655_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME", "Audio232655_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner keeps running until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        updateRefreshItem();
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds; the answer
     * arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (which leads to expandPlaylist) or ERROR.
     */
    private void startPlaylistLoad(final long maxAge) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps071.Audio232655.PlaylistManager.action.LOAD", null, this, Audio232655_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME", "Audio232655_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Plays the track at trackIndex of this activity's playlist. The index is set on the playlist
     * first, even when playback cannot start, and nothing is sent without an adapter item at that
     * index and a bound service.
     */
    private void playTrackAt(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem track = adapter != null ? ((AudioItem)((PlaylistAdapter)adapter).getItem(trackIndex)) : null;
        if (track == null || audioService == null) {
            return;
        }
        // The service receives this playlist before the play intent, so the index in the intent
        // refers to it.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Makes the next setTrackTitle look the title view up again.
        trackTitleView = null;
        // Not yet bound: binding with the same intent lets onServiceConnected refresh the controls
        // once the service arrives.
        if (serviceBound != true) {
            serviceStarting = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updatePlayerUi();
    }

    /**
     * False for a null description or one equal to lastBadHtml, true otherwise.
     */
    private boolean isDifferentFromLastBad(String description) {
        boolean result = (description != null && !description.equals(lastBadHtml)) ? true : false;
        return result;
    }

    /**
     * Stores the texts of the info dialog from item and optional stream statistics, then shows
     * dialog 2 from the handler's thread. The pending lookup references are cleared first because
     * the result has arrived.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {

            @Override
            public final void run() {
                // Removes progress dialog 3 before the info dialog appears.
                removeDialog(3);
                String shoutcastInfo = "";
                // ShoutcastInfo.empty() is compared by reference, so only that exact object counts
                // as having no statistics.
                if (info != null && info != ShoutcastInfo.empty()) {
                    String lineEnd = System.getProperty("line.separator");
                    // Example: item title "Radio" with a stream title "Song" gives "Radio", two
                    // line separators, then "Song"; an empty stream title leaves just "Radio".
                    if (info.getTitle().length() > 0) {
                        trackInfoTitle = item.title + lineEnd + lineEnd + info.getTitle();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    // The statistics text has five lines: online or offline from status, current
                    // and unique listeners, peak listeners, maximum listeners and bitrate.
                    shoutcastInfo = Audio232655.this.getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + lineEnd
                            + Audio232655.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + lineEnd
                            + Audio232655.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnd
                            + Audio232655.this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnd
                            + Audio232655.this.getString(R.string.metadata_bitrate, info.bitrate);
                }
                else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcastInfo;
                // Artist, album and year are blanked, so onPrepareDialog hides those three
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A newly filled info view starts scrolled to its top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isDifferentFromLastBad(item.uri);
            }
        });
    }

    /** Ends the running track-info lookup. */
    void closeMetadataRetriever() {
        pendingTask = null;
        pendingItem = null;
    }

    /** Starts the info dialog's text at its top. */
    void sendClearShoutcastInfoSignal() {
        trackInfoScrollY = 0;
    }

    /** Scrolls the track list to the current track. */
    void panTracksDisplay() {
        // Scrolls only when the current index is valid; -1 or an out-of-range index leaves the
        // list where it is.
        if (playlist != null && recyclerView != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            recyclerView.scrollToPosition(playlist.getCurrentIndex());
        }
    }

    /**
     * Builds share text for a track: the title, then artist, album and year in parentheses joined
     * by commas, then the uri when showsUri is true, all wrapped in the listening_to string.
     * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". Without a
     * title the uri alone is used, and with neither the listening_to string gets an empty
     * argument.
     */
    private String buildListeningText(final AudioItem track) {
        String trackStr = "";
        if (track != null && track.title != null && track.title.length() > 0) {
            trackStr = track.title;
            boolean haveArtist = track.artist != null && track.artist.length() > 0;
            boolean haveAlbum = track.album != null && track.album.length() > 0;
            boolean haveYear = track.year != null && track.year.length() > 0;
            if (haveArtist || haveAlbum || haveYear) {
                trackStr += " (";
                if (haveArtist) {
                    trackStr += track.artist;
                    if (haveAlbum) {
                        trackStr += ", " + track.album;
                    }
                    if (haveYear) {
                        trackStr += ", " + track.year;
                    }
                }
                else if (haveAlbum) {
                    trackStr += track.album;
                    if (haveYear) {
                        trackStr += ", " + track.year;
                    }
                }
                else if (haveYear) {
                    trackStr += track.year;
                }
                trackStr += ")";
            }
            // The uri is appended only on the titled path; the untitled path uses the uri by
            // itself.
            if (track.showsUri() == true) {
                if (trackStr.length() > 0) {
                    trackStr += " ";
                }
                trackStr += track.uri;
            }
        }
        else if (track != null && track.uri != null && track.uri.length() > 0) {
            trackStr = track.uri;
        }
        String sz = getString(R.string.listening_to, trackStr);
        return sz;
    }

    /**
     * The playlist is handed to the manager through the static setter before the SAVE intent
     * starts, so the service finds it when the intent is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps071.Audio232655.PlaylistManager.action.SAVE", null, this, Audio232655_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME", "Audio232655_playlist.json");
        Audio232655_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when there is a service, this activity has a playlist and the service's playlist
     * is the same playlist; controls, seeking, skipping and the service receiver all depend on it.
     */
    private boolean isPlayingPlaylist() {
        boolean returnValue = true;
        if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())) {
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * False only when the device reports no phone type; a missing TelephonyManager counts as
     * available.
     */
    private boolean isCellularAvailable() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Looks the label up on first use and writes only when the layout contains it.
     */
    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }


    private void setTotalTimeText(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the title survives recreation
     * through the saved state.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Needs both the blinker and the label; the label is forced visible so stopping mid-blink
     * never leaves it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
     * the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener yesNoListener,
            final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, yesNoListener)
                .setNegativeButton(android.R.string.cancel, yesNoListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for a ringtone, that the device has telephony; the first
     * failed check shows a toast and stops. On success SetRingtoneService receives the item, the
     * playlist folder and the sound type.
     */
    private void setRingtoneFromTrack(final int itemIndex, final int type) {
        String state = android.os.Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(state) == false) {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex) == true) {
                item = playlist.getItem(itemIndex);
            }
            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                if (!isCellularAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and callers here pass only the three known types.
     */
    private String getRingtoneTypeName(final int type) {
        int resId;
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
     * Tints the shuffle indicator: SEQUENTIAL resets the icon and uses iconColor, SHUFFLE uses
     * primaryColor, and any other mode resets the icon, tints it with iconColor and returns early.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        int color = iconColor;
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                // SHUFFLE keeps whichever drawable is already set and only changes the tint.
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's, updates the
     * indicator, persists the mode under PLAYLIST_MODE and shows msg when it is not empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when hasSameOrder reports that its order
                // differs from the freshly shuffled one, so a shared object is not shuffled twice.
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the change to storage before returning.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Tints the repeat indicator: ONE_TRACK swaps in the repeat-one icon, ONE_TRACK and ALL_TRACKS
     * end tinted with primaryColor, and OFF with iconColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        int color = iconColor;
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return;
        }
    }

    /**
     * Sets the repeat mode on the service and the playlist, updates the indicator and persists it
     * under REPEAT_MODE; a null or empty msg shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Stores the pending request, then asks through a confirm dialog for write-settings access; OK
     * opens the system's manage-write-settings screen for this package with request code 50, which
     * onActivityResult handles, and Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(final int type, final int slot) {
        pendingPermissionCode = type;
        pendingPermissionSlot = slot;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps071"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionSlot = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionSlot = -1;
            }
        });

    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, and with a playlist also
     * its player state and current index, in the activity's private preferences; refreshAdapter
     * reads listIndex back to restore the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Shows nothing for a null or empty message.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes, separate from the
     * activity-private preferences used by savePlaybackState and refreshAdapter.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps071.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the persisted shuffle mode, SEQUENTIAL when none was stored. The playlist, service
     * and SEQUENTIAL fallbacks apply only when the preferences object is null, and a stored name
     * that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup for the repeat mode with OFF as the default; an unknown stored name likewise
     * throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Computes primaryColor and iconColor and tints the controls. A color of -1 takes the toolbar
     * theme's text color, or keeps the current primaryColor when the theme attribute resolves to
     * 0; iconColor becomes the theme's inactive variant of primaryColor, or primaryColor itself
     * without a theme. The indicators get iconColor, everything else primaryColor.
     */
    private void applyThemeColor(final int color) {
        int primaryColor;
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
                this.primaryColor = primaryColor;
            }
            else {
                primaryColor = this.primaryColor;
            }
        }
        else {
            primaryColor = color;
            this.primaryColor = primaryColor;
        }
        iconColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), primaryColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * The pause button replaces the play button only while playing and while the service is on
     * this playlist; play shows otherwise, even when the service plays another playlist.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean showPauseButton = (isPlaying && isPlayingPlaylist()) ? true : false;
        ImageButton button = null;
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        button = playButton;
        if (button != null) {
            button.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        button = pauseButton;
        if (button != null) {
            button.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Collapses the action view and clears the pending flag, so a later menu rebuild does not
     * restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Syncs the controls with the service. With the service on this playlist it enables seeking
     * and sets range, position, total time and title, starting progressUpdater while playing;
     * otherwise it resets the seek bar, both times to 0:00 and the title to no_track, stops
     * blinking and refreshes the list.
     */
    private void updatePlayerUi() {
        // Looked up on every call because onStop nulls seekBar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            final AudioService service = audioService;
            if (service != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (service.hasTrack() == true) {
                    // The range is the duration from the service, in the same units as getPosition
                    // and seekTo.
                    seekBar.setMax(service.getDuration());
                    // An existing title is kept unless the view, the status text or a real title
                    // is missing.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getCurrentTrackTitle());
                    }
                    int seekPos = service.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int totalTimeSecs = service.getDuration();
                    setTotalTimeText(totalTimeSecs != -1 ? TimeFormatter.format(totalTimeSecs) : "0:00");

                    if (service.isPlaying() == true) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call; only user drags act, and a drag seeks
                // the service only while it plays this playlist, though the elapsed label follows
                // the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(service.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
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
    }

   /**
    * Creates or updates the PlaylistAdapter, restores the saved scroll row, then runs any pending
    * auto-play. As in onServiceConnected, an explicit track wins over track 0, and playback starts
    * only when the service is stopped or paused on another playlist. Example: with the service
    * paused on this same playlist nothing starts, but both flags are cleared.
    */
   private void refreshAdapter() {
       if (recyclerView == null) {
           return;
       }
       final RecyclerView.Adapter adapter = recyclerView.getAdapter();
       if (adapter == null) {
           recyclerView.setAdapter(
                   new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio232655));
       }
       else {
           PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
           if (playlistAdapter != null) {
               playlistAdapter.setPlaylist(playlist);
           }
       }
       SharedPreferences prefs = getPreferences(MODE_PRIVATE);
       if (prefs != null) {
           final int listIndex = prefs.getInt("listIndex", 0);
           if (layoutManager != null) {
               layoutManager.scrollToPosition(listIndex);
           }
       }
       // Auto-play needs both a playlist and a service; otherwise the flags stay set for
       // onServiceConnected to use.
       if (playlist != null && audioService != null) {
           if (autoPlayTrack >= 0) {
               final Playlist servicePlaylist = audioService.getPlaylist();
               boolean isPlayingPlaylist = playlist.isSamePlaylist(servicePlaylist);
               if (audioService.isStopped() == true || (audioService.isPaused() && !isPlayingPlaylist)) {
                   playTrackAt(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayPending = false;
               return;
           }
           else if (autoPlayPending == false) {
               return;
           }
           final Playlist servicePlaylist = audioService.getPlaylist();
           boolean isPlayingPlaylist = playlist.isSamePlaylist(servicePlaylist);
           if (audioService.isStopped() == true || (audioService.isPaused() && !isPlayingPlaylist)) {
               playTrackAt(0);
           }
           autoPlayPending = false;
       }
   }

    // Carries the service's current track and state over to a reloaded playlist and hands it to the service
    private void syncServicePlaylistToRecyclerView(final Playlist newPlaylist) {
        // When the service holds no playlist, the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // This runs before the playlists are compared, so whatever Playlist.checkState does
                // takes effect ahead of the matches and isSamePlaylist checks below.
                Playlist.checkState();
                // When the service's playlist differs from this screen's but is the same playlist
                // as the reloaded one, its current track is located again. Example: service index
                // 3 no longer holds the service's current item, which sits at index 5 of
                // newPlaylist, so indexOf returns 5; failing that the uri is searched, and an
                // index of -1 is not applied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service on some other playlist keeps it, and nothing is handed over.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The reloaded playlist takes the service's player state before it is handed to
                // the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Binds to AudioService with the START action and player type 0; serviceStarting keeps onStart
     * from binding again before playbackConnection fires.
     */
    private void startService() {
        serviceStarting = true;
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps071.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Row click: a negative position is ignored; otherwise the row plays and a Play event is
     * logged.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio232655");
    }

    /**
     * Builds a row's context menu; the header is the track title, or a generic title when the row
     * holds no track.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    // The group id encodes the action and the item id the row position: 6 is track
                    // info, 1 ringtone, 2 notification, 3 alarm and 4 share, which
                    // onContextItemSelected decodes.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also requires telephony, matching the check in
                // setRingtoneFromTrack.
                if (ringtoneAllowed && isCellularAvailable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio232655_activity_title);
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
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen: if access is now granted and a
     * request is pending, the ringtone flow resumes with the stored type and slot; if not, the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case  50:
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings == false) {
                    pendingPermissionCode = -1;
                    pendingPermissionSlot = -1;
                }
                else if (pendingPermissionCode != -1 && pendingPermissionSlot != -1) {
                    checkPermissionAndSetRingtone(pendingPermissionCode, pendingPermissionSlot);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and indicator buttons. Play hands this playlist to the service and plays its
     * current index, or index 0 without a playlist. Previous and next go to the service while it
     * plays this playlist, and otherwise only move this playlist's index and refresh the list.
     * Shuffle toggles SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio232655");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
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
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row position, so such items go straight to the superclass.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id selects the action and the item id is the track position, as added in
        // onCreateContextMenu.
        final int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 14 and 15 both play the row and log a Play event.
            case 14:
            case 15:
                playTrackAt(item.getItemId());
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio232655");
                return true;
            // Groups 16 and 17 pause or stop, but only while the service plays this playlist and
            // the row is playable; otherwise the item is consumed with no effect.
            case 16:
                if (audioService == null || playlist == null
                        || (playlist.isSamePlaylist(audioService.getPlaylist()) == false
                        || playlist.isIndexPlayable(item.getItemId()) == false)) {
                    return true;
                }
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            case 17:
                if (audioService == null || playlist == null
                        || (playlist.isSamePlaylist(audioService.getPlaylist()) == false
                        || playlist.isIndexPlayable(item.getItemId()) == false)) {
                    return true;
                }
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            // Group 12 downloads a cacheable, non-live track, through the bound cache service or
            // else by starting AudioCacheService with a DOWNLOAD intent.
            case 12: {
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(item.getItemId());
                if (audioItem != null && audioItem.isCacheable() == true) {
                    if (audioItem.source.isLiveStream()) {
                        return true;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                    }
                    else {
                        Intent audioCacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        audioCacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", audioItem.uri);
                        audioCacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY", false);
                        startService(audioCacheIntent);
                    }
                }
                break;
            }
            // Group 11 downloads the track and plays it afterwards: a PendingIntent for
            // AudioService's PLAY action carries the track index, playlist id, manager action
            // prefix, title and a second PendingIntent that reloads the saved playlist file, and
            // it is handed to the cache service as the auto-play intent.
            case 11: {
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(item.getItemId());
                if (audioItem != null && audioItem.isCacheable() == true) {
                    if (audioItem.source.isLiveStream()) {
                        return true;
                    }
                    final int itemIndex = item.getItemId();
                    final int requestCode = IdGenerator.next();
                    final Playlist playlist2 = playlist;
                    final String title = audioItem.title;
                    final Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", itemIndex);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
                    if (playlist2 != null) {
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_ID", playlist2.id);
                    }
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio232655_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TITLE", title);
                    }
                    final Intent loadIntent = Audio232655_PlaylistManager.createLoadIntent(this,
                            "Audio232655_playlist.json");
                    final android.app.PendingIntent loadSender = PendingIntent.getService(this,
                            IdGenerator.next(), loadIntent, 0);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_LOAD_INTENT", loadSender);
                    final android.app.PendingIntent sender = PendingIntent.getService(this,
                            requestCode, playIntent, 0);
                    // Without a sender nothing could start playback later, so a toast reports it
                    // and no download begins.
                    if (sender == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                    Intent downloadIntent;
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri, false, true, sender);
                    }
                    else {
                        downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY_INTENT", sender);
                        startService(downloadIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio232655");
                }
                break;
            }
            // Group 19 deletes the track's cached copy, through the bound cache service or by a
            // DELETE intent.
            case 19: {
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(item.getItemId());
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.uri);
                    }
                    else {
                        Intent audioCacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        audioCacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", audioItem.uri);
                        startService(audioCacheIntent);
                    }
                }
                break;
            }
            // Group 13 cancels a download, and only through a bound cache service.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Group 18 resets the track's saved progress to 0; when the service plays this
            // playlist and the row is playable it also seeks to 0, and the list is refreshed only
            // if something changed.
            case 18: {
                if (playlist == null) {
                    return true;
                }
                final int itemIndex = item.getItemId();
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean changed = false;
                    if (playingThisPlaylist && playlist.isIndexPlayable(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Group 6 makes the row pendingItem and shows progress dialog 3, whose onPrepareDialog
            // starts the lookup.
            case 6: {
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(item.getItemId());
                if (audioItem != null) {
                    audioItem.source.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
                break;
            }
            // Groups 1, 2 and 3 set the ringtone, notification or alarm sound: with write-settings
            // access the storage-permission step runs at once, otherwise write-settings access is
            // requested first.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings() == true) {
                        checkPermissionAndSetRingtone(1, item.getItemId());
                    }
                    else {
                        requestWriteSettingsPermission(1, item.getItemId());
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings() == true) {
                        checkPermissionAndSetRingtone(2, item.getItemId());
                    }
                    else {
                        requestWriteSettingsPermission(2, item.getItemId());
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings() == true) {
                        checkPermissionAndSetRingtone(3, item.getItemId());
                    }
                    else {
                        requestWriteSettingsPermission(3, item.getItemId());
                    }
                }
                break;
            // Group 4 shares the row as plain text; an empty text falls back to listening to the
            // app name.
            case 4:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(item.getItemId());
                        if (track != null) {
                            String trackStr = buildListeningText(track);
                            if (trackStr.length() == 0) {
                                trackStr = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackStr);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

   /**
    * Builds the screen: inflates the controls stub, wires the buttons, sets up the list, restores
    * dialog and refresh state, reads the launch intent's auto-play extras and obtains the
    * playlist. An expandable playlist is loaded through the manager unless a load or expansion is
    * already running; otherwise the playlist is built directly from the resource arrays and shown.
    * Theme colors come last, once all views exist.
    */
   @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio232655_activity_title);
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID, so the inflated layout keeps its own root id.
            stub.setInflatedId(-1);
            final View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Local copy that also turns true when a lookup was pending; the field is set only from
        // the saved flag.
        boolean showingTrackInfo = false;
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        final Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is wanted only on a fresh launch, with no saved state, that did not
        // come from a notification.
        autoPlayPending = savedInstanceState == null && fromNotification == false;
        // With the manager idle, an expandable playlist is loaded from its saved file and a
        // non-expandable one is built from resources right away.
        if (Audio232655_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio232655_track_types,
                            R.array.Audio232655_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Max age is 24 * 60 * 60000 = 86,400,000 ms, one day, or 0 when the info dialog
                // was showing or a lookup was pending.
                final long maxAge = (!this.showingTrackInfo && !showingTrackInfo) ? (24 * 60 * 60000) : 0;
                startPlaylistLoad(maxAge);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio232655/playlist_651737_57219_232655";
                final Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this, R.array.Audio232655_track_files,
                        R.array.Audio232655_track_titles,
                        R.array.Audio232655_track_descriptions,
                        R.array.Audio232655_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // The manager is busy: on a fresh launch only the refresh flags are recomputed, and
            // while it is expanding the spinner is requested.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio232655_track_types, R.array.Audio232655_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio232655_PlaylistManager.isExpanding(this) == true) {
                updateRefreshItem();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColor for the toolbar theme's colors; onToolbarSwatchReady may apply a
        // swatch color later.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 is the track-info dialog whose OK and cancel clear showingTrackInfo; dialog 3 is an
     * indeterminate progress dialog whose cancel stops the running lookup. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogIndex) {
        Dialog dialog = null;
        switch (dialogIndex) {
            case 2:
                // Inflated each time dialog 2 is created; onPrepareDialog and onSaveInstanceState
                // reach its views through trackInfoView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
            {
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // When no task is set, cancelling only closes the dialog and pendingItem
                        // is kept.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
            }
                break;
            default:
                dialog = super.onCreateDialog(dialogIndex);
        }
        return dialog;
    }


    /**
     * Builds the options menu: share is pinned to the action bar or removed, and the refresh entry
     * stays only when needsRefresh, restarting a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup and drops the service reference; unbinding happens in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }


    /**
     * Items not handled here are offered to the superclass; share, refresh, stop and go-to-current
     * always count as handled, the repeat items only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.goto_current_track:
                // Only a toast is shown; the list is not scrolled here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
            {
                // Share text prefers the service's current title and, when showsUri is true, its
                // uri; otherwise it is built from this playlist's current item, and an empty
                // result falls back to the app name.
                String trackStr = "";
                if (audioService != null && audioService.hasTrack() == true) {
                    String title = audioService.getCurrentTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackStr = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null
                            && audioItem.showsUri() == true) {
                        if (trackStr.length() > 0) {
                            trackStr += " ";
                        }
                        trackStr += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackStr = buildListeningText(playlist.getCurrentItem());
                }
                if (trackStr.length() == 0) {
                    trackStr = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackStr);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // Scroll row and player state are saved before the expansion replaces the
                // playlist, so refreshAdapter can restore the row afterwards.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio232655");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (handled == false && super.onOptionsItemSelected(item) == true) {
            return true;
        }
        return handled;
    }

    /**
     * Saves the scroll row and player state on every pause and clears the retained-instance flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedForConfigChange = false;
    }

    /**
     * Fills a dialog each time it is shown. For dialog 2 each section (artist, album, year,
     * statistics, description) shows its heading, divider and text when its value is non-empty and
     * hides all three otherwise. For dialog 3 it starts the lookup suited to pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int dialogIndex, final Dialog dialog) {
        super.onPrepareDialog(dialogIndex, dialog);
        if (dialogIndex == 2) {
            if (showingTrackInfo == true && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title shows the track_has_no_title text instead of hiding the
                    // section.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogIndex == 3) {
            final AudioItem item = pendingItem;
            // With nothing pending, an unable-to-get-info runnable is posted instead of a lookup.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio232655_UnableToGetInfoRunnable(this));
                }
                return;
            }
            // Live streams: a uri other than lastBadHtml starts a MetadataTask, while a uri equal
            // to it shows the item's own info without a lookup.
            if (item.source.isLiveStream() == true) {
                boolean differentFromLastBad = isDifferentFromLastBad(item.uri);
                if (differentFromLastBad == true) {
                    pendingItem = item;
                    MetadataTask.Listener listener = new Audio232655_MetadataListener(this, item);
                    MetadataTask task = new MetadataTask(listener);
                    pendingTask = task;
                    task.execute(item.uri);
                    return;
                }
                if (handler != null) {
                    handler.post(new Audio232655_ShowTrackInfoRunnable(this, item));
                }
                return;
            }
            pendingItem = item;
            TrackInfoListener listener = new Audio232655_TrackInfoCallback(this, item);

            // Asset tracks are read from the app's assets; failing to open one clears the pending
            // lookup and posts the unable-to-get-info runnable.
            if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(listener);
                pendingTask = task;
                try {
                    String fileName = item.uri;
                    // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                    // folder opens "a.mp3".
                    if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                        fileName = playlist.folder + "/" + fileName;
                    }
                    AssetFileDescriptor fd = getAssets().openFd(fileName);
                    task.execute(fd);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    pendingTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Audio232655_UnableToGetInfoRunnable(this));
                    }
                    return;
                }
            }
            // Any other track is looked up from its uri by RemoteInfoTask.
            RemoteInfoTask task = new RemoteInfoTask(listener);
            pendingTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * Each time the menu is shown, checks the submenu entries that match the persisted shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                int id = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                shuffleModeItem = subMenu.findItem(id);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        shuffleModeItem = menu.findItem(R.id.repeat_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                shuffleModeItem = subMenu.findItem(id);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types set by checkPermissionAndSetRingtone; on a
     * grant the stored slot is used. Any outcome, a denial or an unrelated code included, clears
     * the pending pair.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionSlot, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionSlot, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionSlot, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionSlot = -1;
    }

    /**
     * On returning to the screen an expandable playlist is refreshed: EXPANDED status re-expands
     * it, SAVED reloads it with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio232655_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that this instance is being retained for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog texts, pending lookup, refresh flags and title under the keys onCreate
     * reads back. The scroll offset is written only while the dialog is showing, so otherwise
     * onCreate gets its default of 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo == true && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", needsRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }


    /**
     * Reads the player type, binds the service unless it is bound or binding, registers the three
     * local receivers once and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (serviceBound == false && serviceStarting == false) {
            startService();
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.Audio232655.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio232655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio232655.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio232655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio232655.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Mirror of onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, unregisters the receivers and drops the cached
     * views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && Audio232655_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }
        if (currentCacheTask != null) {
            currentCacheTask.cancel(true);
            currentCacheTask = null;
        }
        if (serviceBound == true) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // Stopping the spinner also clears refreshSpinning, so a rebuilt menu will not spin again.
        stopRefreshSpinner();
    }

    /**
     * A background color of -1 leaves the controls' background alone; the title text color is
     * always passed to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int titleTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Reconciles the cache states of the playlist's items with the files on disk and the player's state
    final class PlaylistCacheTask extends AsyncTask {

        Audio232655 activity;

        /**
         * Walks every playlist item and reconciles its cache entry, stopping early when cancelled;
         * it returns Boolean true when any entry was changed, which makes onPostExecute refresh
         * the list.
         */
        @Override
        protected final Object doInBackground(final Object[] arrays) {
            boolean cached = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With the cache preference off every file check fails, so flagged entries lose
                // their flag and downloaded ones fall back to NONE.
                boolean useCache = CachePreferences.isCacheEnabled();
                boolean autoCacheNext = CachePreferences.isAutoDownloadEnabled();
                boolean playingOurPlaylist = false;
                if (activity.audioService != null) {
                    playingOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() so that no track counts as playing.
                    AudioItem playingItem = playingOurPlaylist ? activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audio = activity.playlist.getItem(i);
                        if (audio != null) {
                            String uri = audio.uri;
                            boolean isPlayingTrack = audio.isSameAs(playingItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(uri);
                                // A flagged entry whose file is gone is unflagged; a DOWNLOADED
                                // entry is flagged when its file exists and reset to NONE
                                // otherwise.
                                if (cacheItem.flagged) {
                                    boolean exists = useCache && activity.audioCacheService != null &&
                                        cacheItem.filePath != null &&
                                        cacheItem.filePath.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.filePath)).exists();
                                    if (exists == false) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        cached = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = useCache && activity.audioCacheService != null &&
                                        cacheItem.filePath != null &&
                                        cacheItem.filePath.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.filePath)).exists();
                                    if (exists == true) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    cached = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED cacheable, non-live item starts
                                // downloading.
                                if (autoCacheNext && state == CacheItem.CacheState.QUEUED) {
                                    if (audio.isCacheable() == true && audio.source.isLiveStream() == false) {
                                        activity.audioCacheService.download(audio.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    boolean changeState = false;
                                    if (!playingOurPlaylist || !isPlayingTrack) {
                                        changeState = true;
                                    }
                                    if (changeState) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        cached = true;
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingOurPlaylist && isPlayingTrack) {
                                if (activity.audioService.isPlaying() == true) {
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    if (isStreaming == true) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    cached = true;
                                }
                                else if (activity.audioService.isPaused() == true) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    cached = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the file checks run, and no entry is given a
                    // playing state.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audio = activity.playlist.getItem(i);
                        if (audio != null) {
                            String uri = audio.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    boolean exists = useCache && activity.audioCacheService != null &&
                                        cacheItem.filePath != null &&
                                        cacheItem.filePath.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.filePath)).exists();
                                    if (exists == false) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        cached = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = useCache && activity.audioCacheService != null &&
                                        cacheItem.filePath != null &&
                                        cacheItem.filePath.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.filePath)).exists();
                                    if (exists == true) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    cached = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            Boolean changed = new Boolean(cached);

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is refreshed only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean cached = (Boolean)result;
            if (!isCancelled() && cached == true && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's broadcasts for this screen's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps071.Audio232655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist servicePlaylist = null;
                // Computed before the playlist is replaced: no service gives false, a service
                // without a playlist gives true, otherwise whether the service's playlist is the
                // same as the current one.
                boolean samePlaylist = audioService == null ? false :
                    (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true);
                // The persisted modes override whatever the loaded playlist carried.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                servicePlaylist = Audio232655_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylistToRecyclerView(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // The merged playlist is saved back right after it is loaded.
                    savePlaylist();
                    // Only a service already on this playlist, or holding none, receives the new
                    // object.
                    if (samePlaylist == true) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused
                                && blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            else if ("com.E.L.I.lab.dev3939.andapps071.Audio232655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt by expansion.
                expandPlaylist();
                return;
            }
            else if ("com.E.L.I.lab.dev3939.andapps071.Audio232655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion result: the same merge as for a load, but without saving or refreshing
                // the controls, and the spinner stops whether or not a playlist arrived.
                Playlist newPlaylist = null;
                boolean samePlaylist = audioService == null ? false :
                    (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true);
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                newPlaylist = Audio232655_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylistToRecyclerView(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist == true) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }
                }
                stopRefreshSpinner();
                return;
            }
            else if ("com.E.L.I.lab.dev3939.andapps071.Audio232655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            else if ("com.E.L.I.lab.dev3939.andapps071.Audio232655.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING acts,
                // stopping the spinner, and an unknown name makes valueOf throw.
                String value = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (value != null) {
                    status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        /**
         * Acts only while the service plays this screen's playlist, so broadcasts about another
         * playlist change nothing here.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps071.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
                // Stopped resets position and buttons and blanks a real title; Preparing shows the
                // new title with the pause button; Playing runs updatePlayerUi, which restarts
                // progressUpdater; Paused shows play and starts the blink. The list is refreshed
                // after any state, and a missing or unknown STATE extra makes valueOf throw.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps071.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates only once the seek bar has been looked up.
                if (seekBar != null) {
                    final int seekPos = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps071.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped, a real title is
                // replaced by an empty string rather than by the new text.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.E.L.I.lab.dev3939.andapps071.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.E.L.I.lab.dev3939.andapps071.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title text.
                final String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
