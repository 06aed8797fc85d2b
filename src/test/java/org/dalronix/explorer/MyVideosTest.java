package org.dalronix.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import java.util.ArrayList;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ToggleButton;

import org.dalronix.explorer.ui.VideoThumbnail;
import org.jcodec.api.android.AndroidFrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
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
@Config(qualifiers = "w411dp-h800dp-xhdpi")
public class MyVideosTest {

    private final Map<String, Integer> durations = new HashMap<>();
    private MainActivity main;

    @Test
    public void gridShowsRecordedVideosWithFirstFramesAndDurations() throws Exception {
        start(0, "admin");
        MyVideosActivity videos = openMyVideos();
        assertEquals(main.getString(R.string.no_video_to_display), ShadowToast.getTextOfLatestToast());
        videos.finish();

        String path = record();
        videos = openMyVideos();
        assertEquals("My Videos", videos.getTitle().toString());
        VideoThumbnail cell = cell(videos, 0);
        waitFor(() -> cell.getDrawable() instanceof BitmapDrawable);
        assertEquals(1, grid(videos).getAdapter().getItemCount());
        assertEquals(String.format("0:%02d", durations.get(path) / 1000), label(cell));
        Bitmap first = ((BitmapDrawable) cell.getDrawable()).getBitmap();
        assertTrue(first.getWidth() > 0);
    }


    @Test
    public void playerPlaysPausesSeeksStepsSelectsAndSavesTheWork() throws Exception {
        start(0, "admin");
        String older = record();
        String newer = record();
        MyVideosActivity videos = openMyVideos();
        AlertDialog dialog = openVideo(videos, 0);
        assertEquals(newer, videos.currentPath);
        MediaPlayer player = prepare(videos);
        assertTrue(ShadowToast.getTextOfLatestToast().matches("\\d+ \\(40x30\\) frames loaded\\."));
        assertEquals(new File(newer).getName(), ((TextView) dialog.findViewById(R.id.video_title)).getText().toString());

        Button play = dialog.findViewById(R.id.video_play_button);
        SeekBar slider = dialog.findViewById(R.id.video_progress_bar);
        play.performClick();
        assertTrue(videos.videoView.isPlaying());
        assertEquals("Pause", play.getText().toString());
        assertFalse(slider.isEnabled());
        dialog.findViewById(R.id.video_toggle_button).performClick();   // the overlay toggle pauses
        assertFalse(videos.videoView.isPlaying());
        assertEquals("Play", play.getText().toString());
        assertTrue(slider.isEnabled());
        dialog.findViewById(R.id.video_toggle_button).performClick();   // and plays
        assertEquals("Pause", play.getText().toString());
        play.performClick();
        assertEquals("Play", play.getText().toString());

        touch(slider, slider.getWidth() / 2f, slider.getHeight() / 2f, 0);
        assertEquals(durations.get(newer) / 2, player.getCurrentPosition(), durations.get(newer) / 10);

        click(dialog, ">");
        assertEquals(older, videos.currentPath);
        assertEquals(older, shadowOf(videos.videoView).getVideoURIString());
        prepare(videos);
        click(dialog, "<");
        assertEquals(newer, videos.currentPath);
        prepare(videos);

        click(dialog, "Select");
        assertTrue(videos.selectedVideos.contains(newer));
        assertTrue(cell(videos, 0).isSelected());

        click(dialog, "Close");
        assertFalse(dialog.isShowing());
        File work = new File(newer.replace(".mp4", ".wrk"));
        waitFor(work::exists);
        assertEquals(0, new JSONObject(read(work)).getInt("GraphType"));
    }

