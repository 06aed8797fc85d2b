/*
 * Robolectric tests for the main screen's tools and session features: geotags, sensor overlays,
 * the system settings dialog, the per-account JSON activity log, the flashlight, the About screen,
 * per-account view state, and the cards and help documents. Most tests start from
 * MainExportsTest.streaming and use its helpers to press dialog buttons and click popup items,
 * with AppDriver for login and idling. setUp and tearDown reset static session fields that would
 * otherwise carry from one test into the next. setUp also registers a rotation-vector sensor,
 * which rotate uses to feed quaternion readings through the activity's sensor manager. Several
 * tests log out and in again to check that settings, logging and view state follow the account.
 */
package org.dalronix.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.dalronix.explorer.ui.Compass;
import org.dalronix.explorer.ui.PitchMeter;
import org.dalronix.explorer.ui.SpiritLevel;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Issue 6, jobs 9 to 14: geotags, tools, system settings, activity log, flashlight/About/state, cards and help. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
public class MainToolsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The rotation-vector sensor registered in setUp; rotate sends every reading from it.
     */
    private Sensor rotation;

    @Before
    public void setUp() {
        // Session statics that outlive a test.
        ThermalCameraActivity.loggingInBackground = false;
        ThermalCameraActivity.useFahrenheit = false;
        MyActivity.logger = null;
        // Under Robolectric a sensor manager lists only the sensors added to it, so this one is
        // added before any activity starts.
        rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(rotation);
    }

    @After
    public void tearDown() {
        ThermalCameraActivity.loggingInBackground = false;
        ThermalCameraActivity.useFahrenheit = false;
        MyActivity.logger = null;
        // The owner name set by the settings test is cleared here too.
        MyActivity.owner = null;
    }

    /** A rotation-vector reading: the unit quaternion (x, y, z, w). */
    private void rotate(MainActivity activity, float x, float y, float z, float w) {
        // The five values are x, y, z, w and a fifth left at 0; the timestamp is the current
        // elapsed time in nanoseconds.
        shadowOf(activity.sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[]{x, y, z, w, 0}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        // 100 ms of idle time for the activity to handle the reading.
        AppDriver.idle(100);
    }

    private static Switch dialogSwitch(int id) {
        // Looks the view up in whichever dialog was shown last. A wrong id gives null, and the
        // caller's setChecked then throws.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static void logout(MainActivity activity) {
        // Robolectric's Spinner calls its listener at once on setSelection, before the reopened login
        // dialog lays out its rows (a phone calls it after layout); the login listener is set anew.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Every shown dialog is checked, since the login dialog need not be the latest one.
            Spinner accounts = dialog.findViewById(R.id.account_spinner);
            if (accounts != null) accounts.setOnItemSelectedListener(null);
        }
        shadowOf(activity).clickMenuItem(R.id.menu_item_logout);
        AppDriver.idle(0);
    }

    @Test
    public void geotagsFromTheAssetsAndMineAtThePlaceAndHeadingShownAndCleared() throws Exception {
        // GPS is declared present and external storage is reported mounted, both before the
        // activity starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = MainExportsTest.streaming();
        // waitFor holds until the three system tags from the assets are loaded.
        MainExportsTest.waitFor(() -> activity.getSystemTagCount() == 3);
        assertEquals(3, activity.getGeotags().size());

        // The sensor panel follows the location on every frame; the phone stands upright, tilted by 10°.
        shadowOf(activity).clickMenuItem(R.id.menu_item_tools);
        // The sensor panel is turned on in the tools dialog and confirmed.
        dialogSwitch(R.id.sensor_data_switch).setChecked(true);
        MainExportsTest.press(DialogInterface.BUTTON_POSITIVE);
        AppDriver.idle(300);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(42.38);
        here.setLongitude(-71.12);
        shadowOf(activity.locationManager).simulateLocation(here);
        // 0.6428 and 0.7660 are sin 40° and cos 40°, a rotation of 2 × 40° = 80° about the x axis,
        // which is 10° short of upright.
        rotate(activity, 0.6428f, 0, 0, 0.7660f);

        MainExportsTest.buttonPopup(activity, R.id.view_button, R.id.menu_item_geotag);
        // Confirming the geotag dialog writes one file, named smartir-geotag-….json, under the
        // document folder's geotags directory.
        MainExportsTest.press(DialogInterface.BUTTON_POSITIVE);
        String folder = MyActivity.getDocumentFolder() + "/geotags";
        File file = MainExportsTest.waitForFile(folder, "smartir-geotag-", ".json");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        assertEquals(42.38, saved.getDouble("latitude"), 1e-4);
        // The saved pitch is the activity's own vertical orientation angle at index 1, to within
        // 1e-6.
        assertEquals(activity.orientationAnglesVertical[1], saved.getDouble("pitch"), 1e-6);
        assertEquals(1, activity.getUserTagCount());
        // The new tag comes after the three system tags, at index 3, and is marked personal.
        assertTrue(activity.getGeotags().get(3).isPersonal());

        // Mine lies straight ahead: a yellow disc at the centre of the view (the system tags are 300 m away).
        ThermalImageView view = activity.findViewById(R.id.image_view);
        assertTrue(yellow(view));
        // Hiding geotags removes the disc.
        MainExportsTest.buttonPopup(activity, R.id.view_button, R.id.menu_item_show_geotags);
        assertFalse(view.getShowGeotags());
        assertFalse(yellow(view));

        MainExportsTest.mainPopup(activity, R.id.menu_item_clear_my_geotags);
        // After confirming, only the personal tag and its file are gone; the three system tags
        // stay.
        MainExportsTest.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, activity.getUserTagCount());
        assertEquals(3, activity.getGeotags().size());
        assertEquals(0, new File(folder).listFiles().length);
        // With no personal tags left, the same item gives the toast below.
        MainExportsTest.mainPopup(activity, R.id.menu_item_clear_my_geotags);
        assertEquals("You have no local geotags.", ShadowToast.getTextOfLatestToast());
    }

    /** Whether the geotag disc (yellow, no blue) covers the point 40 px above the view's centre. */
    private static boolean yellow(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int pixel = bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2 - 40);
        // Red equal to green, red over 150 and blue under 40.
        return Color.red(pixel) == Color.green(pixel) && Color.red(pixel) > 150 && Color.blue(pixel) < 40;
    }

    @Test
    public void toolsFollowTheSensorsAndKeepTheirPlaces() throws Exception {
        // The controller is kept so that this activity can be destroyed and a new one started
        // later.
        ActivityController<MainActivity> controller = AppDriver.start();
        MainActivity activity = controller.get();
        AppDriver.login(0, "admin");
        AppDriver.simulate(activity, true, 1000);
        // The FPS meter is on before the tools dialog changes it.
        assertTrue(activity.getShowFpsMeter());

        shadowOf(activity).clickMenuItem(R.id.menu_item_tools);
        // The FPS meter is switched off and every other tool switch on, then applied with the
        // positive button.
        dialogSwitch(R.id.fps_meter_switch).setChecked(false);
        for (int id : new int[]{R.id.sensor_data_switch, R.id.compass_switch, R.id.spirit_level_switch, R.id.azimuth_meter_switch, R.id.pitch_meter_switch, R.id.roll_meter_switch})
            dialogSwitch(id).setChecked(true);
        MainExportsTest.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.getShowFpsMeter());
        assertTrue(activity.getShowSensorMeter());
        assertTrue(activity.getShowCompass() && activity.getShowSpiritLevel() && activity.getShowAzimuthMeter()
                && activity.getShowPitchMeter() && activity.getShowRollMeter());

        // The phone lies flat, turned 30° anticlockwise: the compass reads 30°, the level is level,
        // and the camera looks straight down.
        rotate(activity, 0, 0, (float) Math.sin(Math.toRadians(15)), (float) Math.cos(Math.toRadians(15)));
        // z = sin 15° and w = cos 15° make a 30° turn about the z axis; the compass reads 30°, and
        // the sensor text shows it as −30.0°.
        Compass compass = activity.findViewById(R.id.compass);
        SpiritLevel level = activity.findViewById(R.id.spirit_level);
        assertEquals(30, compass.getAngle(), 0.5);
        assertEquals(0, level.getPitch(), 0.5);
        assertEquals(0, level.getRoll(), 0.5);
        // Lying flat, the camera looks down, which the pitch meter reads as ±90°.
        assertEquals(90, Math.abs(((PitchMeter) activity.findViewById(R.id.pitch_meter)).getAngle()), 0.5);
        assertTrue(activity.getSensorInfo(), activity.getSensorInfo().contains("Orientation: -30.0\u00b0"));

        // Moved by a finger, and found there after a restart.
        long down = SystemClock.uptimeMillis();
        // A drag from (10, 10) to (110, 60) moves the compass 100 px across and 50 px down.
        compass.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        compass.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 110, 60, 0));
        compass.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 110, 60, 0));
        assertEquals(100, compass.getTranslationX(), 0.01);
        // The first activity is torn down fully, so the new one must get the positions from what
        // the app stored.
        controller.pause().stop().destroy();

        // Admin is remembered: no login dialog.
        MainActivity again = AppDriver.start().get();
        Compass restored = again.findViewById(R.id.compass);
        assertEquals(View.VISIBLE, restored.getVisibility());
        // Both offsets from the drag, and the FPS meter setting, carry over into the new activity.
        assertEquals(100, restored.getTranslationX(), 0.01);
        assertEquals(50, restored.getTranslationY(), 0.01);
        assertFalse(again.getShowFpsMeter());
    }

    @Test
    public void systemSettingsReachTheAppAndLockAdminOnlyOnesForUsers() throws Exception {
        MainActivity activity = MainExportsTest.streaming();
        // The hottest temperature before the settings change, to compare with after the emissivity
        // drop.
        float hottest = activity.getTemperatureBounds()[1];

        shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.owner_edit_text)).setText("Dana");
        dialogSwitch(R.id.temperature_unit_switch).setChecked(true);
        dialogSwitch(R.id.location_service_switch).setChecked(false);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.emissivity_seekbar)).setProgress(50);
        // Logging can be switched on here because the administrator is logged in.
        assertTrue(dialogSwitch(R.id.logging_switch).isEnabled());
        dialogSwitch(R.id.logging_switch).setChecked(true);
        dialogSwitch(R.id.auto_screencast_switch).setChecked(false);
        dialogSwitch(R.id.full_bare_image_switch).setChecked(true);
        dialogSwitch(R.id.full_bare_video_switch).setChecked(false);
        dialogSwitch(R.id.panomaker_mode_switch).setChecked(true);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.panomaker_points_seekbar)).setProgress(20);
        MainExportsTest.press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Dana", MyActivity.owner);
        assertTrue(MainActivity.useFahrenheit);
        assertTrue(MainActivity.formatTemperatureOneDecimal(20).endsWith("F"));
        assertFalse(activity.isGpsLocationProvider());
        // Seek bar progress 50 is an emissivity of 0.5.
        assertEquals(0.5f, activity.getEmissivity(), 1e-6);
        assertTrue(ThermalCameraActivity.loggingInBackground);
        assertTrue(activity.getBarePhotoOnly());
        assertFalse(activity.getBareVideoOnly());
        assertTrue(activity.videoPanoMode);
        // Seek bar progress 20 gives 21 points, one more than the progress.
        assertEquals(21, activity.photoPanomakerPoints);
        // A lower emissivity: the frame processor reads the hot objects hotter.
        AppDriver.idle(1000);
        // After a second of frames, the hottest reading must exceed the earlier one by more than 5
        // degrees.
        assertTrue(activity.getTemperatureBounds()[1] > hottest + 5);

        // A user sees logging and screencast locked, and bare video on and locked.
        logout(activity);
        // Account 2 is an ordinary user.
        AppDriver.login(2, "bob");
        shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
        assertFalse(dialogSwitch(R.id.logging_switch).isEnabled());
        assertFalse(dialogSwitch(R.id.auto_screencast_switch).isEnabled());
        // For this user, bare video is forced on even though the administrator turned it off.
        assertTrue(dialogSwitch(R.id.full_bare_video_switch).isChecked());
        assertFalse(dialogSwitch(R.id.full_bare_video_switch).isEnabled());
        MainExportsTest.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.getBareVideoOnly());
    }

    @Test
    public void backgroundLogHoldsAUsersActionsAsJson() throws Exception {
        MainActivity activity = MainExportsTest.streaming();
        shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
        dialogSwitch(R.id.logging_switch).setChecked(true);
        MainExportsTest.press(DialogInterface.BUTTON_POSITIVE);
        // Switching logging on as the administrator opens no logger.
        assertNull(MyActivity.logger);

        logout(activity);
        AppDriver.login(1, "alice");
        // Logging in as account 1 opens one.
        assertNotNull(MyActivity.logger);
        shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
        dialogSwitch(R.id.temperature_unit_switch).setChecked(true);
        // The dialog is closed with its negative button, yet the unit change still appears in the
        // log checked below.
        MainExportsTest.press(DialogInterface.BUTTON_NEGATIVE);
        shadowOf(activity).clickMenuItem(R.id.menu_item_flashlight);
        logout(activity);
        // Logout closes the logger.
        assertNull(MyActivity.logger);

        // One log file under the account's log folder.
        File[] logs = new File(MyActivity.appFolder, "Alice/log").listFiles();
        assertEquals(1, logs.length);
        // The file is a JSON object whose Activities array holds one record per action.
        JSONArray records = new JSONObject(new String(Files.readAllBytes(logs[0].toPath()))).getJSONArray("Activities");
        String all = records.toString();
        assertTrue(all, all.contains("\"Name\":\"Login\",\"User\":\"Alice\""));
        assertTrue(all, all.contains("\"Name\":\"System Settings\",\"Temperature Unit\":\"F\""));
        assertTrue(all, all.contains("\"Name\":\"Main\",\"Flashlight\":true"));
        // Each record carries a timestamp; the first record's is checked.
        assertNotNull(records.getJSONObject(0).getString("Timestamp"));

        // Where no log file can be opened (a file stands at Bob's log folder), Bob still logs in and works unlogged.
        File bobLog = new File(MyActivity.appFolder, "Bob/log");
        // Whatever sits at the log path from earlier runs is removed, and a plain file is put in
        // its place.
        if (bobLog.isDirectory())
            for (File f : bobLog.listFiles()) f.delete();
        bobLog.delete();
        bobLog.getParentFile().mkdirs();
        assertTrue(bobLog.createNewFile());
        // Login still succeeds even though the log folder cannot be used.
        AppDriver.login(2, "bob");
        assertTrue(MyActivity.authenticated);
        shadowOf(activity).clickMenuItem(R.id.menu_item_flashlight);
        AppDriver.idle(0);
        logout(activity);
        // Removes the plain file; assertTrue checks that it was still there.
        assertTrue(bobLog.delete());
    }

    @Test
    public void flashlightAboutAndStatePerUser() throws Exception {
        // A camera flash is declared and camera "0" is registered, so the torch can be switched
        // and read back.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        MainActivity activity = MainExportsTest.streaming();

        shadowOf(activity).clickMenuItem(R.id.menu_item_flashlight);
        // Each click of the flashlight item flips the torch of camera 0.
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        shadowOf(activity).clickMenuItem(R.id.menu_item_flashlight);
        assertFalse(shadowOf(cameras).getTorchMode("0"));

        shadowOf(activity).clickMenuItem(R.id.menu_item_about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // The About activity is built from the intent the app started.
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Version " + MyActivity.versionName, ((TextView) aboutActivity.findViewById(R.id.about_version)).getText().toString());

        // Admin's thermometer and time graph are Admin's: Bob starts clean, Admin gets them back.
        ThermalImageView view = activity.findViewById(R.id.image_view);
        // As account 0, adds a thermometer and switches the graph to temperature against time.
        MainExportsTest.addThermometer(activity);
        MainExportsTest.buttonPopup(activity, R.id.graph_button, R.id.menu_item_temperature_vs_time);
        int x = view.getThermometers().get(0).getX();
        logout(activity);
        AppDriver.login(2, "bob");
        // Account 2 sees no thermometers and chart type 0.
        assertTrue(view.getThermometers().isEmpty());
        assertEquals(0, view.lineChart.getType());
        logout(activity);
        AppDriver.login(0, "admin");
        assertEquals(1, view.getThermometers().size());
        // Account 0 gets its thermometer back at the same x, along with chart type 1.
        assertEquals(x, view.getThermometers().get(0).getX());
        assertEquals(1, view.lineChart.getType());
    }

    /** The torch goes off when the app is left; back in the app, one tap on Flashlight turns it on. */
    @Test
    public void flashlightAfterLeavingTheApp() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        ActivityController<MainActivity> controller = AppDriver.start();
        AppDriver.login(0, "admin");
        shadowOf(controller.get()).clickMenuItem(R.id.menu_item_flashlight);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        controller.pause().stop();
        // Pausing and stopping the activity turns the torch off.
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        controller.restart().resume();
        AppDriver.idle(0);
        // A single click after resuming turns the torch on, so leaving the app also reset the
        // flashlight's own on state; otherwise this click would turn it off.
        shadowOf(controller.get()).clickMenuItem(R.id.menu_item_flashlight);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void cardsOpenADocumentWithTheLiveThumbnailAndHelpOpensTheGuide() throws Exception {
        MainActivity activity = MainExportsTest.streaming();

        shadowOf(activity).clickMenuItem(R.id.menu_item_cards);
        AppDriver.idle(0);
        // Opening the cards suspends frame processing.
        assertTrue(activity.frameProcessingSuspended);
        RecyclerView cards = ShadowDialog.getLatestDialog().findViewById(R.id.cards_recycler_view);
        // Nineteen cards in the adapter.
        assertEquals(19, cards.getAdapter().getItemCount());
        // 100 ms for the recycler view to lay out its first child.
        AppDriver.idle(100);
        View card = cards.getChildAt(0).findViewById(R.id.experiment_web_view);
        long down = SystemClock.uptimeMillis();
        // A tap, down then up 50 ms later at (5, 5), on the first card's web view.
        card.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        AppDriver.idle(300);

        // The document replaces the cards; the frames run on into the live thumbnail.
        assertFalse(activity.frameProcessingSuspended);
        // The document's WebView has loaded the first card's page, and frame processing runs
        // again.
        WebView document = ShadowDialog.getLatestDialog().findViewById(R.id.document_view);
        assertEquals("file:///android_asset/html/two_dishes.html", shadowOf(document).getLastLoadedUrl());
        assertTrue(activity.documentWindow.isThumbnailShown());
        // The thumbnail button in the document dialog shows the live image and has a drawable.
        View thumbnail = ShadowDialog.getLatestDialog().findViewById(R.id.thumbnail_thermal_view_button);
        assertNotNull(((android.widget.ImageButton) thumbnail).getDrawable());

        // Back to the thermal view through the thumbnail; the card button reopens the document.
        thumbnail.performClick();
        AppDriver.idle(0);
        // Clicking the thumbnail closes the document dialog, and the card button on the main
        // screen then shows.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        View cardButton = activity.findViewById(R.id.thumbnail_card_button);
        assertEquals(View.VISIBLE, cardButton.getVisibility());
        cardButton.performClick();
        AppDriver.idle(0);
        // The card button reopens the document dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Help opens the guide, without the cards button.
        shadowOf(activity).clickMenuItem(R.id.menu_item_help);
        AppDriver.idle(0);
        // The WebView found earlier is checked again, so Help is expected to load into that same
        // view.
        assertEquals("file:///android_asset/html/help/index.html", shadowOf(document).getLastLoadedUrl());
        // The open-document button is hidden for help.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.open_document_button).getVisibility());
    }
}
