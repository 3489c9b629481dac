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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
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
 * Implements the click listener for the transport buttons and both adapter callbacks, so the
 * PlaylistAdapter created in refreshList reports row taps to onItemClick and long presses to
 * onCreateContextMenu on this same instance.
 */
public class Audio234360 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Mirrors the playback service's broadcasts onto the controls. Every broadcast is dropped
     * unless the service holds the same playlist as this screen, so playback started from another
     * playlist never moves this seek bar or rewrites this title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.E.L.I.lab.dev3939.andapps071.broadcast.STATE_CHANGED".equals(action))
            {
                String stateExtra = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
                // A null or unknown state name makes PlayerState.valueOf throw, so the state extra
                // has to carry the name of one of the enum's constants.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateExtra);
                switch(state)
                {
                    // A new track is being prepared: show its title, show pause instead of play,
                    // end any paused blink and zero the progress before the new position is known.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getCurrentTrackTitle());

                        updatePlayPause(true);
                        stopBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    // onStop sets seekBar to null, so a stop that arrives after a restart looks
                    // the bar up again before resetting it.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        updatePlayPause(false);
                        stopBlink();

                        // A real track title is cleared on stop, while the no-track placeholder is
                        // left as it is; other code compares statusText with that placeholder to
                        // tell the two apart.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // updateControls re-reads duration and position from the service and, while it
                    // plays, schedules progressUpdater, so the bar starts moving once this state
                    // arrives.
                    case Playing:
                        updateControls();
                        updatePlayPause(true);
                        stopBlink();
                        break;

                    // Paused starts the blinker, which flips the current-time view on each run so
                    // the paused time flashes; every other state calls stopBlink to end it.
                    case Paused:
                        updatePlayPause(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so each one rebinds against the service's
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.E.L.I.lab.dev3939.andapps071.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position shares units with the seek bar maximum, which updateControls sets
                // from getDuration, so it can be written to the bar directly and formatted for the
                // time text.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps071.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no-track string. When the service is
                // stopped and a real title is already shown, the text becomes empty before
                // setTrackTitle shows it.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                         statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    // Do not change text.
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.E.L.I.lab.dev3939.andapps071.broadcast.ERROR".equals(action))
            {
                // A broadcast without a message leaves the current title untouched.
                String error = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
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
            if (!"com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from the playlist manager started by startPlaylistLoad, expandPlaylist and
     * savePlaylist. A loaded or expanded playlist does not travel in the intent; it is read from
     * the manager's static getCurrentPlaylist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (PLAYLIST_LOADED_BROADCAST.equals(action)) {
                // Decided before the playlist field is reassigned, because the test compares the
                // service's playlist with the old one. It stays true only when a service exists
                // and either holds no playlist or holds the same list, and only then is the new
                // copy pushed to the service.
                boolean replacePlaylist = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                         !audioService.getPlaylist().isSamePlaylist(playlist)))
                    replacePlaylist = false;

                // Repeat and shuffle come from the preferences rather than from the loaded data,
                // so the user's current choice survives a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio234360_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // preserve carries the playing track's index into the new list and may hand
                    // the list to the service; refreshList then rebinds the adapter and can start
                    // a pending auto-play.
                    preserve(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the freshly loaded list back through the manager's save action, so
                    // the copy on disk carries the current modes.
                    savePlaylist();

                    // replacePlaylist can only be true when audioService was non-null, so the
                    // service is not checked again here.
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // Paused playback of this playlist starts the time blinker, matching the Paused
                    // branch of the service receiver.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if (PLAYLIST_NOT_LOADED_BROADCAST.equals(action))
            {
                // No stored playlist could be used, so the list is rebuilt from the resource
                // arrays; a PLAYLIST_EXPANDED broadcast follows through this same receiver.
                expandPlaylist();
            }
            else if (PLAYLIST_EXPANDED_BROADCAST.equals(action)) {
                // Same hand-over as a load, except that no save is requested here, because
                // expandPlaylist asks the manager to save after expanding, and updateControls is
                // not called.
                boolean replacePlaylist = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                         !audioService.getPlaylist().isSamePlaylist(playlist)))
                    replacePlaylist = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio234360_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    preserve(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no playlist came back, so the refresh indicator shown by
                // expandPlaylist is stopped either way.
                hideRefreshAction();
            }
            else if (!PLAYLIST_SAVED_BROADCAST.equals(action) && ERROR_BROADCAST.equals(action))
            {
                // Only the manager's error broadcast gets into this branch. A status extra that is
                // not a PlaylistStatus name makes valueOf throw; only an expansion error needs UI
                // work, stopping the refresh indicator.
                String statusExtra = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Private members that are serialized.

    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils, and the share paths pass it to
     * AppUtils.getAppName when they build the fallback message.
     */
    int accentColor = -1;
    /**
     * State of the track info dialog: saved in onSaveInstanceState and restored in onCreate, so a
     * dialog that was open reappears after recreation with the same texts and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a stream uri by hasNewBadHtml to choose between fetching stream metadata and
     * showing the info at once; it is saved under STATE_LAST_BAD_JSON.
     */
    volatile String lastBadHtml;
    /**
     * Track index from the launching intent, -1 meaning none. It is used once, by whichever of
     * refreshList or onServiceConnected first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Sound type and row of a set-as-sound flow, kept across the rationale dialog, the system
     * permission prompt and the write-settings screen; -1 means nothing pending, and the flow's
     * end points reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * True when the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu shows it once refreshItem is available.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean refreshPending;
    /**
     * Whether the playlist comes through the manager's load and expand rather than straight from
     * resources; it decides the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    // Private members that are not serialized.

    private final Handler handler = new Handler();

    private int rotation = -1;
    private static boolean ready = true;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    private static ActivityChecker activityChecker = new ActivityChecker();

    /**
     * Re-read from the podcast preferences in each onStart, so a change made on another screen is
     * picked up on return.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Text last given to the title view, kept apart from the view so it survives the view being
     * looked up again and is saved in the instance state; several checks compare it with the
     * no-track string to tell a real title from the placeholder.
     */
    private String statusText;
    /**
     * Created lazily by showToast and reused, so each mode change replaces the text of one toast
     * rather than creating a new one.
     */
    private Toast toast = null;

    /**
     * Both start as a translucent white and are replaced by applyToolbarColor; the active tint
     * colours the controls and modes that are on, the inactive tint the shuffle and repeat icons
     * when off.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean titleBlinkVisible = false;
    /**
     * Each run flips the current-time view between visible and invisible. titleBlinkVisible starts
     * false, so the first run hides the time and the second shows it again; stopBlink stops the
     * blinker and forces the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private TextView trackTitleView;

    /**
     * Set in onServiceConnected and cleared in onStop and onServiceDisconnected; with
     * serviceStarted it keeps onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;

    TrackInfoTask infoTask;

    /**
     * The refresh menu item, null before the menu is built or when the item was removed;
     * showRefreshAction and hideRefreshAction fall back to the progressPending flag while it is
     * null.
     */
    private MenuItem refreshItem;
    /**
     * Gate both the creation of the matching context menu entries and their handling in
     * onContextItemSelected; ringtone, notification and alarm start false, share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is kept and pinned as an icon
     * or removed.
     */
    private boolean shareEnabled = true;
    AudioItem trackInfoItem;
    private View trackInfoView;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheListener cacheTask;

    // Visual elements.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Services.
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheConnected;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The list this screen shows. onServiceConnected may swap it for the service's own instance
     * and the playlist receiver for the manager's result, so any reference held to an earlier
     * playlist goes stale.
     */
    private Playlist playlist;

    /**
     * Before API level M there is no runtime grant for writing system settings, so permission is
     * taken as held.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Treats a missing telephony manager as having a phone, so only a device reporting
     * PHONE_TYPE_NONE counts as phoneless; that hides the ringtone entry and blocks setting a
     * ringtone.
     */
    private boolean hasCellularPhone()
    {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Lower-cases the literal, giving audio_event.
     */
    private static String getEventPrefix()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; null gives false. With
     * lastBadHtml null, any stream uri gives true, so its metadata is fetched.
     */
    private boolean hasNewBadHtml(String html)
    {
        boolean result = false;
        if (html != null)
        {
            if (!html.equals(lastBadHtml))
                result = true;
        }
        return result;
    }

    /**
     * Builds share text for a playlist item. Artist, album and year that are present go in
     * parentheses after the title, joined by commas; the uri follows after a space when the item
     * shows it; with no title only the uri is used. Example: title Song, artist A, no album, year
     * 1999 gives Song (A, 1999), which is then wrapped with listening_to. A null item, or one with
     * neither title nor uri, still goes through listening_to, with an empty string.
     */
    private String describeTrack(AudioItem item)
    {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album  = item.album;
                String year   = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String detailText = title + " (";
                    if (hasArtist) {
                        detailText += artist;

                        if (hasAlbum) {
                            detailText += ", " + album;
                        }

                        if (hasYear) {
                            detailText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        detailText += album;

                        if (hasYear) {
                            detailText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        detailText += year;
                    }
                    detailText += ")";

                    title = detailText;
                }

                // The uri is added only when the item says it shows it; the space is skipped when
                // the title text is empty.
                if (item.showsUri()) {
                    if (title.length() > 0)
                        title += " ";
                    message = title + item.uri;
                }
                else {
                    message = title;
                }
            }
            else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0)
                    message = item.uri;
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for ringtones, that the device has a
     * phone; each failure shows a long toast. getSoundTypeName throws for any type other than
     * ringtone, notification or alarm, so callers pass only those RingtoneManager constants.
     */
    private void setAsSound(int trackIndex, int type)
    {
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState))
        {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null) {
                    if (item.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The ringtone service gets the item, the playlist's asset folder for
                        // locating it, and the RingtoneManager type to apply.
                        Intent setSound = new Intent(this, SetRingtoneService.class);
                        setSound.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.AUDIO_ITEM", item);
                        setSound.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setSound.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setSound);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Makes sure WRITE_EXTERNAL_STORAGE is held before setAsSound. The request type doubles as the
     * permission request code, so onRequestPermissionsResult can tell which sound to set, while
     * pendingTrackIndex keeps the row. Without permission it explains first when the platform asks
     * for a rationale, otherwise requests directly, and returns; the sound is then set from the
     * result callback.
     */
    private void handleSetSoundPermission(int type, final int trackIndex)
    {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio234360.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }

        // Permission already held: map the request code to its RingtoneManager type, set the sound
        // now and clear the pending state.
        switch(type)
        {
            case REQUEST_SET_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sends the user to the system write-settings screen for this package with request code 50.
     * onActivityResult rechecks canWriteSettings and, if granted, resumes with
     * handleSetSoundPermission using the stored pending fields; declining or cancelling the dialog
     * clears them instead.
     */
    private void handleWriteSettingsPermission(final int type, final int trackIndex)
    {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps071"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * One click listener serves both buttons and tells OK from cancel by its which argument;
     * dismissing with back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Ignores null or empty text; otherwise the single reused toast gets the new text and is
     * shown.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display-name string; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type)
        {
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
     * Sets activeTint and inactiveTint and colours the controls with them. A primaryColor of -1
     * means take the text colour of the toolbar theme attribute; if that attribute resolves to 0
     * the tint keeps its previous value. Play, pause, previous, next and the time and title texts
     * get the active tint, while shuffle and repeat start inactive until updateShuffleIcon and
     * updateRepeatIcon recolour them.
     */
    private void applyToolbarColor(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                activeTint = primaryColor;
            }
        }
        else
        {
            activeTint = primaryColor;
        }
        // Defaults the inactive tint to the active one so it is defined when the theme lookup
        // below finds nothing.
        inactiveTint = activeTint;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, theme), activeTint);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeTint);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeTint);
        ImageView previousImage = (ImageView)findViewById(R.id.prev);
        if (previousImage != null)
            previousImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeTint);
    }

    /**
     * statusText is stored even when the view is missing, so it is still saved and compared later;
     * the view is cached after the first lookup, and onStop and playTrack clear the cache.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Brings seek bar, times, title and play or pause in line with the service. The bar is looked
     * up on every call because onStop sets it to null. When the service holds this playlist and
     * has a track, the maximum is the duration, the progress the position, a -1 position or
     * duration shows 0:00, and progressUpdater is posted a second later while playing. Otherwise
     * the bar is disabled and zeroed, both times read 0:00, the title shows no-track and all rows
     * are redrawn.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces only a missing title or the placeholder, so
                    // text already set by a broadcast, such as an error message, stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getCurrentTrackTitle());

                    String currentTimeString;
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeString = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTime(currentTimeString);

                    String totalTimeString;
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                        totalTimeString = TimeFormatter.format(totalTime);
                    else
                        totalTimeString = "0:00";
                    setTotalTime(totalTimeString);

                    if (audioService.isPlaying())
                    {
                        // Starts the once-per-second refresh; progressUpdater posts itself again
                        // while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call. Only user drags seek, and only while
                // the service holds this playlist; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPause(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Looks up and caches the view once; unlike seekBar and the title view, this cache is not
     * cleared in onStop.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * SEQUENTIAL, and any other mode through the shared default, shows the shuffle drawable in the
     * inactive tint; SHUFFLE keeps the current drawable and switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTint;
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    color = activeTint;
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, reshuffling on
     * SHUFFLE. The mode is committed under PREF_PLAYLIST_MODE, which getShuffleMode reads back, so
     * icons and menus follow it; an optional toast confirms the change.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist other = audioService != null ? audioService.getPlaylist() : null;
        if (other != null)
        {
            other.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's copy is reshuffled only when its order differs from ours, so a
                // copy already in our order is left as it is.
                if (playlist == null || !other.hasSameOrder(playlist))
                    other.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat drawable in the inactive tint, ONE_TRACK the repeat-one drawable
     * in the active tint, and ALL_TRACKS the plain drawable in the active tint; in that last
     * branch the primary-colour filter is replaced straight away by the active-tint filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTint;
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeTint;
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(color);
                    color = activeTint;
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Tells the service, then updates this playlist, the icon and the PREF_REPEAT_MODE preference
     * that getRepeatMode reads; the toast is shown only when a message is given, which the menu
     * handlers pass as null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * force says whether playback is running. Pause shows and play hides only when it is true and
     * the service holds this playlist, so with another playlist playing this screen shows play;
     * exactly one of the two buttons is visible.
     */
    private void updatePlayPause(boolean force)
    {
        boolean show = force && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until the current-time view has been looked up, since there is no time to make
     * visible before then.
     */
    private void stopBlink()
    {
        // Ends the paused-time blink and leaves the time shown.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once a second while it plays, copying the position to the bar and the time
     * text, then posts itself again on the seek bar. The loop ends when the service stops playing,
     * when there is no service, or when onStop has cleared the bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. Scrolls to the row
     * saved by savePosition under PREF_TOP_VIEW. With a service bound, a pending auto-play runs: a
     * launch track index takes precedence over the plain pending flag, which plays track 0. It
     * plays only when the service is stopped, or paused on another list, so playback or a pause of
     * this list is not interrupted.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio234360);
            recyclerView.setAdapter(playlistAdapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int top = prefs.getInt(PREF_TOP_VIEW, 0);
            LinearLayoutManager manager = layoutManager;
            if (manager != null)
            {
                manager.scrollToPosition(top);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSame))
                {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was played, so a later refresh or service connection
                // does not try again.
                autoPlayTrack = -1;

                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSame))
                {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Returning to a stopped screen with a manager-built playlist: refresh the ad, then re-expand
     * when the manager's recorded status is EXPANDED, or reload a SAVED copy with a one-day max
     * age; any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio234360_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Playlist exists. Expand it now.
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds AudioService and registers the three local receivers. Each receiver field is
     * null-checked and onStop sets it back to null, so each start registers a receiver once.
     * updateControls runs now to show the unbound state until playerConnection reports the
     * service.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Detect change in preferences.
        streamType = PodcastPreferences.getPlayerType(this);

        // serviceStarted is set before the bind request so a second onStart before
        // onServiceConnected does not bind again.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps071.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // These actions must match the strings AudioServiceReceiver compares against; the
            // playback state, text, position and error extras arrive on them.
            IntentFilter audioFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(PLAYLIST_LOADED_BROADCAST);
            playlistFilter.addAction(PLAYLIST_NOT_LOADED_BROADCAST);
            playlistFilter.addAction(PLAYLIST_SAVED_BROADCAST);
            playlistFilter.addAction(PLAYLIST_EXPANDED_BROADCAST);
            playlistFilter.addAction(ERROR_BROADCAST);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        updateControls();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding it, cancels the cache
     * sync, unbinds the player and unregisters the receivers. serviceStarted is reset together
     * with serviceBound so the next onStart binds again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio234360_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next updateControls and setTrackTitle look them up
        // afresh.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels a running track info lookup and drops the pending item and the service reference
     * before the base class is torn down.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A color of -1 leaves the controls' background as it is; the accent goes to
     * applyToolbarColor, where -1 means use the toolbar theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accent)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(accent);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Inflates and wires the controls, sets up the list, restores saved dialog, title and menu
     * state, reads the launch intent's auto-play extras, then picks how to get the playlist: wait
     * for a manager job already running, start a load, or build it directly from resource arrays.
     * Binding to the service happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio234360_activity_title);

        // NO_ID lets the inflated root keep the id from its own layout, which onToolbarSwatchReady
        // later looks up as R.id.music_controls to colour the background.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            // Set the resource and ID.
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            // Display the view and attach it to activity.
            View inflated = controlStub.inflate();
            if (inflated == null)
                controlStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton stop = (ImageButton)findViewById(R.id.prev);
        if (stop != null)
            stop.setOnClickListener(this);

        ImageButton fastForward = (ImageButton)findViewById(R.id.next);
        if (fastForward != null)
            fastForward.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        boolean hasTrackInfo = false;
        boolean serviceStartedFromActivity = false;
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppUtils.getAccentColor(this);

        // Restored values feed onCreateOptionsMenu through refreshPending and progressPending, and
        // the track info dialog, which the platform may reopen through onPrepareDialog.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_JSON);

            trackInfoItem = savedInstanceState.getParcelable(STATE_SAVED_ITEM);
            // A saved lookup item counts as track info in progress; it makes the playlist load
            // below pass 0 instead of a day as its maximum age.
            if (trackInfoItem != null)
                hasTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean(STATE_PROGRESS_PENDING);
            refreshPending = savedInstanceState.getBoolean(STATE_REFRESH_PENDING);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            serviceStartedFromActivity = intent.getBooleanExtra(SERVICE_STARTED, false);
        }
        // A fresh launch without the SERVICE_STARTED extra auto-plays track 0 once the service is
        // bound; a recreated activity, or one started with that extra, does not.
        autoPlayPending = savedInstanceState == null && !serviceStartedFromActivity;

        // A manager job from an earlier instance is still running: no new one is started. A fresh
        // start only recomputes expandability, and the spinner shows while expanding; the result
        // arrives through PlaylistManagerReceiver.
        if (Audio234360_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio234360_track_types,
                        R.array.Audio234360_track_files);
                refreshPending = playlistExpandable;
            }
            if (Audio234360_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio234360_track_types,
                R.array.Audio234360_track_files);
            // Passes 0 instead of a day as the maximum age when the track info dialog was showing
            // or a lookup item was saved.
            if (playlistExpandable) {
                refreshPending = true;
                boolean maxAgeZero = showingTrackInfo || hasTrackInfo;
                startPlaylistLoad(maxAgeZero ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // Not expandable: the playlist is built synchronously from the resource arrays
                // with the asset path, the stored modes and the class name as id, and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio234360/playlist_651737_57219_234360";

                expander = expander.withResources(this,
                        R.array.Audio234360_track_files,
                        R.array.Audio234360_track_titles,
                        R.array.Audio234360_track_descriptions,
                        R.array.Audio234360_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showBanner(this, contentAdLayout);

        WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 takes the tints from the toolbar theme until onToolbarSwatchReady supplies an accent
        // colour.
        applyToolbarColor(-1);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio234360_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Keeps or removes the share and refresh items. refreshItem is captured here so
     * showRefreshAction and hideRefreshAction can expand and collapse its action view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareEnabled)
        {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed, recorded in progressPending, is shown now
        // that the item is available.
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshAction();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Routes each control button. Play and pause go to the service unconditionally; previous and
     * next go to the service only when it holds this playlist, otherwise they move the local
     * index.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                // This screen's playlist is pushed to the service before play is sent with its
                // current index, or 0 without a playlist, so play starts this list even if the
                // service held another one.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio234360.this, audioService.getClass());
                    int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", currentTrackIndex);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio234360");
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio234360.this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio234360.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service holds this list, it is asked to step back; otherwise only this
                // playlist's index moves and the rows redraw, so the next play starts from there.
                if (isPlayingThisPlaylist())
                {
                    Intent previousIntent = new Intent(audioService.getPrevAction(), null, Audio234360.this, audioService.getClass());
                    startService(previousIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                // Same split as previous: the service advances its own list, otherwise this
                // playlist advances with a manual reason and the rows redraw.
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio234360.this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles on the stored preference value rather than the icon, so the button and
                // the menu entries stay in step.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
                {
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

    /**
     * Ids of the two managed dialogs: the info display and the progress shown while a lookup runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds each managed dialog once; the platform keeps it and calls onPrepareDialog before each
     * showing, which fills in the content or starts the lookup. OK and cancel clear
     * showingTrackInfo so a later recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;

                            trackInfoItem = null;

                            // Drops the kept progress dialog, so the next lookup creates it anew
                            // and onPrepareDialog starts a fresh task.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields; a section's heading,
     * divider and text hide together when its value is empty. For the progress dialog this is
     * where the lookup starts, so showing DIALOG_GETTING_TRACK_INFO with trackInfoItem set is what
     * begins one.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String titleLabelText;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleLabelText = trackInfoTitle;
                    } else {
                        titleLabelText = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(titleLabelText);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null)
                        descHeading.setVisibility(View.VISIBLE);
                    if (descLine != null)
                        descLine.setVisibility(View.VISIBLE);
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the dialog's text has been laid
                        // out, which lets the saved offset apply to the full description.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null)
                        descHeading.setVisibility(View.GONE);
                    if (descLine != null)
                        descLine.setVisibility(View.GONE);
                    if (descText != null)
                        descText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch stream metadata when hasNewBadHtml reports the uri as new;
            // otherwise the info shows at once without metadata. Other items read tags through an
            // asset file descriptor or from a remote uri. Each task reports through a listener
            // that holds this activity and the item.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (hasNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataTask.Listener trackListener = new Audio234360_MetadataListener(this, item);

                        MetadataTask shoutcastTask = new MetadataTask(trackListener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        if (handler != null) {
                            handler.post(new Audio234360_ShowTrackInfoRunnable(this, item));
                        }
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener trackListener = new TrackInfoHandler(this, item);

                    // Assets sit under the playlist's folder when one is set: folder a with uri
                    // b.mp3 opens a/b.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackListener);
                        infoTask = assetTask;
                        try {
                            String assetName = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetName = assetFolder + "/" + assetName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            // An asset that cannot be opened ends the lookup: the task and item
                            // are cleared and the unable-to-get-info runnable is posted in place
                            // of a result.
                            ex.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new UnableToGetInfoRunnable(this));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(trackListener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                // No item to look up, for example after the progress dialog was cancelled, posts
                // the unable-to-get-info runnable.
                handler.post(new UnableToGetInfoRunnable(this));
            }
        }
    }

    /**
     * Ends a lookup: the task and item are cleared at once, and the rest runs on the handler,
     * which closes the progress dialog, fills the info fields and opens the info dialog. Artist,
     * album and year are emptied; the description and a zero scroll come from the item.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;

        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Reference comparison with the shared empty instance: only real stream data
                    // fills the stream section.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");

                        String description = info.getTitle();
                        if (description.length() > 0) {
                            description = item.title + lineBreak + lineBreak + info.getTitle();
                        }
                        else {
                            description = item.title;
                        }
                        trackInfoTitle = description;

                        String onlineText;
                        // A status of 0 reads as offline and any other value as online; the
                        // listener counts and bitrate follow on their own lines.
                        boolean online = info.status != 0;
                        if (online)
                            onlineText = getString(R.string.metadata_status_online);
                        else
                            onlineText = getString(R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = onlineText + lineBreak +
                                currentListeners + lineBreak +
                                peakListeners + lineBreak +
                                maxListeners + lineBreak +
                                bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Ends the lookup: no task is running and no item is waiting for its info. */
    void clearDialogData() {
        infoTask = null;
        trackInfoItem = null;
    }

    /** A new info dialog opens at its top. */
    void updateTrackInfoFavoriteButton() {
        trackInfoScrollY = 0;
    }

    /** Shows play or pause as the service's state says. */
    void updatePlayPauseButton() {
        updatePlayPause(audioService != null && audioService.isPlaying());
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before each
     * display, so the menu follows changes made with the toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroup != null)
        {
            SubMenu shuffleSub = shuffleGroup.getSubMenu();
            if (shuffleSub != null) {
                MenuItem toggleItem = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    toggleItem = shuffleSub.findItem(R.id.shuffle_mode_off);
                } else {
                    toggleItem = shuffleSub.findItem(R.id.shuffle_mode_on);
                }
                if (toggleItem != null)
                    toggleItem.setChecked(true);
            }
        }

        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
        if (repeatGroup != null)
        {
            SubMenu repeatSub = repeatGroup.getSubMenu();
            if (repeatSub != null) {
                MenuItem toggleItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    default:
                        toggleItem = repeatSub.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        toggleItem = repeatSub.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        toggleItem = repeatSub.findItem(R.id.repeat_mode_all);
                        break;
                }
                if (toggleItem != null)
                    toggleItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries act only with a playlist and otherwise go to the superclass; shuffle entries
     * apply the mode and then still pass the item on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.repeat_mode_single)
        {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            }
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            }
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio234360.this, audioService.getClass());
                startService(stopIntent);
            }
            return true;
        }
        else if (id == R.id.refresh)
        {
            // Saves scroll position and current track first, then re-expands the playlist through
            // the manager, which shows the refresh spinner until the result arrives.
            savePosition();
            expandPlaylist();

            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio234360");
            return true;
        }
        else if (id == R.id.share)
        {
            // Prefers the service's current track: listening_to with its title unless that is the
            // placeholder, then the uri when shown. Without a track, this playlist's current item
            // is described; with nothing at all, listening_to with the app name is shared.
            // Example: the service playing Song with a hidden uri shares listening_to formatted
            // with Song.
            String shareMessage = "";
            if (audioService != null && audioService.hasTrack())
            {
                String currentTitle = audioService.getCurrentTrackTitle();
                if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
                    shareMessage = getString(R.string.listening_to, currentTitle);

                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.showsUri()) {
                    if (shareMessage.length() > 0)
                        shareMessage += " ";
                    shareMessage += current.uri;
                }
            }
            else if (playlist != null)
            {
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    shareMessage = describeTrack(current);
                }
            }

            if (shareMessage.length() == 0)
                shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(share);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * requestCode is the sound type set by handleSetSoundPermission. The sound is set only when
     * the first result is granted, using the row from pendingTrackIndex; the pending state is
     * cleared afterwards for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        boolean granted;
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                granted = false;
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        granted = true;
                }
                if (granted)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                granted = false;
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        granted = true;
                }
                if (granted)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM_SOUND:
                granted = false;
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        granted = true;
                }
                if (granted)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request 50 returns from the write-settings screen. If writing is now allowed and a request
     * is pending, the storage permission step follows; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleSetSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands a loaded playlist to the service while keeping the playing track. When the service's
     * list does not match the activity's playlist field but is the same list as the argument, the
     * index is carried over: the service's own index if it still points at the playing item,
     * otherwise the playing item's position in the new list, by identity and then by uri. Example:
     * service index 3, but the playing item now sits at 5, gives 5.
     */
    private void preserve(Playlist playlist)
    {
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                if (!currentPlaylist.matches(this.playlist)) {
                    // The service holds a different list: return without handing ours over, so
                    // that playback is not replaced.
                    if (!currentPlaylist.isSamePlaylist(playlist))
                        return;

                    int originalTrack = currentPlaylist.getCurrentIndex();
                    if (originalTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(originalTrack), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            originalTrack = playlist.indexOf(playingItem);
                            if (originalTrack == -1)
                                originalTrack = playlist.indexOfUri(playingItem.uri);
                        }
                        else {
                            originalTrack = -1;
                        }
                    }

                    if (playlist.isValidIndex(originalTrack))
                        playlist.setCurrentIndex(originalTrack);
                }
                playlist.playerState = audioService.getState();
            }

            // Reached when the service had no playlist, or ours matched or was reconciled; the
            // service now plays from our instance, starting at position 0.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * False without a service or playlist; otherwise whether the service holds the same list in
     * any state, so it is also true while stopped or paused.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, for refreshList to
     * restore, plus this playlist's player state and current index; commit writes synchronously.
     */
    private void savePosition()
    {
        if (layoutManager != null) {
            int firstVisItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisItem == -1)
                firstVisItem = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_TOP_VIEW, firstVisItem);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static slot, so it is set before the save starts;
     * the filename matches the one used by load and expand.
     */
    private void savePlaylist()
    {
        Intent save = new Intent("com.E.L.I.lab.dev3939.andapps071.Audio234360.PlaylistManager.action.SAVE", null, Audio234360.this, Audio234360_PlaylistManager.class);
        save.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME", "Audio234360_playlist.json");
        Audio234360_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * A named preference file shared for the shuffle and repeat keys, separate from the activity's
     * own getPreferences file used for scroll and track position.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences result = null;
        result = getSharedPreferences("com.E.L.I.lab.dev3939.andapps071.AudioActivity", Context.MODE_PRIVATE);
        return result;
    }

    /**
     * Reads the preference, defaulting to OFF when none was saved; valueOf throws if the stored
     * name is not a RepeatMode constant. The playlist, then the service, are consulted only when
     * the preference is missing, and OFF otherwise.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatModeString = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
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
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default and the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleModeString = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Takes the service from the binder's reference, refreshes controls and resumes the blink for
     * a paused list. Then it reconciles playlists: an empty service gets ours with auto-start off,
     * while a service already holding the same list becomes the source, and our field and adapter
     * switch to its instance so both edit one object. A pending auto-play then runs under the same
     * rule as refreshList.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateControls();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // The service starts with no tracks or none at all, so it takes ours without
                // starting playback.
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    // Update our playlist using current one, but only if they match.
                    if (playlist.isSamePlaylist(existingPlaylist)) {
                        // From here on this screen and the service share one playlist object, so
                        // index and mode changes made here reach playback directly.
                        playlist = existingPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        // Update the adapter to use the current playlist as well.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                            playlistAdapter.setPlaylist(existingPlaylist);
                        }
                    }
                }

                // See if an auto-play was pending.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Plays only when the service is stopped, or paused on another list; the flags are
                // cleared either way so auto-play happens at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; onStop checks it before unbinding.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, switches the cache service to its shared data file and asks it to load this
     * screen's cache file; on disconnect, the cache listener reference is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheConnected = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio234360_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            cacheTask = null;
        }
    };

    /**
     * Shows the banner again once the delayed ad is ready.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showBanner(this, contentAdLayout);
    }

    /**
     * Set when a bind has been requested and cleared in onStop; it keeps onStart from binding
     * again before onServiceConnected sets serviceBound.
     */
    private boolean serviceStarted = false;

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
    protected void onUserLeaveHint()
    {
    }

    /**
     * Moves this playlist to the track, then, when the adapter yields an item for that index and
     * the service exists, gives the service our playlist and sends play with the index.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter holds this same playlist, so a null item also covers an index outside the
        // list.
        AudioItem item = adapter != null ? (AudioItem)((PlaylistAdapter)adapter).getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio234360.this, audioService.getClass());
            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            trackTitleView = null;

            // Not bound yet: the play intent also serves to bind, and onServiceConnected updates
            // the controls; when already bound they are updated now.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Negative positions are ignored; any other row starts playing and logs a play event.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio234360");
    }

    /**
     * Each entry's item id is the row position and its group id the action, so
     * onContextItemSelected reads the row from getItemId and the action from getGroupId. Ringtone
     * also requires a device with a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_DETAILS, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasCellularPhone())
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids double as action codes in onContextItemSelected; the cached-item groups 11 to 19
     * are handled there as well.
     */
    private static final int MENU_GROUP_DETAILS = 6;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;

    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY_CACHED_ITEM = 11;
    private static final int MENU_GROUP_DOWNLOAD_CACHED_ITEM = 12;
    private static final int MENU_GROUP_QUEUE_CACHED_ITEM = 13;
    private static final int MENU_GROUP_PLAY_CACHED_ITEM = 14;
    private static final int MENU_GROUP_PLAY_PENDING_CACHED_ITEM = 15;
    private static final int MENU_GROUP_PAUSE_CACHED_ITEM = 16;
    private static final int MENU_GROUP_STOP_CACHED_ITEM = 17;
    private static final int MENU_GROUP_RESET_CACHED_ITEM = 18;
    private static final int MENU_GROUP_REMOVE_CACHED_ITEM = 19;

    // Permission request codes, also used as the pending sound type.
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * The item id carries the row and the group id the action; any handled group returns true and
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        if (itemId != -1)
        {
            int groupId = menuItem.getGroupId();
            // Details sets the lookup item and shows the progress dialog, whose onPrepareDialog
            // starts the lookup.
            if (groupId == MENU_GROUP_DETAILS)
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        item.source.isLiveStream();
                        trackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            // Ringtone, notification and alarm first need the write-settings grant and then
            // storage permission, each step resuming the next one.
            Intent intent = null;
            switch (groupId) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleSetSoundPermission(REQUEST_SET_RINGTONE, itemId);
                        }
                        else
                            handleWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
                    }
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleSetSoundPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                        }
                        else
                            handleWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    }
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleSetSoundPermission(REQUEST_SET_ALARM_SOUND, itemId);
                        }
                        else
                            handleWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemId);
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String message = describeTrack(item);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Builds a play intent for this row carrying the playlist id, the manager's action
                // prefix, the title and a pending load intent for the saved playlist file, and
                // wraps it in a PendingIntent that goes with the download request as its auto-play
                // intent. Without a bound cache service, the same request goes out as a DOWNLOAD
                // intent.
                case MENU_GROUP_DOWNLOAD_AND_PLAY_CACHED_ITEM:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.source.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code, so it is not merged
                            // with an earlier one for the same service and action, whose extras
                            // would differ.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;

                            Intent play = new Intent("com.E.L.I.lab.dev3939.andapps071.audio.action.PLAY", null, this, AudioService.class);
                            play.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", itemId);
                            play.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                play.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_ID", currentPlaylist.id);
                            play.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_MANAGER_PREFIX", Audio234360_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                play.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TITLE", title);
                            Intent load = Audio234360_PlaylistManager.createLoadIntent(this, "Audio234360_playlist.json");
                            play.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), load, 0));
                            PendingIntent intent2 = PendingIntent.getService(this, requestId, play, 0);
                            if (intent2 != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item.uri, false, true, intent2);
                                } else {
                                    Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY_INTENT", intent2);
                                    startService(downloadIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio234360");
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;

                // Plain download without auto-play, only for cacheable items that are not live
                // streams.
                case MENU_GROUP_DOWNLOAD_CACHED_ITEM:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.source.isLiveStream())
                        {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancels any download of the row's uri; this needs a bound cache service.
                case MENU_GROUP_QUEUE_CACHED_ITEM:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case MENU_GROUP_PLAY_CACHED_ITEM:
                case MENU_GROUP_PLAY_PENDING_CACHED_ITEM:
                    playTrack(itemId);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio234360");
                    break;

                // Pause and stop act only when the service holds this list and the row is
                // playable.
                case MENU_GROUP_PAUSE_CACHED_ITEM:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isIndexPlayable(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_GROUP_STOP_CACHED_ITEM:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isIndexPlayable(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Resets the saved progress for the row to 0; if the service holds this list and
                // the row is playable, the player also seeks to 0. Rows redraw only when something
                // changed.
                case MENU_GROUP_RESET_CACHED_ITEM:
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isIndexPlayable(itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached copy of the row's uri, directly or through a DELETE intent
                // when the cache service is not bound.
                case MENU_GROUP_REMOVE_CACHED_ITEM:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        else
        {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Saves what onCreate restores: the lookup item, the track info texts, the menu flags, the
     * expandability and the shown title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable(STATE_SAVED_ITEM, trackInfoItem);

        outState.putString(STATE_LAST_BAD_JSON, lastBadHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset of an open info dialog is read now, so reopening it scrolls back
        // to the same place.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                int scrollY = scroll.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt(STATE_TRACK_INFO_SCROLLY, scrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESC, trackInfoDescription);

        outState.putBoolean(STATE_PROGRESS_PENDING, progressPending);
        outState.putBoolean(STATE_REFRESH_PENDING, refreshPending);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Marks a configuration-change recreation in progress; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves scroll position and current track on each pause, so refreshList can restore them.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds as the
     * max-age extra; PlaylistManagerReceiver handles the outcome.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent load = new Intent("com.E.L.I.lab.dev3939.andapps071.Audio234360.PlaylistManager.action.LOAD", null, Audio234360.this, Audio234360_PlaylistManager.class);
        load.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME", "Audio234360_playlist.json");
        load.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    /**
     * Builds a playlist with only path, modes and id, and puts it in the manager's static slot;
     * the resource array ids in the intent supply the tracks. The manager is asked to save after
     * expanding, and the spinner shows until PLAYLIST_EXPANDED or an error stops it.
     */
    private void expandPlaylist()
    {
        Intent expand = new Intent("com.E.L.I.lab.dev3939.andapps071.Audio234360.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio234360_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio234360/playlist_651737_57219_234360";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        // The slot must be filled before the service starts, since the manager reads it while
        // handling the intent.
        Audio234360_PlaylistManager.setCurrentPlaylist(expander.build());

        expand.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILES_RES_ID", R.array.Audio234360_track_files);
        expand.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio234360_track_titles);
        expand.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio234360_track_descriptions);
        expand.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio234360_track_types);

        expand.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME", "Audio234360_playlist.json");
        expand.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        showRefreshAction();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records
     * progressPending so onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction()
    {
        MenuItem item = refreshItem;
        if (item != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(item);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * Collapses the action view if the item exists and clears progressPending either way, so a
     * later menu rebuild does not show the spinner again.
     */
    private void hideRefreshAction()
    {
        MenuItem item = refreshItem;
        if (item != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(item);
        }
        progressPending = false;
    }

    /**
     * Background pass that reconciles cache records with files and playback. A flagged record
     * whose file is missing, or with caching after play off, is unflagged; an unflagged downloaded
     * record is flagged when its file exists and reset to NONE otherwise. With a service, queued
     * records download when auto-download is on, playing or streaming records for other tracks
     * become STOPPED, and the current track gets PLAYING, STREAMING or PAUSED. It returns whether
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio234360 owner;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean dirty = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheAfterPlaying = CachePreferences.isCacheEnabled();
                boolean downloadAfterQueuing = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // With another list playing, the empty item is the match, so no row counts as
                    // current.
                    AudioItem matchItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = owner.playlist.size();
                    // The loop checks for cancellation on each row, so onStop's cancel ends it
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isItemCurrent = item.isSameAs(matchItem);
                            if (owner.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    boolean isCacheFileGood = false;
                                    // A file counts as good only when caching after play is
                                    // enabled and the stored path resolves to an existing file.
                                    if (cacheAfterPlaying && owner.audioCacheService != null) {
                                        if (cacheItem.filePath != null  && cacheItem.filePath.length() > 0) {
                                            File cacheFile = new File(owner.audioCacheService.getItemPath(cacheItem.filePath));
                                            if (cacheFile.exists())
                                                isCacheFileGood = true;
                                        }
                                    }
                                    if (!isCacheFileGood) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCacheFileGood = false;
                                    if (cacheAfterPlaying && owner.audioCacheService != null) {
                                        if (cacheItem.filePath != null  && cacheItem.filePath.length() > 0) {
                                            File cacheFile = new File(owner.audioCacheService.getItemPath(cacheItem.filePath));
                                            if (cacheFile.exists())
                                                isCacheFileGood = true;
                                        }
                                    }
                                    if (isCacheFileGood) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }

                                // The state read before any update above decides the queue and
                                // stop handling that follows.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAfterQueuing && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.source.isLiveStream()) {
                                            owner.audioCacheService.download(item.uri);
                                        }
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isItemCurrent) {
                                        // The playing track is no longer the current one, so mark it stopped.
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

                                        dirty = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: streaming or playing
                            // while it plays, paused while paused, and unchanged when stopped.
                            if (samePlaylist && isItemCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; playback states are left
                    // untouched.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    boolean isCacheFileGood = false;
                                    if (cacheAfterPlaying && owner.audioCacheService != null) {
                                        if (cacheItem.filePath != null  && cacheItem.filePath.length() > 0) {
                                            File cacheFile = new File(owner.audioCacheService.getItemPath(cacheItem.filePath));
                                            if (cacheFile.exists())
                                                isCacheFileGood = true;
                                        }
                                    }
                                    if (!isCacheFileGood) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCacheFileGood = false;
                                    if (cacheAfterPlaying && owner.audioCacheService != null) {
                                        if (cacheItem.filePath != null  && cacheItem.filePath.length() > 0) {
                                            File cacheFile = new File(owner.audioCacheService.getItemPath(cacheItem.filePath));
                                            if (cacheFile.exists())
                                                isCacheFileGood = true;
                                        }
                                    }
                                    if (isCacheFileGood) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the rows only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean dirty = (Boolean)result;
            if (!isCancelled() && dirty && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mode keys live in getPrefs; listIndex, currentTrack and playerState go to the activity's own
     * preferences through savePosition.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_TOP_VIEW = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_SAVED_ITEM = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_JSON = "LastBad7Html";
    private static final String STATE_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_PENDING = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Launch intent extras read in onCreate: the track to auto-play and whether auto-play of track
     * 0 is suppressed.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String SERVICE_STARTED = "fromNotification";

    /**
     * Actions registered for PlaylistManagerReceiver; they must match what the manager sends for
     * load, expansion, save and error.
     */
    private static final String PLAYLIST_LOADED_BROADCAST = "com.E.L.I.lab.dev3939.andapps071.Audio234360.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.E.L.I.lab.dev3939.andapps071.Audio234360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.E.L.I.lab.dev3939.andapps071.Audio234360.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.E.L.I.lab.dev3939.andapps071.Audio234360.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = "com.E.L.I.lab.dev3939.andapps071.Audio234360.PlaylistManager.broadcast.ERROR";

}
