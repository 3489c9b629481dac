package com.E.L.I.lab.dev3939.andapps071;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Runs an audio screen from the start under Robolectric, playing the system's part: opens the
 * screen from the home screen's list, binds it to a real AudioService, hands the recorded service
 * starts to their services, and makes asset tones playable by the shadow MediaPlayer.
 */
final class ScreenHarness {
    /**
     * Length in milliseconds that the shadow player reports for every asset tone. Idling the main
     * looper this long lets a started tone run to its end.
     */
    static final int TRACK_MILLIS = 1000;

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceHarness services = new ServiceHarness();
    final AudioService audioService;
    ActivityController<? extends Activity> controller;

    ScreenHarness() {
        // An asset's file descriptor differs at each open: its offset in the apk names it instead.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Built through ServiceHarness, so the intents delivered to AudioService reach this
        // instance and not a second one.
        audioService = services.service(AudioService.class);
        // bindService for this component then connects to the binder of that same instance, so
        // bound calls and started intents share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
    }

    /** Makes every track of a screen's arrays playable; tags are artist, album, year, or none. */
    void tones(String screen, int filesArray, String... tags) throws IOException {
        // The array lists file names inside the screen's asset folder, for example "track1.ogg"
        // under screen "Audio232590".
        for (String file : app.getResources().getStringArray(filesArray)) {
            DataSource source = asset(screen + "/" + file);
            // 0 is the preparation delay, so prepare completes without the looper having to
            // advance.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
            int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    MediaMetadataRetriever.METADATA_KEY_ALBUM,
                    MediaMetadataRetriever.METADATA_KEY_YEAR};
            // Tags are positional: one tag sets only the artist and two set artist and album. More
            // than three overruns keys and throws.
            for (int i = 0; i < tags.length; i++) {
                ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tags[i]);
            }
        }
    }

    /**
     * The descriptor is closed on return. The source lives on because the constructor's transform
     * keys it by "asset@" plus the start offset, which stays the same when the screen opens the
     * asset again.
     */
    private DataSource asset(String path) throws IOException {
        try (AssetFileDescriptor fd = app.getAssets().openFd(path)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    /** The intent the home screen starts when its list entry for the screen is tapped. */
    Intent fromHome(Class<? extends Activity> screen) throws Exception {
        Activity home = AppStart.launch();
        // The position is -1 when the class name is not in home_screen_classes.
        int position = Arrays.asList(app.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf(screen.getName());
        ListView list = home.findViewById(R.id.home_list);
        shadowOf(list).performItemClick(position);
        // Null when the click started nothing.
        return shadowOf(home).getNextStartedActivity();
    }

    /** Opens the screen from the home screen's list, as a person would. */
    <T extends Activity> T open(Class<T> screen) throws Exception {
        return start(screen, fromHome(screen));
    }

    <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
        // setup() runs create, start, postCreate and resume, and makes the activity visible.
        controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return type.cast(controller.get());
    }

    /** Hands the recorded starts to their services and runs the posted work. */
    void settle() throws Exception {
        // Starts recorded during setup are handed over first. The idle can run posted work that
        // records new starts, so deliver runs again afterwards.
        services.deliver();
        shadowOf(Looper.getMainLooper()).idle();
        services.deliver();
    }

    /** Lets time pass on the main looper, delivering service starts on the way. */
    void idleFor(int millis) throws Exception {
        // Advances the looper clock, running the delayed messages that fall due within millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Waits (at most 10 s) for work on other threads, such as the track-info tasks. */
    void await(String what, Callable<Boolean> condition) throws Exception {
        services.await(what, condition);
    }

    void click(int viewId) throws Exception {
        controller.get().findViewById(viewId).performClick();
        settle();
    }

    void menu(int itemId) throws Exception {
        shadowOf(controller.get()).clickMenuItem(itemId);
        settle();
    }

    /** The row of a track in the screen's list, laid out. */
    View row(int position) {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // RecyclerView creates holders only during layout. With the fixed 480x800 box, positions
        // beyond the rows that fit have no holder and fail the assertion.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** Long-presses a row and picks the context menu entry with the given title. */
    void contextMenu(int position, int titleRes) throws Exception {
        // The builder collects the items that the row's context menu listener adds.
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        row(position).createContextMenu(menu);
        String title = app.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // contentEquals, because item titles are CharSequences that need not be Strings.
            if (title.contentEquals(item.getTitle())) {
                // Only the first entry with a matching title is picked.
                controller.get().onContextItemSelected(item);
                settle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    String text(int viewId) {
        return ((TextView) controller.get().findViewById(viewId)).getText().toString();
    }

    void close() {
        // The activity runs through the rest of its lifecycle before the services are destroyed.
        controller.pause().stop().destroy();
        services.destroy();
        // Clears the offset transform and registered sources, so later tests start without them.
        DataSource.reset();
    }
}