    @Test
    public void analysisOnTheVideoIsDrawnAndRestoredOnReopening() throws Exception {
        start(0, "admin");
        String path = record();
        MyVideosActivity videos = openMyVideos();
        AlertDialog dialog = openVideo(videos, 0);
        prepare(videos);
        ThermalVideoView view = videos.videoView;
        int w = view.getWidth(), h = view.getHeight();

        touch(view, w / 2f, h / 2f, ViewConfiguration.getLongPressTimeout() + 100);
        menuClick(R.id.menu_item_video_add_thermometer);
        touch(view, w / 2f, h / 4f, ViewConfiguration.getLongPressTimeout() + 100);
        menuClick(R.id.menu_item_video_add_thermoruler);
        Thermometer t1 = view.getThermometers().get(0);
        assertEquals(view.getFrameCount(), t1.size());
        assertEquals(1, view.getThermorulers().size());

        analyze(dialog, R.id.menu_item_video_temperature_vs_time);
        assertEquals(1, view.lineChart.getType());
        assertEquals(durations.get(path) / 1000, view.lineChart.getTimeWindow());
        for (int id : new int[]{R.id.menu_item_video_temperature_vs_x, R.id.menu_item_video_temperature_vs_y, R.id.menu_item_video_temperature_vs_r, R.id.menu_item_video_no_graph})
            analyze(dialog, id);
        assertEquals(0, view.lineChart.getType());
        analyze(dialog, R.id.menu_item_video_temperature_vs_time);
        analyze(dialog, R.id.menu_item_video_isotherms);
        assertTrue(view.getShowIsotherms());
        view.lineChart.setMaximumY(500);
        click(dialog, "Fit");
        assertTrue(view.lineChart.getMaximumY() < 500);

        touch(view, w / 2f, h / 2f + 200, ViewConfiguration.getLongPressTimeout() + 100);
        menuClick(R.id.menu_item_video_graph_settings);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) settings.findViewById(R.id.symbol_size_seekbar)).setProgress(7);
        ok(settings);
        assertEquals(7, view.lineChart.getSymbolRadius());

        more(dialog, R.id.menu_item_video_settings);
        settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) settings.findViewById(R.id.video_isotherm_step_seekbar)).setProgress(25);
        ((Switch) settings.findViewById(R.id.video_spacegraph_trace_switch)).setChecked(true);
        ok(settings);
        assertEquals(2.5f, view.contourMap.getStep(), 1e-4);
        assertTrue(view.lineChart.getSpaceGraphTraces());
        more(dialog, R.id.menu_item_video_label_background);
        assertFalse(view.getLabelBackground());

        Bitmap overlay = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(overlay));
        int bar = overlay.getPixel(w - 50, Math.min(h - 1, 600));   // the heat-map bar, palette coloured
        assertTrue(Color.alpha(bar) == 255 && bar != Color.WHITE);

        click(dialog, "Close");
        File work = new File(path.replace(".mp4", ".wrk"));
        waitFor(work::exists);
        dialog = openVideo(videos, 0);
        prepare(videos);
        assertEquals(1, view.getThermometers().size());
        assertEquals(t1.getX(), view.getThermometers().get(0).getX(), 1);
        assertEquals(1, view.getThermorulers().size());
        assertEquals(1, view.lineChart.getType());
        assertTrue(view.getShowIsotherms());
        assertEquals(2.5f, view.contourMap.getStep(), 1e-4);
        assertFalse(view.getLabelBackground());
    }

    // ---- driving the app ----

    private void start(int account, String password) {
        main = AppDriver.start().get();
        AppDriver.login(account, password);
        // The folders are statics of MyActivity, kept from an earlier test: empty them.
        for (String folder : new String[]{MyActivity.getPictureFolder(), MyActivity.getDocumentFolder()})
            for (File f : new File(folder).listFiles() != null ? new File(folder).listFiles() : new File[0])
                f.delete();
    }

    /** Clicks the recorder toggle, lets frames come, clicks it again and waits for the recorder to finish. */
    private String record() throws Exception {
        AppDriver.simulate(main, true, 1000);
        ToggleButton recorder = main.findViewById(R.id.recorder_toggle_button);
        recorder.performClick();
        for (int i = 0; i < 30; i++) {
            Thread.sleep(20);
            AppDriver.idle(100);
        }
        recorder.performClick();
        waitFor(() -> !main.isRecording());
        AppDriver.simulate(main, false, 0);
        String path = null;
        for (File f : new File(MyActivity.getPictureFolder()).listFiles((d, n) -> n.endsWith(".mp4")))
            if (!durations.containsKey(f.getPath()))
                path = f.getPath();
        decode(path);
        return path;
    }

    /** The main screen's My Videos item, and the activity it starts. */
    private MyVideosActivity openMyVideos() {
        shadowOf(main).clickMenuItem(R.id.menu_item_my_videos);
        Intent intent = shadowOf(main).getNextStartedActivity();
        MyVideosActivity videos = Robolectric.buildActivity(MyVideosActivity.class, intent).setup().get();
        waitFor(() -> true);
        return videos;
    }

    private static RecyclerView grid(MyVideosActivity videos) {
        return videos.findViewById(R.id.videos_recycler_view);
    }

    private static VideoThumbnail cell(MyVideosActivity videos, int position) {
        View v = grid(videos).getLayoutManager().findViewByPosition(position);
        return v.findViewById(R.id.videos_cell);
    }

    private static String label(VideoThumbnail cell) throws Exception {
        Field f = VideoThumbnail.class.getDeclaredField("label");
        f.setAccessible(true);
        return (String) f.get(cell);
    }


    /** Taps the grid cell: the player dialog opens. */
    private static AlertDialog openVideo(MyVideosActivity videos, int position) {
        VideoThumbnail cell = cell(videos, position);
        touch(cell, cell.getWidth() / 2f, cell.getHeight() / 2f, 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found)
            if (((TextView) v).getText().toString().equals(text)) {
                v.performClick();
                AppDriver.idle(100);
                return;
            }
        throw new AssertionError("no " + text);
    }

    /** Clicks an item of the latest popup menu. */
    private static void menuClick(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        AppDriver.idle(100);
    }

    private static void analyze(AlertDialog dialog, int id) {
        dialog.findViewById(R.id.video_analyze_button).performClick();
        menuClick(id);
    }

    private static void more(AlertDialog dialog, int id) {
        dialog.findViewById(R.id.video_more_button).performClick();
        menuClick(id);
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
    }

    static long t0 = System.currentTimeMillis();
    static void lap(String what) {
        System.out.println("LAP " + what + " " + (System.currentTimeMillis() - t0));
        t0 = System.currentTimeMillis();
    }

    static String read(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()));
    }

    static void touch(View v, float x, float y, long holdMillis) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        AppDriver.idle(holdMillis);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMillis, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.idle(ViewConfiguration.getDoubleTapTimeout() + 50);
    }

    /** Runs the main looper (and lets the app's worker threads run) until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            AppDriver.idle(10);
            if (condition.getAsBoolean() && i > 2)
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** What the platform's decoder would find in the MP4, read with jcodec, given to the media shadows. */
    private void decode(String path) throws Exception {
        AndroidFrameGrab grab = AndroidFrameGrab.createAndroidFrameGrab(NIOUtils.readableChannel(new File(path)));
        DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
        int duration = (int) Math.round(meta.getTotalDuration() * 1000);
        int frames = meta.getTotalFrames();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + duration);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + meta.getVideoCodecMeta().getSize().getWidth());
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + meta.getVideoCodecMeta().getSize().getHeight());
        for (int i = 0; i < frames; i++) {
            Bitmap frame = grab.getFrame();
            long micros = 1000L * i * duration / frames;
            ShadowMediaMetadataRetriever.addFrame(path, micros, frame);
            if (i == 0)
                ShadowMediaMetadataRetriever.addFrame(path, 1, frame);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
        durations.put(path, duration);
    }

    /** The player of the dialog's video view has opened its file: VideoView calls the prepared listener. */
    private MediaPlayer prepare(MyVideosActivity videos) throws Exception {
        ShadowVideoView view = shadowOf(videos.videoView);
        String path = view.getVideoURIString();
        view.setDuration(durations.get(path));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        view.getOnPreparedListener().onPrepared(player);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("frames loaded."));
        return player;
    }
}
