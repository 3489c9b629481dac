/*
 * Runs the audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle and repeat controls, backed by a bound AudioService for playback and a bound
 * AudioCacheService for downloads. The playlist comes from Audio232697_PlaylistManager, either
 * loaded from a saved JSON file or expanded from resource arrays, and each result arrives as a
 * local broadcast that replaces the playlist field and hands it to the service. The playlist
 * field, the audioService reference and the repeat and shuffle modes kept in shared preferences
 * are the state every handler reads. onCreate builds the views and starts the load or expansion.
 * onStart binds the service and registers the receivers, and onStop unbinds, unregisters and
 * saves. A context menu on each row leads to ringtone setting through a two-step permission chain,
 * sharing, cache actions and a track-info dialog whose fetch starts when the progress dialog is
 * prepared.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as its own click listener and as the PlaylistAdapter's item-click and context-menu
 * listener, so row taps arrive in onItemClick and row long-presses in onCreateContextMenu.
 */
public class Audio232697 extends com.E.L.I.lab.dev3939.andapps071.AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Bundle key under which lastBadHtml survives recreation; onCreate reads it back.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the live player
     * state, off the main thread. It returns true when any entry was changed, and onPostExecute
     * then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio232697 activity;

        /**
         * Keeps a direct reference to the activity and reads its playlist and services from the
         * background thread.
         */
        CacheSyncTask(Audio232697 activity) {
            this.activity = activity;
        }

        protected final Boolean doInBackground(Void... voids) {
            // Without both a playlist and a cache service there is nothing to reconcile, so false
            // is returned and no redraw happens.
            if(this.activity.playlist == null || this.activity.cacheService == null) {
                if(this.activity.playlist != null) {
                    AudioCacheService cacheService = this.activity.cacheService;
                }
                return new Boolean(false);
            }
            boolean changed = false;
            // Both settings are read once per run, so every item in this pass is judged against
            // the same values. cleanupQueued holds the auto-download setting.
            boolean cacheEnabled = CachePreferences.isCacheEnabled();
            boolean cleanupQueued = CachePreferences.isAutoDownloadEnabled();

            // With an audio service, the playing, streaming and paused marks are also reconciled.
            // Without one, the else branch runs only the file checks.
            if(this.activity.audioService != null) {
                boolean isPlaylistActive = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                // When the service is playing a different playlist, an empty item stands in for
                // the current track, so isSameAs compares against it rather than against another
                // list's track.
                AudioItem currentItem = isPlaylistActive ? this.activity.audioService.getCurrentItem(): AudioItem.empty();

                int length = this.activity.playlist.size();
                for(int i = 0; i < length; i++) {
                    // Checked before every item so that cancel(true) from onStop ends a long pass
                    // early.
                    if(this.isCancelled()) {
                        break;
                    }

                    AudioItem item = this.activity.playlist.getItem(i);
                    if(item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    boolean isCurrentItem = item.isSameAs(currentItem);

                    // Only entries the cache service reports as downloaded have their flag and
                    // state checked against the disk.
                    if(this.activity.cacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                        if(cacheItem.flagged) {
                            // A flagged entry is unflagged when caching is switched off or its
                            // file is gone. Example: a cached file deleted outside the app loses
                            // its flag on the next pass.
                            if(!cacheEnabled || !this.activity.cacheFileExists(cacheItem.filePath)) {
                                this.activity.cacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // An unflagged DOWNLOADED entry gets flagged when caching is on and
                            // the file exists. Otherwise it drops back to NONE. Both outcomes
                            // count as a change.
                            if(cacheEnabled && this.activity.cacheFileExists(cacheItem.filePath)) {
                                this.activity.cacheService.setItemFlag(uri, true);
                            } else {
                                this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // With auto-download on, a QUEUED entry starts downloading, but only for
                        // cacheable items that are not live streams. Starting a download does not
                        // mark the pass as changed.
                        if(cleanupQueued && cacheState == CacheItem.CacheState.QUEUED) {
                            if(item.isCacheable() && !item.source.isLiveStream()) {
                                this.activity.cacheService.download(item.uri);
                            }
                        } else if(cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING mark left on anything other than the current
                            // item of the active playlist is turned into STOPPED, which clears
                            // marks left from an earlier track or another playlist.
                            if(!isPlaylistActive || !isCurrentItem) {
                                this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The current item of the active playlist takes its mark from the service:
                    // STREAMING or PLAYING while playing, PAUSED while paused. This runs whether
                    // or not the item is downloaded, and it marks the pass as changed even when
                    // the state was already the same.
                    if(isPlaylistActive && isCurrentItem) {
                        if(this.activity.audioService.isPlaying()) {
                            this.activity.cacheService.setItemStatus(uri, this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            changed = true;
                        } else if(this.activity.audioService.isPaused()) {
                            this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without an audio service only the disk-consistency checks from the branch above
                // are repeated; the play-state marks are left untouched.
                int length = this.activity.playlist.size();
                for(int i = 0; i < length; i++) {
                    if(this.isCancelled()) {
                        break;
                    }
                    AudioItem item = this.activity.playlist.getItem(i);
                    if(item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    if(this.activity.cacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                        if(cacheItem.flagged) {
                            if(!cacheEnabled || !this.activity.cacheFileExists(cacheItem.filePath)) {
                                this.activity.cacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if(cacheEnabled && this.activity.cacheFileExists(cacheItem.filePath)) {
                                this.activity.cacheService.setItemFlag(uri, true);
                            } else {
                                this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        /**
         * A cancelled pass leaves the UI alone; any changes it already made reach the list on the
         * next redraw.
         */
        @Override
        protected final void onCancelled() {
        }

        protected final void onPostExecute(Boolean changed) {
            // Runs on the main thread. The list is redrawn only when the pass finished uncancelled
            // and changed something.
            if(!this.isCancelled() && changed.booleanValue()) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Cache reconciliation task; onStop cancels it and clears this reference.
     */
    private Audio232697.CacheSyncTask metadataTask;
    /**
     * Item whose track-info lookup is pending. It is saved under GETTING_TRACK_INFO, restored in
     * onCreate and read by onPrepareDialog to start the fetch.
     */
    AudioItem pendingItem;
    /**
     * Compared by hasNewHtml to decide whether a live stream's metadata must be fetched. Declared
     * volatile, so a write from one thread is seen by reads on others.
     */
    volatile String lastBadHtml;
    /**
     * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedConfig;
    /**
     * Records a refresh-progress request made before the refresh menu item existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressWanted;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether the refresh menu item is kept. It is set only when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * The track-info fields are what onPrepareDialog shows; onSaveInstanceState and onCreate carry
     * them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is open; its OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * Running info lookup. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Whether the playlist is built by the playlist manager, which enables load, save and refresh,
     * or built directly from resources.
     */
    private boolean playlistExpandable;

    private static boolean initialFlag = true;

    /**
     * Builds share text for one item. With a title the result is "title (artist, album, year)",
     * leaving out empty parts, plus the URI when showsUri is true. Without a title it falls back
     * to the URI. The text is then wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String describeText = "";
        if(item != null) {
            String itemTitle = item.title;
            String itemArtist;
            String itemAlbum;
            String itemYear;
            boolean hasArtist;
            boolean hasAlbum;
            boolean hasYear;
            if(itemTitle != null && itemTitle.length() > 0) {
                itemArtist = item.artist;
                itemAlbum = item.album;
                itemYear = item.year;
                hasArtist = itemArtist != null && itemArtist.length() > 0;
                hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                hasYear = itemYear != null && itemYear.length() > 0;
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                // With only album "B" it gives "Song (B)". With none of the three no parentheses
                // are added.
                if(hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if(hasArtist) {
                        itemTitle = itemTitle + itemArtist;
                        if(hasAlbum) {
                            itemTitle = itemTitle + ", " + itemAlbum;
                        }
                        if(hasYear) {
                            itemTitle = itemTitle + ", " + itemYear;
                        }
                    } else if(hasAlbum) {
                        itemTitle = itemTitle + itemAlbum;
                        if(hasYear) {
                            itemTitle = itemTitle + ", " + itemYear;
                        }
                    } else if(hasYear) {
                        itemTitle += itemYear;
                    }

                    itemTitle += ")";
                }

                // Example: "Song (A)" with a shown URI becomes "Song (A) " followed by the URI.
                if(item.showsUri()) {
                    if(itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
            } else {
                // itemArtist is reused to hold the URI, and an empty or null URI leaves the text
                // empty.
                itemArtist = item.uri;
                itemTitle = "";
                if(itemArtist != null && itemArtist.length() > 0) {
                    itemTitle = item.uri;
                }
            }

            describeText = itemTitle;
        }

        // A null item still yields the listening_to string, formatted with empty text.
        return this.getString(R.string.listening_to, new Object[]{describeText});
    }

    private boolean hasNewHtml(String html) {
        // A null lastBadHtml makes any non-null string count as new; a null argument never does.
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Clears the pending lookup, then posts the dialog work to the handler so it runs on the main
     * thread even when called from a background callback. The posted code closes the progress
     * dialog, fills the track-info fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Audio232697.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String lineSeparator = System.getProperty("line.separator");
                    String shoutcastText = "";
                    // The comparison with ShoutcastInfo.empty() is by reference, so only that
                    // exact object counts as no info.
                    if(info != null && info != ShoutcastInfo.empty()) {
                        // When the stream reports a title, it goes below the item title after a
                        // blank line. Example: item "Radio" and stream title "News" become
                        // "Radio", an empty line, then "News".
                        Audio232697.this.trackInfoTitle = info.getTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getTitle() : item.title;
                        // Builds one status line each for online or offline (status non-zero means
                        // online), current and unique listeners, peak listeners, max listeners and
                        // bitrate, joined with the platform line separator.
                        shoutcastText = Audio232697.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio232697.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + lineSeparator + Audio232697.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + lineSeparator + Audio232697.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + lineSeparator + Audio232697.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    } else {
                        Audio232697.this.trackInfoTitle = item.title;
                    }

                    Audio232697.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked so that values from an earlier dialog do
                    // not show; onPrepareDialog hides empty sections.
                    Audio232697.this.trackInfoArtist = "";
                    Audio232697.this.trackInfoAlbum = "";
                    Audio232697.this.trackInfoYear = "";
                    Audio232697.this.trackInfoDescription = item.description;
                    // A new dialog starts at the top rather than at the scroll offset kept from
                    // the previous one.
                    Audio232697.this.trackInfoScrollY = 0;
                    Audio232697.this.showingTrackInfo = true;
                    // The first showDialog creates the dialog through onCreateDialog. Each call
                    // then runs onPrepareDialog, which copies the fields into the view.
                    Audio232697.this.showDialog(DIALOG_TRACK_INFO);
                    Audio232697.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * pendingPermRequest holds the request code (1, 2 or 3) and pendingPermRequestCode holds the
     * playlist position. -1 in both means nothing is pending.
     */
    private int pendingPermRequest = -1;
    private int pendingPermRequestCode = -1;

    /**
     * Second step of the ringtone permission chain. The request is stored first so the
     * asynchronous answer can find it. With storage permission already held, the ringtone is set
     * at once. Otherwise a rationale dialog or the system prompt follows, and its answer arrives
     * in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int position) {
        this.pendingPermRequest = requestCode;
        this.pendingPermRequestCode = position;
        // A non-zero result means the permission is not granted (PERMISSION_GRANTED is 0).
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The same listener serves both buttons: -2 is the negative button and
                        // clears the request, -1 is the positive button and asks the system.
                        switch(which) {
                            case -2:
                                Audio232697.this.pendingPermRequest = -1;
                                Audio232697.this.pendingPermRequestCode = -1;
                                break;
                            case -1:
                                // The stored request code is reused, so onRequestPermissionsResult
                                // maps the answer to the same ringtone type.
                                ActivityCompat.requestPermissions(Audio232697.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio232697.this.pendingPermRequest);
                                break;
                            default:
                                Audio232697.this.pendingPermRequest = -1;
                                Audio232697.this.pendingPermRequestCode = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio232697.this.pendingPermRequest = -1;
                        Audio232697.this.pendingPermRequestCode = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        } else {
            // Request codes map to ringtone types 1→1, 2→2 and 3→4. getRingtoneTypeName rejects 3,
            // so code 3 must not be passed through unchanged.
            switch(requestCode) {
                case 1:
                    this.setAsRingtone(position, 1);
                    break;
                case 2:
                    this.setAsRingtone(position, 2);
                    break;
                case 3:
                    this.setAsRingtone(position, 4);
            }

            // The request has been served, so the pending pair is cleared to keep a later
            // permission answer from repeating it.
            this.pendingPermRequest = -1;
            this.pendingPermRequestCode = -1;
        }

    }

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Key in the activity's own preferences for the first fully visible row; refreshList scrolls
     * back to it.
     */
    private static final String SAVED_TRACK_INDEX = "listIndex";

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillisecs
     * through unchanged. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.Audio232697.PlaylistManager.action.LOAD", null, this, Audio232697_PlaylistManager.class);
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME", "Audio232697_playlist.json");
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(loadIntent);
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio232697_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * First step of the ringtone permission chain on devices that need write-settings access. OK
     * opens the system screen for this package, and onActivityResult continues with
     * requestStoragePermission. The negative button or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingPermRequest = requestCode;
        this.pendingPermRequestCode = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch(which) {
                    case -2:
                        Audio232697.this.pendingPermRequest = -1;
                        Audio232697.this.pendingPermRequestCode = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps071"));
                        // The result comes back to onActivityResult under REQUEST_WRITE_SETTINGS
                        // while the pending pair is still held.
                        Audio232697.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        Audio232697.this.pendingPermRequest = -1;
                        Audio232697.this.pendingPermRequestCode = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialogInterface) {
                Audio232697.this.pendingPermRequest = -1;
                Audio232697.this.pendingPermRequestCode = -1;
            }
        });
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        // Uses the shared static helper, keyed with "material".
        return sharedHelper.isReachable(this, "material");
    }

    /**
     * A single Toast is reused, so quick repeated taps replace the text instead of queuing a toast
     * each. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Static, so one checker is shared by all instances of this activity.
     */
    private static AndromoActivity.ActivityChecker sharedHelper = new AndromoActivity.ActivityChecker();
    private int toolbarColor;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getAccentColor.
     */
    int accentColor = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView titleView;
    private Toast toast = null;
    private static final String STATUS_TEXT = "StatusText";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String PROGRESS_WANTED = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String AUTO_PLAY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Starting colors for controls until applyTheme replaces both.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * The playlist the list shows. It is replaced by each load or expand broadcast, and by the
     * service's own instance when onServiceConnected finds the same playlist there.
     */
    private Playlist playlist;
    /**
     * serviceBound turns true in onServiceConnected. serviceStarted turns true as soon as a bind
     * is requested, so onStart and playTrack do not bind twice before the connection arrives.
     * onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private SeekBar seekBar;
    /**
     * These flags decide which context-menu entries onCreateContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide when the title may be replaced.
     */
    private String statusText;
    private Audio232697.SetRingtoneReceiver ringtoneReceiver;
    private Audio232697.AudioServiceReceiver audioServiceReceiver;
    private Audio232697.PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts only; the three receivers are registered on it in onStart and removed in
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    /**
     * Set in cacheServiceConnection; it stays null until the cache service connects, and the
     * context actions fall back to service intents while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Flipped by the blinker on each tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * main thread.
     */
    private final Handler handler = new Handler();
    private AudioCacheListener pendingDialogItem;
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the AUTO_PLAY extra, -1 when absent. It is consumed once, by refreshList or
     * onServiceConnected, whichever finds both playlist and service ready.
     */
    private int autoPlayTrack = -1;
    /**
     * Set only on a fresh launch that did not come from a notification; it starts track 0 once,
     * when the playlist and service are both ready.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * SHUFFLE tints the button with activeColor and keeps its current drawable. SEQUENTIAL and any
     * other mode reset the shuffle icon and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            int indicatorColor = this.inactiveColor;
            switch(mode) {
                case SEQUENTIAL:
                    indicatorColor = this.inactiveColor;
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    indicatorColor = this.activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            }

            // SRC_IN tinting replaces the drawable's colors with the chosen one while keeping its
            // shape.
            shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * OFF shows the plain repeat icon in inactiveColor, ALL_TRACKS shows the plain icon in
     * activeColor, and ONE_TRACK shows the repeat-one icon in activeColor. The final
     * setColorFilter call decides the color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            int indicatorColor = this.inactiveColor;
            switch(mode) {
                case OFF:
                    indicatorColor = this.inactiveColor;
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(indicatorColor);
                    indicatorColor = this.activeColor;
                    break;
                case ONE_TRACK:
                    indicatorColor = this.activeColor;
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                default:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            }

            repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the
     * indicator, stores the mode in preferences and shows the optional feedback toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedbackMessage) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist serviceList = this.audioService != null ? this.audioService.getPlaylist() : null;
        if(serviceList != null) {
            serviceList.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the activity's,
                // so a list the activity just shuffled is not shuffled a second time when the
                // service holds the same list.
                boolean isSharingList = this.playlist != null ? serviceList.hasSameOrder(this.playlist) : false;
                if(!isSharingList) {
                    serviceList.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right away,
                // for example from onPrepareOptionsMenu.
                editor.commit();
            }
        }

        // Menu handlers pass null to change the mode silently; button taps pass a message.
        if (feedbackMessage != null) {
            if (feedbackMessage.length() > 0) {
                this.showToast(feedbackMessage);
            }

        }
    }

    /**
     * Applies the repeat mode to the service and the activity's playlist, updates the indicator,
     * stores it in preferences and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (feedbackMessage != null) {
            if (feedbackMessage.length() > 0) {
                this.showToast(feedbackMessage);
            }

        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = (new AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();

    }

    /**
     * The pause button shows only when playing and the service's playlist is this one. In every
     * other case the play button shows, so another screen's playback never shows a pause control
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        if(isPlaying) {
            showPause = this.isPlayingThisPlaylist();
        }

        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Moves the seek bar and current time once a second. It posts itself again only while the
     * service is playing, so the loop ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if(Audio232697.this.audioService != null && Audio232697.this.seekBar != null) {
                int currentPosition = Audio232697.this.audioService.getPosition();
                // A position of -1 shows "0:00".
                if(currentPosition != -1) {
                    Audio232697.this.seekBar.setProgress(currentPosition);
                    Audio232697.this.setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    Audio232697.this.seekBar.setProgress(currentPosition);
                    Audio232697.this.setCurrentTime("0:00");
                }

                if(Audio232697.this.audioService.isPlaying()) {
                    Audio232697.this.seekBar.postDelayed(this, 1000L);
                }
            }

        }
    };

    /**
     * Checks external storage is mounted, a playlist exists and the index holds an item. It then
     * refuses live streams, and the phone ringtone (type 1) on devices without telephony.
     * Otherwise it hands the item, folder and type to SetRingtoneService. Each failure is a long
     * toast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if(item != null) {
                    if(item.source.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available. It is false only when the phone type
     * is 0, PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean telephonyPresent = true;
        TelephonyManager telephony = (TelephonyManager) this.getSystemService("phone");
        if(telephony != null && telephony.getPhoneType() == 0) {
            telephonyPresent = false;
        }

        return telephonyPresent;
    }

    /**
     * The view is looked up on the first call and cached after that.
     */
    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }

    }

    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }

    }

    /**
     * Moves the activity's list to the index, hands the list to the service and starts the play
     * action for that index from position 0. If the service is not bound yet, it binds with the
     * same intent, and onServiceConnected refreshes the UI; otherwise the UI is refreshed here.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item is read through the adapter, so an index the adapter cannot resolve starts
        // nothing.
        AudioItem targetItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if(targetItem != null) {
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setAutoStart(false);
                Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                startIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", index);
                this.startService(startIntent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                this.titleView = null;
                if (!this.serviceBound) {
                    this.serviceStarted = true;
                    this.bindService(startIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    this.updatePlaybackUi();
                }
            }
        }
    }

    private static String analyticsEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types to display names: 1 ringtone, 2 notification sound, 4 alarm sound. 3 and
     * any other value throw IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch(ringtoneType) {
            case 1:
                nameResId = R.string.ringtone;
                break;
            case 2:
                nameResId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                nameResId = R.string.alarm_sound;
        }

        return this.getString(nameResId);
    }

    /**
     * statusText is recorded even when the title view cannot be found, so onSaveInstanceState
     * still saves the latest text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    /**
     * Negative indexes are ignored. A valid tap plays that row and logs a Play event.
     */
    @Override
    public void onItemClick(int index) {
        if(index >= 0) {
            this.playTrack(index);
            analyticsEventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio232697");
        }
    }

    /**
     * Builds an empty playlist shell with this activity's path, stored modes and class-name id,
     * and stores it in the manager before sending the EXPAND intent. The intent carries the
     * resource arrays to expand and asks for the result to be saved to the JSON file. The result
     * returns as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.Audio232697.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio232697_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio232697/playlist_651737_57219_232697";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.playlistId = this.getClass().getName();
        Audio232697_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILES_RES_ID", R.array.Audio232697_track_files);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio232697_track_titles);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio232697_track_descriptions);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio232697_track_types);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME", "Audio232697_playlist.json");
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        // The refresh progress started here is stopped by PlaylistManagerReceiver when expansion
        // finishes or fails with ERROR_EXPANDING.
        this.startRefreshProgress();
    }

    /**
     * Installs the playlist into the adapter, creating the adapter on first use. It then restores
     * the saved scroll row and carries out any pending auto-play once both the playlist and the
     * service are present.
     */
    void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if(this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio232697);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences stateSource = this.getPreferences(MODE_PRIVATE);
        if(stateSource != null) {
            // Missing saved state scrolls to row 0.
            int index = stateSource.getInt(SAVED_TRACK_INDEX, 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        if(this.playlist != null && this.audioService != null) {
            boolean playlistHasTrack;
            if(this.autoPlayTrack >= 0) {
                playlistHasTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Reads as stopped, or paused on another playlist. Example: the service is paused
                // on this same playlist, so no auto-play happens and the user's paused spot is
                // kept. The requested track is consumed either way.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistHasTrack) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // Returns without clearing anything when neither auto-play request is pending.
                if(!this.autoPlayPending) {
                    return;
                }

                playlistHasTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistHasTrack) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }

    }

    private SharedPreferences getPrefs() {
        // One fixed preferences file name holds the repeat and shuffle modes.
        return this.getSharedPreferences("com.E.L.I.lab.dev3939.andapps071.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. Enum.valueOf either returns a constant or
     * throws on an unknown name, so the fallback chain below runs only when no preferences object
     * was returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), the playlist's player
     * state and its current index in the activity's own preferences. It runs from onPause and
     * before a refresh.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences lastState = this.getPreferences(MODE_PRIVATE);
            if (lastState != null) {
                SharedPreferences.Editor editor = lastState.edit();
                if (editor != null) {
                    editor.putInt(SAVED_TRACK_INDEX, firstVisible);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    // Keeps the service's playlist position in step with a freshly loaded copy of the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already holds this playlist's list, only the player state is copied.
        // When it holds another playlist, nothing is handed over, so that playback is not
        // replaced. Otherwise the current track is carried into the new list. Example: the service
        // sits at index 3, but the new list moved that track to 5, so indexOf (or the URI search
        // as a fallback) finds 5.
        if (this.audioService != null && newPlaylist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                if (!serviceList.matches(this.playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service reports as current; otherwise the new list is searched.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // The current index in the new list is changed only when the found index is
                    // valid, so a track missing from it (-1) leaves that index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no playlist at all, so a freshly bound service
            // receives the new list too.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private boolean cacheFileExists(String path) {
        // The stored path is resolved through the cache service before the disk check. A null or
        // empty path, or no cache service, gives false. CacheSyncTask calls this from its
        // background thread.
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getItemPath(path)).exists();
    }

    /**
     * Saves the pending lookup item, the dialog state and fields, the refresh flags and the status
     * text; onCreate reads them back under the same keys.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(this.pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, this.pendingItem);
        }

        savedInstanceState.putString(LAST_BAD7_HTML, this.lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is kept.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        savedInstanceState.putBoolean(PROGRESS_WANTED, this.progressWanted);
        savedInstanceState.putBoolean(NEED_REFRESH, this.needRefresh);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, this.playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, this.statusText);
    }

    /**
     * Expands the refresh item's action view as a progress display. If the menu does not exist
     * yet, progressWanted is set so that onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWanted = false;
        } else {
            this.progressWanted = true;
        }

    }

    /**
     * Collapses the progress view if there is one and drops any request still waiting for the
     * menu.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWanted = false;
    }

    /**
     * Keeps share as an always-shown icon when shareVisible is true, otherwise removes it. The
     * refresh item is kept only when needRefresh is set, and a progress request made earlier is
     * replayed on it.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressWanted) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and true to the superclass's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service's playlist is the same playlist as this one, whether it is
        // playing, paused or stopped.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 no runtime write-settings grant exists, so access counts as allowed.
        return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
    }

    /**
     * Makes the player bar match the service. When the service holds this playlist, it sets the
     * seek range, position, times and title and restarts the once-a-second updater. Otherwise the
     * bar is disabled and reset to "0:00" and the no_track title.
     */
    private void updatePlaybackUi() {
        // Looked up on every call, since onStop clears the field.
        this.seekBar = findViewById(R.id.seekbar);

        if(this.seekBar == null) {
            return;
        }

        if(this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                String totalTime;
                String currentTime;
                int currentPosition;
                // The title comes from the service only when nothing is shown yet or no_track is
                // shown, so now-playing or error text set by broadcasts stays in place. totalTime
                // is reused here to hold the title.
                if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    totalTime = this.audioService.getCurrentTrackTitle();
                    this.setTrackTitle(totalTime);
                }

                currentPosition = this.audioService.getPosition();
                if(currentPosition != -1) {
                    this.seekBar.setProgress(currentPosition);
                    currentTime = TimeFormatter.format(currentPosition);
                } else {
                    this.seekBar.setProgress(0);
                    currentTime = "0:00";
                }

                this.setCurrentTime(currentTime);
                // currentPosition now holds the duration, and -1 shows "0:00".
                currentPosition = this.audioService.getDuration();
                totalTime = "0:00";
                if(currentPosition != -1) {
                    totalTime = TimeFormatter.format(currentPosition);
                }

                this.setTotalTime(totalTime);
                if(this.audioService.isPlaying()) {
                    // Each call posts another update; the updater stops once playback is no longer
                    // playing.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }

            // Replaces any earlier listener. Dragging updates the time label, but seeks only while
            // the service holds this playlist.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser && Audio232697.this.audioService != null) {
                        if(Audio232697.this.isPlayingThisPlaylist()) {
                            Audio232697.this.audioService.seekTo(progress);
                        }

                        Audio232697.this.setCurrentTime(TimeFormatter.format(progress));
                    }

                }

                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            // Rows are redrawn so play marks from another playlist's session disappear.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Stores the current playlist in the manager and sends SAVE to write it to the JSON file; the
     * manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.Audio232697.PlaylistManager.action.SAVE", null, this, Audio232697_PlaylistManager.class);
        saveIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME", "Audio232697_playlist.json");
        Audio232697_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    void stopBlinking() {
        // The time view is forced visible because the blinker may have stopped on an invisible
        // phase.
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Ends a finished lookup and resets the dialog's scroll offset before the info dialog shows.
     */
    void updateTrackInfoFields() {
        this.pendingTask = null;
        this.pendingItem = null;
        this.trackInfoScrollY = 0;
    }

    /**
     * Each tick shows or hides the current-time view in turn, giving a blinking time while paused.
     * It is started on pause and stopped on prepare, play and stop.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public final void run() {
            if (Audio232697.this.currentTimeView != null) {
                TextView timeView = Audio232697.this.currentTimeView;
                int visibility = View.INVISIBLE;

                if (Audio232697.this.blinkState) {
                    visibility = View.VISIBLE;
                }

                timeView.setVisibility(visibility);
                Audio232697.this.blinkState = !Audio232697.this.blinkState;
            }

        }
    });

    /**
     * Handles the player bar buttons. Play hands the list to the service and starts at the list's
     * current index (0 with no playlist). Pause and stop send service actions. Shuffle toggles the
     * mode, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
     */
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio232697");
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else {
                if(id == R.id.prev) {
                    // When the service holds this playlist, the service changes track. Otherwise
                    // only the activity's list position moves and the rows are redrawn, without
                    // starting playback.
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if(this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }

                    this.playlist.previous();
                    RecyclerView.Adapter nextAdapter = this.recyclerView.getAdapter();
                    if(nextAdapter != null) {
                        nextAdapter.notifyDataSetChanged();
                        return;
                    }
                }

                if(id == R.id.next) {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if(this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }

                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter nextAdapter = this.recyclerView.getAdapter();
                    if(nextAdapter != null) {
                        nextAdapter.notifyDataSetChanged();
                        return;
                    }
                }

                if(id == R.id.indicator_shuffle) {
                    if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if(id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
                }
            }
        }

    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and removed
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isRingtoneSet = "com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_SET".equals(action);
            boolean isError = "com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Receives the bound AudioService through the binder's reference and refreshes the player bar.
     * It then agrees on one playlist with the service, carries out any pending auto-play and
     * updates both indicators from stored preferences.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Audio232697.this.audioService = (AudioService) binder.serviceRef.get();
            Audio232697.this.serviceBound = true;
            Audio232697.this.updatePlaybackUi();
            // A service already paused on this playlist starts the time blinking right away.
            if(Audio232697.this.audioService != null && Audio232697.this.isPlayingThisPlaylist() && Audio232697.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Audio232697.this.blinker.start();
            }

            if(Audio232697.this.playlist != null && Audio232697.this.audioService != null) {
                Playlist serviceList = Audio232697.this.audioService.getPlaylist();
                // An empty service is given this playlist without starting playback.
                if(serviceList == null || serviceList.size() == 0) {
                    Audio232697.this.audioService.setPlaylist(Audio232697.this.playlist);
                    Audio232697.this.audioService.startPosition = 0;
                    Audio232697.this.audioService.setAutoStart(false);
                } else if(Audio232697.this.playlist.isSamePlaylist(serviceList)) {
                    Audio232697.this.playlist = serviceList;
                    Audio232697.this.audioService.startPosition = 0;
                    Audio232697.this.audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio232697.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Same rule as refreshList: stopped, or paused on another playlist. Both auto-play
                // flags are cleared once the attempt is made.
                boolean canAutoPlay = Audio232697.this.audioService.isStopped() || Audio232697.this.audioService.isPaused() && !Audio232697.this.playlist.isSamePlaylist(Audio232697.this.audioService.getPlaylist());
                if(Audio232697.this.autoPlayTrack >= 0) {
                    if(canAutoPlay) {
                        Audio232697.this.playTrack(Audio232697.this.autoPlayTrack);
                    }
                    Audio232697.this.autoPlayTrack = -1;
                    Audio232697.this.autoPlayPending = false;
                } else if(Audio232697.this.autoPlayPending) {
                    if(canAutoPlay) {
                        Audio232697.this.playTrack(0);
                    }
                    Audio232697.this.autoPlayPending = false;
                }
            }

            Audio232697.this.updateShuffleIndicator(Audio232697.this.getShuffleMode());
            Audio232697.this.updateRepeatIndicator(Audio232697.this.getRepeatMode());
        }

        // Only the bound flag is reset; the service reference is kept until onDestroy.
        public final void onServiceDisconnected(ComponentName className) {
            Audio232697.this.serviceBound = false;
        }
    };

    /**
     * On connect, the cache service switches to the shared cache file, then loads this activity's
     * own cache file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio232697.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio232697.this.cacheBound = true;
            Audio232697.this.cacheService.switchFile("audio_cache.dat");
            Audio232697.this.cacheService.requestLoad("Audio232697_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
            // On disconnect the bound flag and the pending dialog item are cleared.
            Audio232697.this.cacheBound = false;
            Audio232697.this.pendingDialogItem = null;
        }
    };

    /**
     * Dispatches menu actions. The repeat options need a playlist; without one they fall through
     * to the superclass. The shuffle options leave handled false, so the superclass sees them as
     * well.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Only tells the user there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the rebuilt list returns to the same row.
                this.savePlaylistState();
                this.expandPlaylist();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio232697");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                String msg = "";
                // The share text prefers the service's current track title (not the no_track text)
                // plus its URI when shown. Next comes the activity's current item through
                // describeTrack, and the app name is the last resort.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getCurrentTrackTitle();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        msg = this.getString(R.string.listening_to, new Object[]{trackTitle});
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if(audioItem != null && audioItem.showsUri()) {
                        if(msg.length() > 0) {
                            msg = msg + " ";
                        }

                        msg = msg + audioItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    msg = this.describeTrack(this.playlist.getCurrentItem());
                }

                if(msg.length() == 0) {
                    msg = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.accentColor)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", msg);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Menu item ids carry the playlist position set in onCreateContextMenu, and group ids pick the
     * action: 6 track info, 1–3 ringtone types, 4 share, 11–19 cache and playback actions. Groups
     * this method handles return true even when their checks fail.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId != -1) {
            int groupId = item.getGroupId();
            if(groupId != 6) {
                int currentTrackIndex;
                AudioItem audioItem;
                Intent setAsIntent;
                Intent cacheIntent;
                switch(groupId) {
                    case 1:
                        if(this.ringtoneAllowed) {
                            // On API 23 and later without write-settings access, the system
                            // settings screen comes first and onActivityResult continues to the
                            // storage step. Otherwise the storage step runs directly.
                            if(Build.VERSION.SDK_INT >= 23 && !this.canWriteSettings()) {
                                this.requestWriteSettingsPermission(1, itemId);
                            } else {
                                this.requestStoragePermission(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if(this.notificationAllowed) {
                            if(Build.VERSION.SDK_INT >= 23 && !this.canWriteSettings()) {
                                this.requestWriteSettingsPermission(2, itemId);
                            } else {
                                this.requestStoragePermission(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if(this.alarmAllowed) {
                            if(Build.VERSION.SDK_INT >= 23 && !this.canWriteSettings()) {
                                this.requestWriteSettingsPermission(3, itemId);
                            } else {
                                this.requestStoragePermission(3, itemId);
                            }
                        }
                        break;
                    case 4:
                        if(this.shareAllowed) {
                            setAsIntent = null;
                            if(this.playlist != null) {
                                audioItem = this.playlist.getItem(itemId);
                                if(audioItem != null) {
                                    String shareText = this.describeTrack(audioItem);
                                    if(shareText.length() == 0) {
                                        shareText = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.accentColor)});
                                    }

                                    setAsIntent = new Intent("android.intent.action.SEND");
                                    setAsIntent.setType("text/plain");
                                    setAsIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if(setAsIntent != null) {
                                this.startActivity(setAsIntent);
                            }
                        }
                        break;
                    default:
                        boolean handled = false;
                        switch(groupId) {
                            // Downloads the track and then plays it. The PLAY intent for the
                            // service carries the index, playlist id, manager prefix, title and a
                            // pending reload of the playlist, and is wrapped in a PendingIntent
                            // given to the download.
                            case 11:
                                if(this.playlist != null) {
                                    currentTrackIndex = itemId;
                                    audioItem = this.playlist.getItem(itemId);
                                    if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                        // A fresh request code from IdGenerator keeps this
                                        // PendingIntent from matching, and so replacing, one
                                        // created for another track.
                                        int actionRequestCode = IdGenerator.next();
                                        Playlist localPlaylist = this.playlist;
                                        int trackIndex = currentTrackIndex;
                                        String title = audioItem.title;
                                        Intent localIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.audio.action.PLAY", null, this, AudioService.class);
                                        localIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", trackIndex);
                                        localIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
                                        if (localPlaylist != null) {
                                            localIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_ID", localPlaylist.id);
                                        }

                                        localIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_MANAGER_PREFIX", Audio232697_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            localIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Audio232697_PlaylistManager.buildLoadIntent(this, "Audio232697_playlist.json");
                                        localIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, actionRequestCode, localIntent, 0);
                                        if(pendingIntent != null) {
                                            if(this.cacheService != null) {
                                                this.cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                                handled = true;
                                            } else {
                                                // When the cache service is not bound, the download
                                                // goes as a DOWNLOAD intent with autoplay on and the
                                                // same PendingIntent.
                                                cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                                cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", audioItem.uri);
                                                cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY", true);
                                                cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY_INTENT", pendingIntent);
                                                this.startService(cacheIntent);
                                                handled = true;
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                }
                                break;
                            // Download only: through the bound cache service, or a DOWNLOAD intent
                            // with autoplay off when it is not bound. Live streams and
                            // non-cacheable items are skipped.
                            case 12:
                                if(this.playlist != null) {
                                    audioItem = this.playlist.getItem(itemId);
                                    if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                        if(this.cacheService != null) {
                                            this.cacheService.download(audioItem.uri);
                                            return true;
                                        }
                                        cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY", false);
                                        this.startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break;
                            // Cancelling needs the bound cache service; without it nothing is
                            // sent.
                            case 13:
                                if(this.playlist != null && this.cacheService != null) {
                                    audioItem = this.playlist.getItem(itemId);
                                    if(audioItem != null) {
                                        this.cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break;
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                handled = true;
                                break;
                            // Pause and stop act only when the service holds this playlist and the
                            // index is playable, so another screen's playback is left alone.
                            case 16:
                                if(this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isIndexPlayable(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoStart(false);
                                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(pauseIntent);
                                    return true;
                                }
                                break;
                            case 17:
                                if(this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isIndexPlayable(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoStart(false);
                                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(stopIntent);
                                    return true;
                                }
                                break;
                            // Resets a track's progress. When this playlist is active and the
                            // index playable, the player seeks to 0 and the cached progress is
                            // also zeroed. Otherwise only the cached progress is zeroed, which
                            // needs the cache service. Rows are redrawn when anything was reset.
                            case 18:
                                if(this.audioService != null && this.playlist != null) {
                                    boolean reset = false;
                                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isIndexPlayable(itemId)) {
                                        this.audioService.startPosition = 0;
                                        this.audioService.setAutoStart(false);
                                        this.audioService.seekTo(0);
                                        if(this.cacheService != null) {
                                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        reset = true;
                                    } else if(this.cacheService != null) {
                                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        reset = true;
                                    }

                                    if(reset) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if(adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break;
                            // Deletes the cached copy through the bound service, or by a DELETE
                            // intent when it is not bound.
                            case 19:
                                if(this.playlist != null) {
                                    audioItem = this.playlist.getItem(itemId);
                                    if(audioItem != null) {
                                        if(this.cacheService != null) {
                                            this.cacheService.deleteItem(audioItem.uri);
                                            return true;
                                        }
                                        cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", audioItem.uri);
                                        this.startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break;
                            default:
                                return super.onContextItemSelected(item);
                        }

                        // Only the play and download-and-play groups set handled, so only they log
                        // a Play event.
                        if(handled) {
                            analyticsEventName();
                            this.getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio232697");
                        }
                        break;
                }
            } else if(this.playlist != null) {
                AudioItem trackItem = this.playlist.getItem(itemId);
                if(trackItem != null) {
                    boolean isLiveStream = trackItem.source.isLiveStream();
                    // The item is stored first, because onPrepareDialog for the progress dialog
                    // reads it to start the lookup.
                    this.pendingItem = trackItem;
                    this.showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Applies service broadcasts to the player bar, but only while the service holds this
     * playlist, so another screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio232697.this.isPlayingThisPlaylist()) {
                if("com.E.L.I.lab.dev3939.andapps071.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.STATE");
                    int playerTypeCode = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);

                    // Preparing shows the new title and the pause button with the time reset.
                    // Paused shows play and starts blinking. Stopped resets the bar and blanks the
                    // title unless it shows no_track. Playing refreshes everything through
                    // updatePlaybackUi.
                    switch(AudioService.PlayerState.valueOf(stateName)) {
                        case Preparing:
                            if(Audio232697.this.audioService != null) {
                                Audio232697.this.setTrackTitle(Audio232697.this.audioService.getCurrentTrackTitle());
                            }

                            Audio232697.this.updatePlayPauseButtons(true);
                            Audio232697.this.stopBlinking();
                            if(Audio232697.this.seekBar != null) {
                                Audio232697.this.seekBar.setProgress(0);
                            }

                            Audio232697.this.setCurrentTime("0:00");
                            break;
                        case Paused:
                            Audio232697.this.updatePlayPauseButtons(false);
                            Audio232697.this.blinker.start();
                            break;
                        case Stopped:
                            if (Audio232697.this.seekBar == null) {
                                Audio232697.this.seekBar = Audio232697.this.findViewById(R.id.seekbar);
                            }
                            if(Audio232697.this.seekBar != null) {
                                Audio232697.this.seekBar.setProgress(0);
                            }

                            Audio232697.this.setCurrentTime("0:00");
                            Audio232697.this.updatePlayPauseButtons(false);
                            Audio232697.this.stopBlinking();
                            if(Audio232697.this.statusText != null && !Audio232697.this.statusText.equals(Audio232697.this.getString(R.string.no_track))) {
                                Audio232697.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio232697.this.updatePlaybackUi();
                            Audio232697.this.updatePlayPauseButtons(true);
                            Audio232697.this.stopBlinking();
                            break;
                        default:
                            break;
                    }

                    // Every state change also redraws the rows so the per-track play marks follow.
                    RecyclerView.Adapter adapter = Audio232697.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.E.L.I.lab.dev3939.andapps071.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio232697.this.seekBar != null) {
                        int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps071.extra.SEEK_POSITION", 0);
                        Audio232697.this.seekBar.setProgress(position);
                        Audio232697.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if("com.E.L.I.lab.dev3939.andapps071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While stopped with a real title showing, incoming
                    // text is blanked instead, matching how the Stopped state clears the title.
                    if(nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio232697.this.getString(R.string.no_track);
                    } else if(Audio232697.this.audioService != null && Audio232697.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio232697.this.statusText != null && !Audio232697.this.statusText.equals(Audio232697.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    Audio232697.this.setTrackTitle(nowPlayingText);
                } else if(!"com.E.L.I.lab.dev3939.andapps071.broadcast.TRACK_CHANGED".equals(action) && "com.E.L.I.lab.dev3939.andapps071.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio232697.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the current one
     * with the stored modes, is synced with the service and redraws the list. NOT_LOADED falls
     * back to expanding from resources, and an ERROR with ERROR_EXPANDING status stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.E.L.I.lab.dev3939.andapps071.Audio232697.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean notLoaded = "com.E.L.I.lab.dev3939.andapps071.Audio232697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            boolean expanded = "com.E.L.I.lab.dev3939.andapps071.Audio232697.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            if(loaded) {
                // Worked out before the playlist is replaced, so it records whether the service
                // held the old playlist or none at all.
                boolean sharingPlaylist = Audio232697.this.audioService != null && (Audio232697.this.audioService.getPlaylist() == null || Audio232697.this.audioService.getPlaylist().isSamePlaylist(Audio232697.this.playlist));
                Playlist.RepeatMode repeatMode = Audio232697.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio232697.this.getShuffleMode();
                Playlist newPlaylist = Audio232697_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Audio232697.this.playlist = newPlaylist;
                    Audio232697.this.playlist.repeatMode = repeatMode;
                    Audio232697.this.playlist.shuffleMode = shuffleMode;
                    Audio232697.this.syncServicePlaylist(Audio232697.this.playlist);
                    Audio232697.this.refreshList();
                    Audio232697.this.updateShuffleIndicator(Audio232697.this.getShuffleMode());
                    Audio232697.this.updateRepeatIndicator(Audio232697.this.getRepeatMode());
                    // A loaded playlist is saved straight back through the manager.
                    Audio232697.this.savePlaylist();
                    // A service that held the old playlist, or none, is given the new instance.
                    if(sharingPlaylist) {
                        Audio232697.this.audioService.setPlaylist(Audio232697.this.playlist);
                        Audio232697.this.audioService.startPosition = 0;
                    }

                    Audio232697.this.updatePlaybackUi();
                    if(Audio232697.this.audioService != null && Audio232697.this.isPlayingThisPlaylist() && Audio232697.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio232697.this.blinker.start();
                    }
                }
            } else if(notLoaded) {
                Audio232697.this.expandPlaylist();
            } else {
                if(!expanded) {
                    String playlistStatusString;
                    // Only the ERROR action reaches the status check; PLAYLIST_SAVED needs no
                    // handling.
                    if(!"com.E.L.I.lab.dev3939.andapps071.Audio232697.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.E.L.I.lab.dev3939.andapps071.Audio232697.PlaylistManager.broadcast.ERROR".equals(action)) {
                        playlistStatusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.STATUS");
                        if(playlistStatusString != null) {
                            PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusString);
                            switch(status) {
                                case ERROR_EXPANDING:
                                    Audio232697.this.stopRefreshProgress();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } else {
                    // Same as the loaded case, without saving or the full player-bar refresh. The
                    // progress stops even when no playlist arrived.
                    boolean sharingPlaylist = Audio232697.this.audioService != null && (Audio232697.this.audioService.getPlaylist() == null || Audio232697.this.audioService.getPlaylist().isSamePlaylist(Audio232697.this.playlist));
                    Playlist.RepeatMode repeatMode = Audio232697.this.getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = Audio232697.this.getShuffleMode();
                    Playlist newPlaylist = Audio232697_PlaylistManager.getCurrentPlaylist();
                    if(newPlaylist != null) {
                        Audio232697.this.playlist = newPlaylist;
                        Audio232697.this.playlist.repeatMode = repeatMode;
                        Audio232697.this.playlist.shuffleMode = shuffleMode;
                        Audio232697.this.syncServicePlaylist(Audio232697.this.playlist);
                        Audio232697.this.refreshList();
                        Audio232697.this.updateShuffleIndicator(Audio232697.this.getShuffleMode());
                        Audio232697.this.updateRepeatIndicator(Audio232697.this.getRepeatMode());
                        if(sharingPlaylist) {
                            Audio232697.this.audioService.setPlaylist(Audio232697.this.playlist);
                            Audio232697.this.audioService.startPosition = 0;
                        }
                    }

                    Audio232697.this.stopRefreshProgress();
                }
            }

        }
    }

    /**
     * Sets up the screen, restores saved state, reads the auto-play extras and starts getting the
     * playlist. An expandable playlist is loaded through the manager, while a fixed one is built
     * at once from resource arrays; if the manager is already busy, its pending broadcast delivers
     * the list.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio232697_activity_title);
        ViewStub viewStub = findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View stubInstance = viewStub.inflate();
            if(stubInstance == null) {
                viewStub.setVisibility(View.GONE);
            }
        }


        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = findViewById(R.id.recycler);
        // Tells the RecyclerView that content changes do not alter its own size, so it can skip
        // relayout on updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAccentColor(this);
        }

        boolean trackInfoPrevShowing = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            this.lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);

            this.pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if(this.pendingItem != null) {
                // A lookup still pending at save time counts like an open dialog when choosing the
                // load age below.
                trackInfoPrevShowing = true;
            }

            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored title is shown right away, before the service connects.
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            this.progressWanted = savedInstanceState.getBoolean(PROGRESS_WANTED);
            this.needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        Intent startingIntent = this.getIntent();
        if(startingIntent != null) {
            this.autoPlayTrack = startingIntent.getIntExtra(AUTO_PLAY, -1);
        }

        boolean fromNotification = false;
        if (startingIntent != null) {
            fromNotification = startingIntent.getBooleanExtra(FROM_NOTIFICATION, fromNotification);
        }

        // Auto-play happens only on a fresh launch, not after rotation or when opened from a
        // notification.
        if (savedInstanceState == null && !fromNotification) {
            this.autoPlayPending = true;
        }

        if(!Audio232697_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio232697_track_types, R.array.Audio232697_track_files);
            if(this.playlistExpandable) {
                this.needRefresh = true;
                // 2 × 43,200,000 ms is 86,400,000 ms, the same age onRestart passes. 0 is passed
                // while a track-info dialog is showing or being restored.
                this.loadPlaylist(showingTrackInfo || trackInfoPrevShowing ? 0L : 2 * 43200000L); // 24 hours in millis
            } else {
                // A fixed playlist is built directly from the resource arrays with the stored
                // modes, with no manager round trip. refreshList shows it now, and the service
                // connection handles auto-play if the service is not ready yet.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio232697/playlist_651737_57219_232697";
                expander = expander.withResources(this, R.array.Audio232697_track_files, R.array.Audio232697_track_titles, R.array.Audio232697_track_descriptions, R.array.Audio232697_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.playlistId = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            // While the manager is busy, the flags are worked out only on a fresh start, since a
            // recreated activity already restored them.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio232697_track_types, R.array.Audio232697_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if(Audio232697_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this screen.
        this.setVolumeControlStream(3);
        AdHelper.showBanner(this, findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 makes applyTheme take the control color from the toolbar theme.
        this.applyTheme(-1);
    }

    /**
     * Final step of the permission chain. Codes 1, 2 and 3 set ringtone types 1, 2 and 4 at the
     * stored position when the first result is 0 (granted). An empty result array counts as a
     * denial. The pending pair is cleared for every code.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionGranted;
        switch(requestCode) {
            case 1:
                permissionGranted = grantResults.length > 0 && grantResults[0] == 0;
                if(permissionGranted) {
                    this.setAsRingtone(this.pendingPermRequestCode, 1);
                }
                break;
            case 2:
                permissionGranted = grantResults.length > 0 && grantResults[0] == 0;
                if(permissionGranted) {
                    this.setAsRingtone(this.pendingPermRequestCode, 2);
                }
                break;
            case 3:
                permissionGranted = grantResults.length > 0 && grantResults[0] == 0;
                if(permissionGranted) {
                    this.setAsRingtone(this.pendingPermRequestCode, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermRequest = -1;
        this.pendingPermRequestCode = -1;
    }

    /**
     * On return from the write-settings screen the result code is ignored and access is checked
     * directly. With access granted and a request pending, the chain continues to the storage
     * permission. Otherwise the pending request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingPermRequest != -1 && this.pendingPermRequestCode != -1) {
                    this.requestStoragePermission(this.pendingPermRequest, this.pendingPermRequestCode);
                }
            } else {
                this.pendingPermRequest = -1;
                this.pendingPermRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showBanner(this, findViewById(R.id.contentAdLayout));
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
        // Saves the scroll row each time the screen leaves the foreground, so refreshList can
        // return to it.
        this.savePlaylistState();
        this.retainedConfig = false;
    }

    /**
     * For expandable playlists, the ad is refreshed and the list is brought up to date with the
     * manager: EXPANDED expands again, and SAVED loads with an 86,400,000 ms age. Other statuses
     * do nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio232697_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it.
        this.retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes; an unknown repeat
     * mode leaves "off" checked.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if(shuffleSubmenu != null) {
                int shuffleModeItemId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuSubItem = shuffleSubmenu.findItem(shuffleModeItemId);
                if(menuSubItem != null) {
                    menuSubItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatSubmenu;
        if(repeatItem != null) {
            repeatSubmenu = repeatItem.getSubMenu();
            if(repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                }

                MenuItem menuSubItem = repeatSubmenu.findItem(repeatModeItemId);
                if(menuSubItem != null) {
                    menuSubItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * DIALOG_TRACK_INFO is an alert around the inflated info view, kept in trackInfoView for
     * onPrepareDialog. DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog. Other ids go
     * to the superclass.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = (new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Audio232697.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio232697.this.showingTrackInfo = false;
                            }
                        })
                        .create());
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel stops the running lookup and removes the dialog, so the next
                        // showDialog builds a fresh one. With no task running, the cancel does
                        // nothing here.
                        if (Audio232697.this.pendingTask != null) {
                            Audio232697.this.pendingTask.cancel(true);
                            Audio232697.this.pendingTask = null;
                            Audio232697.this.pendingItem = null;
                            Audio232697.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Fills the info view on every showing. The title always shows, falling back to
     * track_has_no_title. Each of artist, album, year, stream status and description shows its
     * heading, divider and text only when the value is non-empty.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View trackInfoHeading;
        View trackInfoLine;
        TextView trackInfoText;
        if(id == DIALOG_TRACK_INFO) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                trackInfoText = this.trackInfoView.findViewById(R.id.title_text);
                if(trackInfoText != null) {
                    String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                    trackInfoText.setText(title);
                }

                trackInfoHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                trackInfoLine = this.trackInfoView.findViewById(R.id.artist_line);
                trackInfoText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }

                    if(trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }

                    if(trackInfoText != null) {
                        trackInfoText.setText(this.trackInfoArtist);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }

                    if(trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }

                    if(trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading = this.trackInfoView.findViewById(R.id.album_heading);
                trackInfoLine = this.trackInfoView.findViewById(R.id.album_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }

                    if(trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }

                    if(trackInfoText != null) {
                        trackInfoText.setText(this.trackInfoAlbum);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }

                    if(trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }

                    if(trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading = this.trackInfoView.findViewById(R.id.year_heading);
                trackInfoLine = this.trackInfoView.findViewById(R.id.year_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }

                    if(trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }

                    if(trackInfoText != null) {
                        trackInfoText.setText(this.trackInfoYear);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }

                    if(trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }

                    if(trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }

                    if(trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }

                    if(trackInfoText != null) {
                        trackInfoText.setText(this.trackInfoShoutcast);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }

                    if(trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }

                    if(trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading = this.trackInfoView.findViewById(R.id.description_heading);
                trackInfoLine = this.trackInfoView.findViewById(R.id.description_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }

                    if(trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }

                    if(trackInfoText != null) {
                        trackInfoText.setText(this.trackInfoDescription);
                        trackInfoText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; before layout the view has
                        // no content height to scroll into. It is restored only when a description
                        // is shown.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Audio232697.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }

                    if(trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }

                    if(trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == DIALOG_GETTING_TRACK_INFO) {
            // Opening this dialog starts the fetch: a Shoutcast metadata task for live streams, an
            // asset probe for bundled files, or a remote probe for other items. Stream results go
            // to showTrackInfo, file tags to TrackInfoLoadedListener.
            final AudioItem audioItem = this.pendingItem;
            if(audioItem != null) {
                boolean isLiveStream = audioItem.source.isLiveStream();
                if(isLiveStream) {
                    // For a live stream a metadata fetch runs only when hasNewHtml accepts the
                    // URI. Otherwise the info dialog is posted without fetching.
                    if(this.hasNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        MetadataTask.Listener shoutListener = new ShowTrackInfoListener(this, audioItem);
                        MetadataTask shoutcastTask = new MetadataTask(shoutListener);
                        this.pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                    } else {
                        if (this.handler != null) {
                            this.handler.post(new ShowTrackInfoRunnable(this, audioItem));
                        }
                    }
                } else {
                    this.pendingItem = audioItem;
                    TrackInfoListener trackListener = new TrackInfoLoadedListener(this, audioItem);
                    if(audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackListener);
                        this.pendingTask = assetInfoTask;

                        try {
                            String itemUri = audioItem.uri;
                            String playlistFolder = this.playlist != null ? this.playlist.folder : null;
                            // Assets are opened relative to the playlist folder. Example: folder
                            // "tracks" and URI "a.mp3" open "tracks/a.mp3", while a null or empty
                            // folder opens "a.mp3".
                            String assetFilename = itemUri;
                            if(playlistFolder != null && !"".equals(playlistFolder)) {
                                assetFilename = playlistFolder + "/" + itemUri;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(assetFilename);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset can't be opened, the spinner is dismissed through the
                            // handler and a toast says the track info is unavailable.
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if(this.handler != null) {
                                this.handler.post(new TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackListener);
                        this.pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if(this.handler != null) {
                // Reached when the dialog is prepared without a pending item, for example after a
                // restore that saved none, and reports that no info is available.
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }

    }

    /**
     * Cancels any running lookup, allowing interruption, and drops references. Unbinding already
     * happened in onStop.
     */
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    protected void onUserLeaveHint() {
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the AudioService with the START action unless it is already bound or a bind is in
     * flight. It then registers the service, ringtone and playlist receivers, each only once,
     * since onStop clears them. The player bar shows the no-service state until the connection
     * arrives.
     */
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps071.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio232697.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio232697.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.Audio232697.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio232697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio232697.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio232697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps071.Audio232697.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio232697.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds the service, unregisters all three receivers, drops the
     * cached title and seek bar views for a fresh lookup, and stops the refresh progress.
     */
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio232697_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            // serviceStarted is reset together with the binding, so onStart binds again next time.
            this.serviceStarted = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * A title color of -1 leaves the music controls background unchanged; the controls color is
     * always passed to applyTheme.
     */
    protected void onToolbarSwatchReady(int title, int controls) {
        if(title != -1) {
            this.toolbarColor = title;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyTheme(controls);
    }

    /**
     * Settles activeColor, taking it from the toolbar theme's text color when controls is -1 and a
     * theme is set, then derives inactiveColor from it. It tints every player control. Shuffle and
     * repeat start in inactiveColor until their indicator updaters run.
     */
    private void applyTheme(int controls) {
        if (controls == -1) {
            int tbTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (tbTheme != 0) {
                controls = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, tbTheme));
                this.activeColor = controls;
            }
        } else {
            this.activeColor = controls;
        }

        this.inactiveColor = this.activeColor;
        int tbTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (tbTheme != 0) {
            Context themeBackground = ThemeUtils.createThemedContext(this, tbTheme);
            this.inactiveColor = ThemeUtils.getInactiveColor(themeBackground, this.activeColor);
        }

        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }

        TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }

        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }

    }

    /**
     * An invalid position or missing playlist gives an empty menu. Each entry uses the position as
     * item id and a group id that onContextItemSelected dispatches on. Track info needs a real
     * item, and the ringtone entry needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if(this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = this.playlist.getItem(position);
        if(audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if(this.ringtoneAllowed) {
            if(this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if(this.notificationAllowed) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if(this.alarmAllowed) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if(this.shareAllowed) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }

    }

    /**
     * Supplies the audio_main layout for this screen.
     */
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
}
