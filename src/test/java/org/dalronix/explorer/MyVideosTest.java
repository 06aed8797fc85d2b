/*
 * Robolectric tests that drive the video list activity and its player dialog end to end, the way a
 * user would: each test logs in through AppDriver, records real MP4s with the app's recorder,
 * opens the list from the main menu, then taps, long-presses, drags and clicks popup menu items.
 * decode() reads every new MP4 with jcodec and registers its duration, size and per-frame bitmaps
 * with the media shadows. The Decoder shadow then picks which registered frame a time request
 * returns. Nothing fires the video view's prepared listener by itself, so after each open or
 * change of video a test must call prepare() before it checks frames or overlays. The helpers
 * share main, the durations map filled by decode(), and shown, the latest list activity, whose
 * worker pool waitFor() watches.
 */
package org.dalronix.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.dalronix.explorer.ui.VideoThumbnail;
import org.jcodec.api.android.AndroidFrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.boxes.MetaValue;
import org.jcodec.movtool.MetadataEditor;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * My Videos, from the main screen's menu, over videos made by the app's own recorder (.mp4 + .vir).
 * Robolectric has no media decoder: decode() plays its part by reading each MP4 with jcodec (the
 * library the app records and edits metadata with) and handing duration, size and frames to the
 * shadows of MediaMetadataRetriever and MediaPlayer; prepare() then reports the player prepared,
 * as VideoView does once the platform has opened the file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi", shadows = MyVideosTest.Decoder.class)
public class MyVideosTest {

    /**
     * Milliseconds per video path, as decode() rounds them. record() also uses the keys to find
     * its new file: any .mp4 in the folder that is not yet a key is the one just recorded.
     */
    private final Map<String, Integer> durations = new HashMap<>();
    /**
     * The logged-in main screen from start(); recording, the main menu and string lookups all go
     * through it.
     */
    private MainActivity main;
    /**
     * Latest activity built by openMyVideos(); waitFor() reads its scheduler pool. JUnit makes a
     * new test instance per test, so this is null until the first open in each test, and waitFor()
     * then waits only on its condition.
     */
    private MyVideosActivity shown;

