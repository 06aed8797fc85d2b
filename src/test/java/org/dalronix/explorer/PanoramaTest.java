package org.dalronix.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.ToggleButton;

import org.dalronix.explorer.ui.AzimuthMeter;
import org.jcodec.containers.mp4.boxes.MetaValue;
import org.jcodec.movtool.MetadataEditor;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

/** Issue 7: the photo and the video panorama makers, opened from the options menu while the phone turns. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
public class PanoramaTest {

    /** Starts the app streaming, on a phone with a rotation vector sensor (registered when the activity resumes). */
    static MainActivity startWithSensor() {
        ActivityController<MainActivity> controller = AppDriver.start();
        MainActivity activity = controller.get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        controller.pause().resume();
        AppDriver.login(0, "admin");
        AppDriver.simulate(activity, true, 1000);
        return activity;
    }

    /** The phone, held upright, turns to the given compass heading (degrees clockwise from north). */
    static void turnTo(MainActivity activity, double heading) {
        // Upright: a quarter turn about the x axis; then the heading about the vertical axis.
        double a = Math.sqrt(0.5), c = Math.cos(-Math.toRadians(heading) / 2), s = Math.sin(-Math.toRadians(heading) / 2);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(new float[]{(float) (c * a), (float) (s * a), (float) (a * s), (float) (c * a)}).build());
    }

    /** Opens the system settings, lets the given change be made and presses OK. */
    static void settings(MainActivity activity, java.util.function.Consumer<AlertDialog> change) {
        shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        change.accept(settings);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
    }

    /** Draws a view as the screen would. */
    static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Turns a full circle in steps, a frame arriving and the capture view drawn at each. */
    static void turnAround(MainActivity activity, View collector, int from, int to, int step) {
        for (int heading = from; heading <= to; heading += step) {
            turnTo(activity, heading);
            AppDriver.idle(120);
            draw(collector);
        }
    }

    /** Answers the latest confirmation dialog with Yes. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
    }

    /** Runs the main looper until the background job of the panorama maker has ended. */
    static void waitForJob(PhotoPanoMaker maker) throws InterruptedException {
        for (int i = 0; i < 1200 && (boolean) ReflectionHelpers.getField(maker, "running"); i++) {
            Thread.sleep(50);
            AppDriver.idle(0);
        }
        assertFalse(ReflectionHelpers.getField(maker, "running"));
    }

    /**
     * Overwrites the exported images with what a camera with a 60 degree wide view sees turning in count steps inside a
     * cylinder of random shapes, the infrared and blended ones false-coloured (the simulated camera shows one scene at
     * every heading, which the stitcher can't place).
     */
    static void viewsOfOneScene(File folder, int count, int width, int height) throws IOException {
        double f = width / 2 / Math.tan(Math.toRadians(30));
        int around = (int) (2 * Math.PI * f), sceneHeight = 2 * height;
        Bitmap scene = Bitmap.createBitmap(around, sceneHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scene);
        Random random = new Random(7);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int i = 0; i < around * sceneHeight / 150; i++) {
            paint.setColor(0xff000000 | random.nextInt(0x1000000));
            float x = random.nextFloat() * around, y = random.nextFloat() * sceneHeight, r = 2 + random.nextFloat() * height / 10;
            for (float at : new float[]{x, x - around}) {
                if (i % 2 == 0) canvas.drawCircle(at, y, r, paint);
                else canvas.drawRect(at - r, y - r / 2, at + r, y + r / 2, paint);
            }
        }
        int[] scenePixels = new int[around * sceneHeight], pixels = new int[width * height];
        scene.getPixels(scenePixels, 0, around, 0, 0, around, sceneHeight);
        ColorMatrixColorFilter[] filters = {new ColorMatrixColorFilter(new float[]{0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0}),
                new ColorMatrixColorFilter(new float[]{0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0}), null};
        for (int i = 0; i < count; i++) {
            for (int v = 0; v < height; v++)
                for (int u = 0; u < width; u++) {
                    double x = u - width / 2.0, y = v - height / 2.0;
                    int column = (int) Math.floorMod((long) (f * (2 * Math.PI * i / count + Math.atan2(x, f))), (long) around);
                    pixels[v * width + u] = scenePixels[(int) (sceneHeight / 2 + y * f / Math.hypot(x, f)) * around + column];
                }
            Bitmap view = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            for (int k = 0; k < 3; k++) {
                Bitmap coloured = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                paint.setColorFilter(filters[k]);
                new Canvas(coloured).drawBitmap(view, 0, 0, paint);
                try (FileOutputStream out = new FileOutputStream(new File(folder, new String[]{"ir", "mx", "vl"}[k] + "0" + i + ".png"))) {
                    coloured.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
    }

    @Test
    public void photoPanoramaCapturesExportsStitchesAndCloses() throws Exception {
        MainActivity activity = startWithSensor();
        settings(activity, d -> ((SeekBar) d.findViewById(R.id.panomaker_points_seekbar)).setProgress(9));
        assertEquals(9, activity.photoPanomakerPoints);

        shadowOf(activity).clickMenuItem(R.id.menu_item_panorama_maker);
        PhotoPanoMaker maker = activity.photoPanoMaker;
        assertTrue(maker.isShown());
        AppDriver.idle(500);
        turnTo(activity, 30);
        AppDriver.idle(120);
        assertEquals(30, Math.toDegrees(activity.orientationAnglesVertical[0]), 0.5);

        // Half a turn captures the targets at 0, 40, ... 160 degrees; Clear drops them.
        View panoDialog = maker.collector.getRootView();
        turnAround(activity, maker.collector, 0, 170, 10);
        assertEquals(5, maker.collector.getNumberOfTakenImages());
        PanoProgressCircle circle = panoDialog.findViewById(R.id.panomaker_progress_circle);
        assertEquals(5, (int) ReflectionHelpers.getField(circle, "current"));
        panoDialog.findViewById(R.id.panomaker_clear_button).performClick();
        confirm();
        assertEquals(0, maker.collector.getNumberOfTakenImages());

        // A whole turn takes all nine; the meters follow the heading.
        turnAround(activity, maker.collector, 0, 350, 10);
        assertEquals(9, maker.collector.getNumberOfTakenImages());
        assertEquals(9, (int) ReflectionHelpers.getField(circle, "current"));
        assertEquals(-10, ((AzimuthMeter) panoDialog.findViewById(R.id.panomaker_azimuth_meter)).getAngle(), 0.5);

        panoDialog.findViewById(R.id.panomaker_export_button).performClick();
        confirm();
        waitForJob(maker);
        File folder = new File(MyActivity.getPictureFolder(), PhotoPanoMaker.exportedImagesFolderName);
        assertTrue(folder.getName().matches("pano-\\d+"));
        for (String kind : new String[]{"mx", "ir", "vl"})
            for (int i = 0; i < 9; i++)
                assertTrue(kind + i, new File(folder, kind + "0" + i + ".png").length() > 0);
        JSONObject info = new JSONObject(new String(Files.readAllBytes(new File(folder, "info.json").toPath()), StandardCharsets.UTF_8));
        // Slot 2 aims at 80 degrees; it is taken within the aim box, 50 px at 160 px per 40 degrees.
        assertEquals(80, info.getJSONArray("azimuths").getDouble(2), 12.5);
        assertTrue(info.getJSONArray("highestTemperatures").getDouble(0) > info.getJSONArray("lowestTemperatures").getDouble(0));

        // The stitcher reads what size the files have; at the export's 160x120, too few features lie in the overlaps.
        viewsOfOneScene(folder, 9, 320, 240);
        // With storage access taken back, Stitch asks for it, and the user's grant runs the stitch.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(activity.getApplication()).denyPermissions(storage);
        panoDialog.findViewById(R.id.panomaker_stitch_button).performClick();
        confirm();
        shadowOf(activity.getApplication()).grantPermissions(storage);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        AppDriver.idle(0);
        waitForJob(maker);
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowAlertDialog shadowResult = shadowOf(result);
        assertEquals(activity.getString(R.string.panorama), shadowResult.getTitle().toString());
        assertTrue(shadowResult.getMessage().toString().startsWith("Success in stitching!"));
        assertTrue(result.isShowing() && ((ImageView) shadowResult.getView()).getDrawable() != null);
        for (String kind : new String[]{"vl", "ir", "mx"}) {
            File[] pano = new File(MyActivity.getPictureFolder()).listFiles((dir, name) -> name.matches("smartir-pano-" + kind + "-\\d+\\.png"));
            assertEquals(kind, 1, pano.length);
            assertTrue(kind, BitmapFactory.decodeFile(pano[0].getPath()).getWidth() > 3 * 320);
        }
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);

        panoDialog.findViewById(R.id.panomaker_close_button).performClick();
        confirm();
        assertFalse(maker.isShown());
    }

    @Test
    public void videoPanoramaRecordsAWholeTurnAndChecksItsQuality() throws Exception {
        MainActivity activity = startWithSensor();
        settings(activity, d -> ((Switch) d.findViewById(R.id.panomaker_mode_switch)).setChecked(true));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        turnTo(activity, 10);
        shadowOf(activity).clickMenuItem(R.id.menu_item_panorama_maker);
        VideoPanoMaker maker = activity.videoPanoMaker;
        assertTrue(maker.isShown());
        View panoDialog = maker.collector.getRootView();
        AppDriver.idle(500);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(60.17);
        here.setLongitude(24.94);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        draw(maker.collector);

        ToggleButton start = panoDialog.findViewById(R.id.video_panomaker_start_button);
        start.performClick();
        assertTrue(activity.isRecording());
        assertTrue(maker.collector.isRunning());
        // The sweep begins with a short pause.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(300);
            AppDriver.idle(120);
            draw(maker.collector);
        }
        panoDialog.findViewById(R.id.video_panomaker_upload_button).performClick();
        assertEquals(activity.getString(R.string.some_tasks_are_still_running), ShadowToast.getTextOfLatestToast());
        panoDialog.findViewById(R.id.video_panomaker_close_button).performClick();
        assertTrue(maker.isShown());

        // One turn clockwise in 5 degree steps over more than 20 s of the real clock that the recorder reads (a frame
        // each 500 ms, 36 at least for the check); back at the start after more than 10 s, the sweep finishes by itself.
        for (int heading = 15; heading <= 370 && maker.collector.isRunning(); heading += 5) {
            turnTo(activity, heading);
            Thread.sleep(300);
            AppDriver.idle(120);
            draw(maker.collector);
        }
        assertFalse(maker.collector.isRunning());
        assertFalse(start.isChecked());
        RecordingTest.waitForFinish(activity);
        AlertDialog quality = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.quality_check), shadowOf(quality).getTitle().toString());
        assertEquals(activity.getString(R.string.acceptable_quality), shadowOf(quality).getMessage().toString());
        quality.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The sweep's video carries one azimuth per recorded frame.
        File mp4 = RecordingTest.newest(".mp4");
        Map<String, MetaValue> meta = MetadataEditor.createFrom(mp4).getKeyedMeta();
        assertEquals(8 * activity.recordedAzimuth.size(), meta.get("azimuth").getData().length);
        assertEquals(8 * activity.recordedAzimuth.size(), meta.get("pitch").getData().length);
        assertEquals(60.17, meta.get("latitude").getFloat(), 1e-4);
        assertEquals(24.94, meta.get("longitude").getFloat(), 1e-4);

        panoDialog.findViewById(R.id.video_panomaker_upload_button).performClick();
        assertEquals("No server is found.", ShadowToast.getTextOfLatestToast());
        panoDialog.findViewById(R.id.video_panomaker_close_button).performClick();
        AppDriver.idle(0);
        assertFalse(maker.isShown());
    }

    @Test
    public void photoPanoramaRefusesToClearExportOrStitchTooEarly() throws Exception {
        PhotoPanoMaker.exportedImagesFolderName = null;
        MainActivity activity = AppDriver.start().get();
        AppDriver.login(0, "admin");
        AppDriver.simulate(activity, true, 1000);
        settings(activity, d -> ((SeekBar) d.findViewById(R.id.panomaker_points_seekbar)).setProgress(9));
        shadowOf(activity).clickMenuItem(R.id.menu_item_panorama_maker);
        PhotoPanoMaker maker = activity.photoPanoMaker;
        View panoDialog = maker.collector.getRootView();
        AppDriver.idle(500);

        panoDialog.findViewById(R.id.panomaker_clear_button).performClick();
        assertEquals(activity.getString(R.string.no_image_to_clear), ShadowToast.getTextOfLatestToast());
        panoDialog.findViewById(R.id.panomaker_export_button).performClick();
        assertEquals(activity.getString(R.string.no_image_to_export), ShadowToast.getTextOfLatestToast());
        panoDialog.findViewById(R.id.panomaker_stitch_button).performClick();
        assertEquals(activity.getString(R.string.export_images_first), ShadowToast.getTextOfLatestToast());

        // Facing north, the phone aims at the first target only.
        draw(maker.collector);
        assertEquals(1, maker.collector.getNumberOfTakenImages());
        panoDialog.findViewById(R.id.panomaker_export_button).performClick();
        assertEquals(activity.getString(R.string.image_collection_incomplete) + " (1/9)", ShadowToast.getTextOfLatestToast());
        assertEquals(null, PhotoPanoMaker.exportedImagesFolderName);
    }

    @Test
    public void videoQualityVerdictRules() throws Exception {
        MainActivity activity = AppDriver.start().get();
        VideoPanoMaker maker = new VideoPanoMaker(activity);
        java.util.List<Double> azimuths = activity.recordedAzimuth;

        // 35 frames are too few, 36 of a steady clockwise turn through south (180 to -180) are enough.
        azimuths.clear();
        for (int i = 0; i < 35; i++) azimuths.add(-180.0 + 10 * i + 5);
        assertEquals(activity.getString(R.string.too_few_images), ReflectionHelpers.callInstanceMethod(maker, "checkVideoQuality"));
        azimuths.add(-180.0 + 10 * 35 + 5);
        assertEquals(activity.getString(R.string.acceptable_quality), ReflectionHelpers.callInstanceMethod(maker, "checkVideoQuality"));

        // Turning back by more than 2 degrees on the way.
        azimuths.set(20, azimuths.get(18));
        assertEquals(activity.getString(R.string.back_and_forth_scanning_is_found), ReflectionHelpers.callInstanceMethod(maker, "checkVideoQuality"));

        // Frames crowded on one side: the mean lies more than 30 degrees off north.
        azimuths.clear();
        for (int i = 0; i < 40; i++) azimuths.add(40.0 + i);
        assertEquals(activity.getString(R.string.distribution_of_images_uneven), ReflectionHelpers.callInstanceMethod(maker, "checkVideoQuality"));
    }
}