    /** A video left open keeps its progress timer, which would post into the next test: close what is shown, as the user does. */
    @After
    public void closeDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        // Runs the looper for 100 ms so the callbacks posted by the dismissals run inside this
        // test.
        AppDriver.idle(100);
    }

    /**
     * Empty folder gives a toast; one recording gives one cell with first-frame thumbnail and
     * duration label; a store result asking for refresh relists to two items.
     */
    @Test
    public void gridShowsRecordedVideosWithFirstFramesAndDurationsAndRefreshesFromTheStore() throws Exception {
        // Account 1 rather than the admin, so the title below carries that account's name instead
        // of "My Videos".
        start(1, "alice");
        MyVideosActivity videos = openMyVideos();
        // With no recording yet, the activity reports the empty folder by toast rather than an
        // empty-grid view.
        assertEquals(main.getString(R.string.no_video_to_display), ShadowToast.getTextOfLatestToast());
        videos.finish();

        String path = record();
        // A new activity lists the folder afresh, so the recording made after the first one closed
        // shows up.
        videos = openMyVideos();
        assertEquals("Alice Videos", videos.getTitle().toString());
        VideoThumbnail cell = cell(videos, 0);
        // The thumbnail is loaded off the main thread; waitFor() also waits until the listing pool
        // is empty, so the drawable is final when this passes.
        waitFor(() -> cell.getDrawable() instanceof BitmapDrawable);
        assertEquals(1, grid(videos).getAdapter().getItemCount());
        // The label is minutes then two-digit seconds, e.g. 15000 ms gives 15000 / 1000 = 15 and
        // "0:15"; the fixed "0:" only fits recordings under a minute, which record() with 30
        // rounds makes.
        assertEquals(String.format("0:%02d", durations.get(path) / 1000), label(cell));
        Bitmap first = ((BitmapDrawable) cell.getDrawable()).getBitmap();
        // frameAt() with a sync option returns, through Decoder, the key frame nearest time 0,
        // which is the frame the thumbnail must match.
        assertTrue(first.sameAs(frameAt(path, 0)));

        // The store downloads a video (.mp4 and .vir) into the folder and asks for a refresh.
        shadowOf(videos).clickMenuItem(R.id.menu_item_video_store);
        // Started for a result, so receiveResult below can answer this very request.
        Intent store = shadowOf(videos).getNextStartedActivityForResult().intent;
        assertEquals(VideoStoreActivity.class.getName(), store.getComponent().getClassName());
        // A distinct name for the copy, so the list sees two files; the .vir is copied too,
        // because a video is kept as its .mp4 and .vir pair.
        String bought = path.replace("smartir-thermal-", "smartir-thermal-store-");
        Files.copy(new File(path).toPath(), new File(bought).toPath());
        Files.copy(new File(path.replace(".mp4", ".vir")).toPath(), new File(bought.replace(".mp4", ".vir")).toPath());
        // The shadows look everything up by path, so the copy needs its own registration, or its
        // duration and frames would be unknown.
        decode(bought);
        // RESULT_OK with the refresh extra set to true is what makes the activity list the folder
        // again.
        shadowOf(videos).receiveResult(store, Activity.RESULT_OK, new Intent().putExtra("refresh", true));
        // Local copy that the lambda can capture, since videos was reassigned; it only shadows the
        // field of the same name.
        MyVideosActivity shown = videos;
        waitFor(() -> grid(shown).getAdapter().getItemCount() == 2);
    }

    @Test
    public void sortAndFilter() throws Exception {
        // The admin account, whose list is titled "My Videos".
        start(0, "admin");
        // record() waits for the next wall-clock second, so the two files get different names and
        // creation times.
        String older = record();
        String newer = record();
        MyVideosActivity videos = openMyVideos();
        assertEquals("My Videos", videos.getTitle().toString());
        // Default order is newest first, so the second recording is at position 0.
        assertEquals(newer, item(videos, 0));   // the newest first

        // Names follow the wall-clock second, so ascending by name puts the older recording first.
        sort(videos, R.id.button_ascend, R.id.button_file_name);
        assertEquals(older, item(videos, 0));
        assertEquals(newer, item(videos, 1));

        // Filtering to screencasts leaves nothing, since both files are thermal recordings: toast
        // and an empty grid.
        sort(videos, R.id.button_screencast_videos);   // the recorder's videos are thermal ones
        assertEquals(main.getString(R.string.no_video_to_display), ShadowToast.getTextOfLatestToast());
        assertEquals(0, grid(videos).getChildCount());
        // Selection mode still opens its button panel when the grid has no items.
        shadowOf(videos).clickMenuItem(R.id.menu_item_select);   // selection mode on an empty grid
        assertEquals(View.VISIBLE, videos.findViewById(R.id.videos_button_panel).getVisibility());

        // Ascending is not clicked again here, yet the older video must still come first by
        // creation date: the earlier choice of direction is kept.
        sort(videos, R.id.button_thermal_videos, R.id.button_date_created);
        assertEquals(2, grid(videos).getAdapter().getItemCount());
        assertEquals(older, item(videos, 0));
    }

    @Test
    public void playerPlaysPausesSeeksStepsSelectsAndSavesTheWork() throws Exception {
        start(0, "admin");
        String older = record();
        String newer = record();
        MyVideosActivity videos = openMyVideos();
        // Position 0 under newest-first is the second recording, which currentPath must name.
        AlertDialog dialog = openVideo(videos, 0);
        assertEquals(newer, videos.currentPath);
        // Firing the prepared listener makes the app load the frame data and toast the count and
        // the frame size, here 40x30.
        MediaPlayer player = prepare(videos);
        assertTrue(ShadowToast.getTextOfLatestToast().matches("\\d+ \\(40x30\\) frames loaded\\."));
        // The title view shows only the file name, not the folder.
        assertEquals(new File(newer).getName(), ((TextView) dialog.findViewById(R.id.video_title)).getText().toString());

        Button play = dialog.findViewById(R.id.video_play_button);
        SeekBar slider = dialog.findViewById(R.id.video_progress_bar);
        // Playing flips the button label and disables the slider; pausing enables it again, as the
        // following asserts check.
        play.performClick();
        assertTrue(videos.videoView.isPlaying());
        assertEquals("Pause", play.getText().toString());
        assertFalse(slider.isEnabled());
        // The overlay toggle drives the same play state as the button, so the button label must
        // follow it too.
        dialog.findViewById(R.id.video_toggle_button).performClick();   // the overlay toggle pauses
        assertFalse(videos.videoView.isPlaying());
        assertEquals("Play", play.getText().toString());
        assertTrue(slider.isEnabled());
        dialog.findViewById(R.id.video_toggle_button).performClick();   // and plays
        assertEquals("Pause", play.getText().toString());
        play.performClick();
        assertEquals("Play", play.getText().toString());

        // A zero-hold tap at the slider's middle seeks to about half, e.g. 15000 ms gives 7500
        // expected, with 1500 (a tenth) of tolerance.
        touch(slider, slider.getWidth() / 2f, slider.getHeight() / 2f, 0);
        assertEquals(durations.get(newer) / 2, player.getCurrentPosition(), durations.get(newer) / 10);

        ThermalVideoView view = videos.videoView;
        // A long press at the centre opens the video's popup menu, whose add-thermometer item
        // places one thermometer.
        longPress(view, view.getWidth() / 2f, view.getHeight() / 2f);
        menuClick(R.id.menu_item_video_add_thermometer);
        // ">" goes to the next item in the list, the older video at position 1; the thermometer
        // added above belongs to the newer one only.
        click(dialog, ">");   // the work stays with the video left
        assertEquals(older, videos.currentPath);
        // The video view's own URI switches as well, not just the activity's current path.
        assertEquals(older, shadowOf(videos.videoView).getVideoURIString());
        // Every change of video needs prepare() again, since only it fires the prepared listener;
        // only then are thermometers restored.
        prepare(videos);
        assertTrue(view.getThermometers().isEmpty());
        click(dialog, "<");
        assertEquals(newer, videos.currentPath);
        prepare(videos);
        // Back on the newer video, its one thermometer is restored from the work kept for it.
        assertEquals(1, view.getThermometers().size());
        longPress(view, view.getWidth() / 4f, view.getHeight() / 2f);
        menuClick(R.id.menu_item_video_add_thermometer);
        click(dialog, "<");   // the first video: it reloads, its work kept
        prepare(videos);
        // Two thermometers after the reload: the second one was added before "<" and kept with the
        // first.
        assertEquals(2, view.getThermometers().size());

        click(dialog, "Select");
        // "Select" in the dialog adds the current path to the activity's selection and marks its
        // grid cell.
        assertTrue(videos.selectedVideos.contains(newer));
        assertTrue(cell(videos, 0).isSelected());

        click(dialog, "Close");
        assertFalse(dialog.isShowing());
        // work() only returns once the .wrk parses, so the check on the older video also proves a
        // .wrk was written for it, without a thermometer count.
        assertEquals(2, work(newer).getInt("ThermometerCount"));
        assertFalse(work(older).has("ThermometerCount"));
    }

    @Test
    public void analysisOnTheVideoIsDrawnAndRestoredOnReopening() throws Exception {
        start(0, "admin");
        String path = record();
        MyVideosActivity videos = openMyVideos();
        AlertDialog dialog = openVideo(videos, 0);
        prepare(videos);
        ThermalVideoView view = videos.videoView;
        // View size, read once, sets all gesture coordinates below.
        int w = view.getWidth(), h = view.getHeight();

        longPress(view, w / 2f, h / 2f);
        menuClick(R.id.menu_item_video_add_thermometer);
        // A second long press higher up, a quarter of the height from the top, places the ruler
        // apart from the thermometer.
        longPress(view, w / 2f, h / 4f);
        menuClick(R.id.menu_item_video_add_thermoruler);
        Thermometer t1 = view.getThermometers().get(0);
        // A thermometer holds one value per frame of the video.
        assertEquals(view.getFrameCount(), t1.size());
        assertEquals(1, view.getThermorulers().size());

        // Temperature versus time is graph type 1, with a time window of the whole video in
        // seconds, e.g. 15000 ms gives 15.
        analyze(dialog, R.id.menu_item_video_temperature_vs_time);
        assertEquals(1, view.lineChart.getType());
        assertEquals(durations.get(path) / 1000, view.lineChart.getTimeWindow());
        // Each other graph type in turn, ending with no graph, which is type 0.
        for (int id : new int[]{R.id.menu_item_video_temperature_vs_x, R.id.menu_item_video_temperature_vs_y, R.id.menu_item_video_temperature_vs_r, R.id.menu_item_video_no_graph})
            analyze(dialog, id);
        assertEquals(0, view.lineChart.getType());
        // Back to temperature versus time, so the graph is on for the checks below and is restored
        // on reopening.
        analyze(dialog, R.id.menu_item_video_temperature_vs_time);
        analyze(dialog, R.id.menu_item_video_isotherms);
        assertTrue(view.getShowIsotherms());
        // A deliberately high maximum, so that "Fit" can be seen rescaling to the data.
        view.lineChart.setMaximumY(500);
        click(dialog, "Fit");
        assertTrue(view.lineChart.getMaximumY() < 500);

        // 200 px below the centre, where the popup offers graph settings.
        longPress(view, w / 2f, h / 2f + 200);
        menuClick(R.id.menu_item_video_graph_settings);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) settings.findViewById(R.id.symbol_size_seekbar)).setProgress(7);
        ok(settings);
        // The symbol size seek bar's progress is used as the symbol radius as it is: 7 gives 7.
        assertEquals(7, view.lineChart.getSymbolRadius());

        more(dialog, R.id.menu_item_video_settings);
        settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) settings.findViewById(R.id.video_isotherm_step_seekbar)).setProgress(25);
        ((Switch) settings.findViewById(R.id.video_spacegraph_trace_switch)).setChecked(true);
        ok(settings);
        // Isotherm step progress is in tenths: 25 gives 2.5.
        assertEquals(2.5f, view.contourMap.getStep(), 1e-4);
        assertTrue(view.lineChart.getSpaceGraphTraces());
        more(dialog, R.id.menu_item_video_label_background);
        // The label background item toggles the setting, here from on to off.
        assertFalse(view.getLabelBackground());

        Bitmap overlay = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(overlay));
        // Sampled 50 px in from the right edge, at y 600 or the last row if the view is shorter;
        // the pixel must be opaque and not white.
        int bar = overlay.getPixel(w - 50, Math.min(h - 1, 600));   // the heat-map bar, palette coloured
        assertTrue(Color.alpha(bar) == 255 && bar != Color.WHITE);
        more(dialog, R.id.menu_item_video_settings);
        settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Switch) settings.findViewById(R.id.video_heatmap_scale_switch)).setChecked(false);
        ok(settings);
        overlay = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(overlay));
        // With the heat-map scale switched off, the same pixel must change.
        assertTrue(bar != overlay.getPixel(w - 50, Math.min(h - 1, 600)));

        click(dialog, "Close");
        // work() waits until the save thread has written a whole .wrk, so reopening reads the
        // saved state.
        work(path);
        dialog = openVideo(videos, 0);
        prepare(videos);
        assertEquals(1, view.getThermometers().size());
        // The restored thermometer stands within 1 pixel of where the first one was.
        assertEquals(t1.getX(), view.getThermometers().get(0).getX(), 1);
        assertEquals(1, view.getThermorulers().size());
        assertEquals(1, view.lineChart.getType());
        assertTrue(view.getShowIsotherms());
        assertEquals(2.5f, view.contourMap.getStep(), 1e-4);
        assertFalse(view.getLabelBackground());
        assertFalse(view.getShowHeatmapScale());

        Thermometer moved = view.getThermometers().get(0);
        int x = moved.getX();
        // Dragging a thermometer moves it by exactly the drag, here 100 px to the left.
        drag(view, x, moved.getY(), x - 100, moved.getY());
        assertEquals(x - 100, moved.getX());
        // Dropping it near the top right corner, onto the trash can, removes it.
        drag(view, moved.getX(), moved.getY(), w - 96, 116);   // onto the trash can
        assertTrue(view.getThermometers().isEmpty());
        longPress(view, w / 2f, h / 2f + 200);
        menuClick(R.id.menu_item_video_clear_thermorulers);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Lets the negative button's handling run before checking that the rulers were kept.
        AppDriver.idle(100);
        assertEquals(1, view.getThermorulers().size());
        assertEquals(1, view.lineChart.getType());
        longPress(view, w / 2f, h / 2f + 200);
        menuClick(R.id.menu_item_video_clear_thermorulers);
        // Confirming clears the rulers; with the thermometer already trashed, the graph falls back
        // to type 0.
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        assertTrue(view.getThermorulers().isEmpty());
        assertEquals(0, view.lineChart.getType());
    }

    @Test
    public void exportsTheGraphCsvTheFramePngTheGraphPngAndAScreenshot() throws Exception {
        start(0, "admin");
        String path = record();
        MyVideosActivity videos = openMyVideos();
        AlertDialog dialog = openVideo(videos, 0);
        prepare(videos);
        ThermalVideoView view = videos.videoView;
        int w = view.getWidth(), h = view.getHeight();
        // The picture folder from MyActivity, emptied by start(); the PNG exports land here.
        File pictures = new File(MyActivity.getPictureFolder());

        longPress(view, w / 2f, h / 2f);
        menuClick(R.id.menu_item_video_export_image);
        // The export is written off the main thread, so waitFor() polls until exactly one PNG
        // exists.
        waitFor(() -> pictures.list((d, n) -> n.endsWith(".png")).length == 1);
        File png = pictures.listFiles((d, n) -> n.endsWith(".png"))[0];
        Bitmap saved = BitmapFactory.decodeFile(png.getPath()), frame = frameAt(path, 0);
        assertEquals(frame.getWidth(), saved.getWidth());
        // The saved PNG has the width of the first key frame and the same centre pixel.
        assertEquals(frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2), saved.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));

        longPress(view, w / 2f, h / 2f);
        menuClick(R.id.menu_item_video_add_thermometer);
        analyze(dialog, R.id.menu_item_video_temperature_vs_time);
        // The CSV export below runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        longPress(view, w / 2f, h / 2f + 100);
        menuClick(R.id.menu_item_graph_export_csv);
        File documents = new File(MyActivity.getDocumentFolder());
        // The document folder was emptied by start(), so the only file in it is the CSV.
        waitFor(() -> documents.list() != null && documents.list().length == 1);
        String[] rows = read(documents.listFiles()[0]).split("\n");
        Thermometer t1 = view.getThermometers().get(0);
        // One row per frame: time, then the thermometer's value with two fraction digits, the
        // first row at time 0.0.
        assertEquals(view.getFrameCount(), rows.length);
        assertEquals("0.0, " + MyActivity.fractionDigit2Format.format(t1.getValue(0)), rows[0]);

        longPress(view, w / 2f, h / 2f + 100);
        menuClick(R.id.menu_item_video_graph_export_image);
        waitFor(() -> pictures.list((d, n) -> n.startsWith("smartir-chart-")).length == 1
                && BitmapFactory.decodeFile(pictures.listFiles((d, n) -> n.startsWith("smartir-chart-"))[0].getPath()) != null);
        // The chart image is as wide as the video view.
        assertEquals(w, BitmapFactory.decodeFile(pictures.listFiles((d, n) -> n.startsWith("smartir-chart-"))[0].getPath()).getWidth());

        // Lets pending work finish before the wall-clock pause below.
        AppDriver.idle(1000);
        Thread.sleep(1000);   // the next file takes the next second's name, from the wall clock
        click(dialog, "Shot");
        // Three PNGs now: the frame, the chart and the screenshot.
        waitFor(() -> pictures.list((d, n) -> n.endsWith(".png")).length == 3);
    }

    /** The frame exported as PNG is the one on screen, also between the video's key frames. */
    @Test
    public void theExportedFrameIsTheOneOnScreen() throws Exception {
        start(0, "admin");
        // 150 rounds make a longer video, with frames lying between its key frames.
        String path = record(150);
        MyVideosActivity videos = openMyVideos();
        AlertDialog dialog = openVideo(videos, 0);
        MediaPlayer player = prepare(videos);
        SeekBar slider = dialog.findViewById(R.id.video_progress_bar);
        // Seeks to three quarters through the slider.
        touch(slider, slider.getWidth() * 0.75f, slider.getHeight() / 2f, 0);
        ThermalVideoView view = videos.videoView;
        // A VideoView tells its player's position, which Robolectric's shadow keeps apart: the seek completes anew.
        view.seekTo(player.getCurrentPosition());
        // The player is seeked to the same place so its completion fires too, and the view settles
        // on a frame.
        player.seekTo(player.getCurrentPosition());
        AppDriver.idle(100);
        // The private frame index the view settled on, read reflectively.
        int shown = ReflectionHelpers.getField(view, "currentFrame");
        longPress(view, view.getWidth() / 2f, view.getHeight() / 2f);
        menuClick(R.id.menu_item_video_export_image);
        File pictures = new File(MyActivity.getPictureFolder());
        waitFor(() -> pictures.list((d, n) -> n.endsWith(".png")).length == 1);
        Bitmap saved = BitmapFactory.decodeFile(pictures.listFiles((d, n) -> n.endsWith(".png"))[0].getPath());
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        // With the closest option, Decoder returns the exact frame at that index's time, which the
        // saved PNG must equal.
        Bitmap frame = retriever.getFrameAtTime(Decoder.times.get(path)[shown], MediaMetadataRetriever.OPTION_CLOSEST);
        assertTrue("frame " + shown, frame.sameAs(saved));
    }

    @Test
    public void editInfoWritesThermographerTitleAndDescriptionIntoTheMp4() throws Exception {
        start(0, "admin");
        shadowOf(main).clickMenuItem(R.id.menu_item_settings);   // the owner, in the system settings
        AlertDialog system = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) system.findViewById(R.id.owner_edit_text)).setText("Sandra");
        // Saves the owner, which the edit-info dialog later offers as thermographer.
        ok(system);
        String path = record();
        MyVideosActivity videos = openMyVideos();
        AlertDialog dialog = openVideo(videos, 0);
        prepare(videos);

        more(dialog, R.id.menu_item_video_edit_info);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        // The edit-info dialog is prefilled with the owner set above.
        assertEquals("Sandra", ((EditText) info.findViewById(R.id.thermographer_edit_text)).getText().toString());
        ((EditText) info.findViewById(R.id.video_title_edit_text)).setText("Hot pipe");
        ((EditText) info.findViewById(R.id.video_description_edit_text)).setText("A leak at the joint");
        ok(info);
        // After saving, the dialog's title line names the thermographer instead of the file.
        assertEquals("Thermographer: Sandra", ((TextView) dialog.findViewById(R.id.video_title)).getText().toString());
        click(dialog, "Close");
        // Called for its waiting: the save has finished once the .wrk parses.
        work(path);

        // jcodec reads the MP4's keyed metadata, where the three fields must now be stored.
        Map<String, MetaValue> meta = MetadataEditor.createFrom(new File(path)).getKeyedMeta();
        assertEquals("Sandra", meta.get("thermographer").getString());
        assertEquals("Hot pipe", meta.get("title").getString());
        assertEquals("A leak at the joint", meta.get("description").getString());
        dialog = openVideo(videos, 0);
        prepare(videos);
        TextView pane = dialog.findViewById(R.id.info_pane);
        // On reopening, the info pane is shown with the saved title.
        assertEquals(View.VISIBLE, pane.getVisibility());
        assertTrue(pane.getText().toString().contains("Hot pipe"));
    }

    @Test
    public void sharesTheVideoTheVideoWithItsDataAndTheSelectedOnesAndShowsDetails() throws Exception {
        start(0, "admin");
        String path = record();
        MyVideosActivity videos = openMyVideos();

        // Long press on the cell, at (100, 100) inside it, opens the cell's popup menu.
        longPress(cell(videos, 0), 100, 100);
        menuClick(R.id.menu_item_image_details);
        String details = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.video_details_text_view)).getText().toString();
        // The details name both the file and its folder.
        assertTrue(details.contains(new File(path).getName()) && details.contains(new File(path).getParent()));

        longPress(cell(videos, 0), 100, 100);
        menuClick(R.id.menu_item_share_only_video);
        // shared() unwraps the chooser that the share starts.
        Intent send = shared(videos);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));

        AlertDialog dialog = openVideo(videos, 0);
        prepare(videos);
        click(dialog, "Close");
        // Opening and closing once leaves a .wrk, so the share below has the video with its data
        // files.
        work(path);
        dialog = openVideo(videos, 0);
        prepare(videos);
        more(dialog, R.id.menu_item_video_share);
        // The dialog's share sends three streams: the video together with its data files.
        assertEquals(3, shared(videos).getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        click(dialog, "Close");

        shadowOf(videos).clickMenuItem(R.id.menu_item_select);
        // The check box is hit at (50, 50), per the comment on that line.
        touch(cell(videos, 0), 50, 50, 0);   // the check box
        assertTrue(cell(videos, 0).isSelected());
        click(videos.findViewById(R.id.videos_button_panel), "Share");
        Intent multiple = shared(videos);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, multiple.getAction());
        // The same video is selected, so the multiple share also carries three streams.
        assertEquals(3, multiple.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void deletesTheCurrentTheSelectedAndAllVideosWithTheirData() throws Exception {
        start(0, "admin");
        String first = record();
        String second = record();
        String third = record();
        MyVideosActivity videos = openMyVideos();
        AlertDialog dialog = openVideo(videos, 0);
        prepare(videos);
        click(dialog, "Close");
        // Position 0 is the newest, third, which now also has a .wrk.
        work(third);

        longPress(cell(videos, 0), 100, 100);
        menuClick(R.id.menu_item_video_delete);
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        waitFor(() -> grid(videos).getAdapter().getItemCount() == 2);
        // Four files left: two .mp4 and .vir pairs, so the deleted video took its .wrk along.
        assertEquals(2, new File(MyActivity.getPictureFolder()).list().length / 2 );   // two .mp4 + .vir pairs
        assertFalse(new File(third).exists() || new File(third.replace(".mp4", ".vir")).exists() || new File(third.replace(".mp4", ".wrk")).exists());

        shadowOf(videos).clickMenuItem(R.id.menu_item_select);
        touch(cell(videos, 0), 50, 50, 0);
        // The panel's delete button is found by its localized label.
        click(videos.findViewById(R.id.videos_button_panel), main.getString(R.string.delete));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation title counts the selected videos, here one.
        assertEquals(main.getString(R.string.delete) + " (1)", shadowOf(confirm).getTitle().toString());
        ok(confirm);
        waitFor(() -> grid(videos).getAdapter().getItemCount() == 1);
        assertFalse(new File(second).exists() || new File(second.replace(".mp4", ".vir")).exists());

        // Emptying removes every file in the folder, as the count of 0 below checks.
        shadowOf(videos).clickMenuItem(R.id.menu_item_empty_videos);
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(0, new File(MyActivity.getPictureFolder()).list().length);
        assertFalse(new File(first).exists());
    }

    @Test
    public void aThermometerLeftAtTheBottomEdgeIsRestoredOnReopening() throws Exception {
        start(0, "admin");
        String path = record();
        MyVideosActivity videos = openMyVideos();
        AlertDialog dialog = openVideo(videos, 0);
        prepare(videos);
        ThermalVideoView view = videos.videoView;
        longPress(view, view.getWidth() / 2f, view.getHeight() / 2f);
        menuClick(R.id.menu_item_video_add_thermometer);
        drag(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 2f, view.getHeight() + 50);
        // A thermometer dragged 50 px below the view is clamped to the bottom edge: its y equals
        // the view height.
        assertEquals(view.getHeight(), view.getThermometers().get(0).getY());
        click(dialog, "Close");
        work(path);
        openVideo(videos, 0);
        prepare(videos);
        assertEquals(1, view.getThermometers().size());
    }

    /** Isotherms stay on from a longer video seen near its end: the shorter one loads its thermal frames. */
    @Test
    public void isothermsOnAShorterVideoAfterALateFrameOfALongerOne() throws Exception {
        start(0, "admin");
        // The longer video is recorded first, so it is older and sits at position 1 under
        // newest-first.
        record(150);
        String shorter = record();
        MyVideosActivity videos = openMyVideos();
        AlertDialog dialog = openVideo(videos, 1);
        MediaPlayer player = prepare(videos);
        analyze(dialog, R.id.menu_item_video_isotherms);
        SeekBar slider = dialog.findViewById(R.id.video_progress_bar);
        // Seeks to 95%, a frame index the shorter video does not have.
        touch(slider, slider.getWidth() * 0.95f, slider.getHeight() / 2f, 0);
        videos.videoView.seekTo(player.getCurrentPosition());   // the seek completes anew, as in theExportedFrameIsTheOneOnScreen
        player.seekTo(player.getCurrentPosition());
        AppDriver.idle(100);
        int late = ReflectionHelpers.getField(videos.videoView, "currentFrame");
        // "<" goes to the previous item, the shorter and newer video.
        click(dialog, "<");
        assertEquals(shorter, videos.currentPath);
        prepare(videos);
        // The late index is past the shorter video's last frame, so showing isotherms there needs
        // that video's own frames to be loaded.
        assertTrue(late + " of " + videos.videoView.getFrameCount(), late >= videos.videoView.getFrameCount());
        assertTrue(videos.videoView.getShowIsotherms());
    }

    // ---- driving the app ----

    private void start(int account, String password) {
        // AppDriver.start() returns the controller; get() gives the activity.
        main = AppDriver.start().get();
        AppDriver.login(account, password);
        // The folders are statics of MyActivity, kept from an earlier test: empty them, subfolders too (a panorama's).
        for (String folder : new String[]{MyActivity.getPictureFolder(), MyActivity.getDocumentFolder()})
            MainExportsTest.clear(new File(folder));
    }

    /** Clicks the recorder toggle, lets frames come, clicks it again and waits for the recorder to finish. */
    private String record() throws Exception {
        // 30 rounds, a short video used by most tests.
        return record(30);
    }

    /** Records for the given rounds of the looper, about 20 ms of the wall clock each (a frame each 500 ms). */
    private String record(int rounds) throws Exception {
        // Sleeps to the start of the next wall-clock second, e.g. at x.300 s it sleeps 700 ms, so
        // two recordings never share a name.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);   // a recording is named by its wall-clock second
        AppDriver.simulate(main, true, 1000);
        ToggleButton recorder = main.findViewById(R.id.recorder_toggle_button);
        // Up to 50 tries, idling 200 ms each, clicking the toggle again whenever it has turned
        // itself off.
        for (int i = 0; i < 50 && !main.isRecording(); i++) {   // the toggle undoes itself until frames come
            if (!recorder.isChecked())
                recorder.performClick();
            AppDriver.idle(200);
        }
        // Each round sleeps 20 ms of wall clock and idles the looper 100 ms; 30 rounds are about
        // 600 ms of wall clock.
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(20);
            AppDriver.idle(100);
        }
        // Stops recording; the file is only complete once isRecording() turns false.
        recorder.performClick();
        waitFor(() -> !main.isRecording());
        AppDriver.simulate(main, false, 0);
        String path = null;
        // Earlier recordings of this test are already keys in durations, so the one left over is
        // this recording.
        for (File f : new File(MyActivity.getPictureFolder()).listFiles((d, n) -> n.endsWith(".mp4")))
            if (!durations.containsKey(f.getPath()))
                path = f.getPath();
        // Registers the new file with the shadows before any test opens it.
        decode(path);
        return path;
    }

    /** The main screen's My Videos item, and the activity it starts. */
    private MyVideosActivity openMyVideos() {
        shadowOf(main).clickMenuItem(R.id.menu_item_my_videos);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // setup() takes the activity through create, start and resume; it is kept in shown so
        // waitFor() also waits on its listing pool.
        shown = Robolectric.buildActivity(MyVideosActivity.class, intent).setup().get();
        // A condition that always holds: this waits only for the looper and the listing pool to
        // settle.
        waitFor(() -> true);
        return shown;
    }

    private static RecyclerView grid(MyVideosActivity videos) {
        return videos.findViewById(R.id.videos_recycler_view);
    }

    private static VideoThumbnail cell(MyVideosActivity videos, int position) {
        // Only laid-out rows have views, so a position off screen gives null here.
        View v = grid(videos).getLayoutManager().findViewByPosition(position);
        return v.findViewById(R.id.videos_cell);
    }

    private static String label(VideoThumbnail cell) throws Exception {
        // The cell's label is a private field, read by reflection.
        Field f = VideoThumbnail.class.getDeclaredField("label");
        f.setAccessible(true);
        return (String) f.get(cell);
    }


    private static String item(MyVideosActivity videos, int position) {
        // The adapter's item is the video's path.
        return ((MyVideosRecyclerViewAdapter) grid(videos).getAdapter()).getItem(position);
    }

    /** Opens the sort dialog from the menu, clicks the given choices and OK. */
    private void sort(MyVideosActivity videos, int... choices) {
        shadowOf(videos).clickMenuItem(R.id.menu_item_sort);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int id : choices)
            dialog.findViewById(id).performClick();
        ok(dialog);
        // Waits for the re-sort or re-filter to reach the grid.
        waitFor(() -> true);
    }

    /** The intent that the latest share chooser offers. */
    private static Intent shared(MyVideosActivity videos) {
        Intent chooser = shadowOf(videos).getNextStartedActivity();
        // A share always goes through a chooser; the real intent is its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private Bitmap frameAt(String path, long micros) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        // A sync option makes Decoder return the key frame nearest the time asked.
        return retriever.getFrameAtTime(micros, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    /** Drags from one point to another; the screen draws the view between the move and the lift. */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        // All three events share one down time t; the move follows 50 ms and the lift 100 ms after
        // it.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
        // Lets the handling of the lift, such as a drop on the trash can, run before the caller
        // checks.
        AppDriver.idle(100);
    }

    static void longPress(View v, float x, float y) {
        // Holds 100 ms longer than the long-press timeout, so the press counts as long.
        touch(v, x, y, ViewConfiguration.getLongPressTimeout() + 100);
    }

    /** Taps the grid cell: the player dialog opens. */
    private static AlertDialog openVideo(MyVideosActivity videos, int position) {
        VideoThumbnail cell = cell(videos, position);
        touch(cell, cell.getWidth() / 2f, cell.getHeight() / 2f, 0);
        // The player dialog is the latest dialog shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, String text) {
        // The search starts at the dialog window's decor view, which contains every button of the
        // dialog.
        click(dialog.getWindow().getDecorView(), text);
    }

    private static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches on contained text, ignoring case, so the exact comparison
        // below keeps only the view whose whole label is the text.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found)
            if (((TextView) v).getText().toString().equals(text)) {
                v.performClick();
                AppDriver.idle(100);
                return;
            }
        // No view carried exactly that label.
        throw new AssertionError("no " + text);
    }

    /** Clicks an item of the latest popup menu. */
    private static void menuClick(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's item listener directly with the item found by id, as a click on it
        // would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        AppDriver.idle(100);
    }

    private static void analyze(AlertDialog dialog, int id) {
        // The analyze button opens a popup, from which menuClick() picks the item.
        dialog.findViewById(R.id.video_analyze_button).performClick();
        menuClick(id);
    }

    private static void more(AlertDialog dialog, int id) {
        // The more button opens a popup, from which menuClick() picks the item.
        dialog.findViewById(R.id.video_more_button).performClick();
        menuClick(id);
    }

    static void ok(AlertDialog dialog) {
        // The positive button, then idling so its handler runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
    }

    /** The .wrk that the save thread writes next to the video, once whole. */
    JSONObject work(String video) {
        // The .wrk sits next to the video under the same name.
        File file = new File(video.replace(".mp4", ".wrk"));
        JSONObject[] json = new JSONObject[1];
        // A missing or partly written file throws while reading or parsing, which counts as not
        // yet; the result is kept in the array for the lambda.
        waitFor(() -> {
            try {
                json[0] = new JSONObject(read(file));
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return json[0];
    }

    static String read(File file) throws Exception {
        // Decodes with the default charset.
        return new String(java.nio.file.Files.readAllBytes(file.toPath()));
    }

    static void touch(View v, float x, float y, long holdMillis) {
        long t = SystemClock.uptimeMillis();
        // Down, the looper held for the given time, then up at t plus the hold; zero is a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        AppDriver.idle(holdMillis);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMillis, MotionEvent.ACTION_UP, x, y, 0));
        // Idles past the double-tap timeout, so a following tap is not taken as a double tap.
        AppDriver.idle(ViewConfiguration.getDoubleTapTimeout() + 50);
    }

    /**
     * Runs the main looper and lets the app's worker threads run until the condition holds twice in
     * a row with the listing pool of My Videos idle.
     */
    void waitFor(BooleanSupplier condition) {
        // At most 500 rounds, each idling the looper 10 ms and sleeping 10 ms of wall clock for
        // worker threads.
        for (int i = 0, held = 0; i < 500; i++) {
            AppDriver.idle(10);
            // Without an opened list activity there is no pool and only the condition counts.
            ThreadPoolExecutor pool = shown != null ? (ThreadPoolExecutor) shown.scheduler : null;
            // A failing condition or a busy pool, counted as active tasks plus queued ones, resets
            // the count to zero.
            held = condition.getAsBoolean() && (pool == null || pool.getActiveCount() + pool.getQueue().size() == 0) ? held + 1 : 0;
            if (held > 2)
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // The condition never held long enough within the rounds.
        throw new AssertionError("timed out");
    }

    /** What the platform's decoder would find in the MP4, read with jcodec, given to the media shadows. */
    private void decode(String path) throws Exception {
        // A jcodec frame grab over a readable channel on the file.
        AndroidFrameGrab grab = AndroidFrameGrab.createAndroidFrameGrab(NIOUtils.readableChannel(new File(path)));
        DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
        // Seconds to rounded milliseconds, e.g. 14.9996 s gives 15000.
        int duration = (int) Math.round(meta.getTotalDuration() * 1000);
        int frames = meta.getTotalFrames();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + duration);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + meta.getVideoCodecMeta().getSize().getWidth());
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + meta.getVideoCodecMeta().getSize().getHeight());
        for (int i = 0; i < frames; i++) {
            Bitmap frame = grab.getFrame();
            // Frames are spaced evenly over the duration, e.g. 15000 ms and 30 frames give frame i
            // at 500000 * i µs; the long keeps the product from overflowing.
            long micros = 1000L * i * duration / frames;
            ShadowMediaMetadataRetriever.addFrame(path, micros, frame);
        }
        // Lets the player shadow prepare this path, with the duration and a preparation delay of
        // 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
        durations.put(path, duration);
        long[] times = new long[frames];
        // The same times as the registered frames, so Decoder always names a time the shadow has a
        // frame for.
        for (int i = 0; i < frames; i++)
            times[i] = 1000L * i * duration / frames;
        Decoder.times.put(path, times);
        // jcodec's seek frames are the key frames' indices.
        Decoder.keyFrames.put(path, meta.getSeekFrames());
    }

    /**
     * The platform decoder's choice of frame, which Robolectric's shadow leaves to its caller: the frame nearest the
     * time asked, or with a sync option the nearest key frame. decode() tells it each video's frame times and key frames.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class Decoder extends ShadowMediaMetadataRetriever {
        /**
         * Static maps, kept across instances and tests, filled by decode().
         */
        static final Map<String, long[]> times = new HashMap<>();
        static final Map<String, int[]> keyFrames = new HashMap<>();
        /**
         * Set by setDataSource, so getFrameAtTime knows which video's times to use.
         */
        private String path;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            super.setDataSource(path);
            this.path = path;
        }

        @Implementation
        @Override
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            long[] at = times.get(path);
            // A path that decode() never saw keeps the base shadow's behaviour.
            if (at == null)
                return super.getFrameAtTime(timeUs, option);
            long nearest = -1;
            // A frame is a candidate if it is a key frame or the option is closest; the nearest
            // candidate wins, and ties keep the earlier. E.g. times 0, 500000 and 1000000 µs with
            // key frame 0: a sync request for 900000 gives 0, a closest request gives 1000000.
            for (int i = 0; i < at.length; i++) {
                boolean key = false;
                for (int k : keyFrames.get(path))
                    key |= k == i;
                if ((key || option == MediaMetadataRetriever.OPTION_CLOSEST) && (nearest < 0 || Math.abs(at[i] - timeUs) < Math.abs(nearest - timeUs)))
                    nearest = at[i];
            }
            // The base shadow returns the frame registered at exactly the chosen time.
            return super.getFrameAtTime(nearest, option);
        }
    }

    /** The player of the dialog's video view has opened its file: VideoView calls the prepared listener. */
    private MediaPlayer prepare(MyVideosActivity videos) throws Exception {
        ShadowVideoView view = shadowOf(videos.videoView);
        String path = view.getVideoURIString();
        // The view shadow is given the duration decode() found for the URI now shown.
        view.setDuration(durations.get(path));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        // The player shadow prepares from the media info decode() registered.
        player.prepare();
        // Cleared, so the wait below sees only the toast of this load.
        ShadowToast.reset();
        view.getOnPreparedListener().onPrepared(player);
        // String.valueOf turns a missing toast into "null", which simply fails the check until the
        // load toast comes.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("frames loaded."));
        return player;
    }
}
