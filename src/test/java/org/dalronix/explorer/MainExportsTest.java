/*
 * Robolectric tests that run the real MainActivity through its UI and check each export: the
 * photo, the shared image and graph, the saved graph image, the raw data array and the time-graph
 * CSV. Static helpers, also used by another test class, start and log in, open popups by long
 * press or by button, press dialog buttons, and wait for results. Saving and sharing run on
 * background threads, so `waitFor` alternates real sleeps with idling the main looper until a
 * file, toast or intent appears. Most tests begin with `streaming()`, which clears the shared
 * folders so that any file found by prefix belongs to the current test.
 */
package org.dalronix.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Issue 6, job 8: photo, share image, graph image (save and share), data array and time-graph CSV. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
public class MainExportsTest {

    // ---- helpers shared with MainToolsTest ----

    /**
     * Starts the app, logs in as Admin and streams the simulated camera for 1.5 s. The folders are
     * fixed in statics at the first start, so files of earlier tests are cleared away first.
     */
    static MainActivity streaming() {
        MainActivity activity = AppDriver.start().get();
        AppDriver.login(0, "admin");
        // Clearing happens before the camera streams, so a file later matched by prefix in
        // `waitForFile` can only have been written by this test.
        clear(new File(MyActivity.getPictureFolder()));
        clear(new File(MyActivity.getDocumentFolder()));
        AppDriver.simulate(activity, true, 1500);
        return activity;
    }

    /**
     * Clears depth first. A subfolder's contents go before the subfolder itself, because
     * `File.delete` fails on a non-empty directory. The folder passed in is emptied but kept.
     */
    static void clear(File folder) {
        File[] files = folder.listFiles();
        // `listFiles` returns null for a plain file or a missing folder, which ends the recursion
        // at the leaves.
        if (files == null) return;
        for (File file : files) {
            clear(file);
            file.delete();
        }
    }

    /** Runs the main looper while background threads work, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Robolectric's clock stands still between idles, so the real time is counted in steps.
        for (int step = 0; step < 300; step++) {
            // The condition is checked before any sleep, so a condition that already holds returns
            // at once.
            if (condition.getAsBoolean()) return;
            Thread.sleep(100);
            // Each step sleeps 100 ms of real time and then runs 10 ms of looper work. That lets
            // background threads finish and their posted results run on the main looper.
            AppDriver.idle(10);
        }
        // Reached after 300 steps, which is at least 30 s of real sleep.
        throw new AssertionError("timed out");
    }

    /**
     * Streams until the first thermometer holds the given number of readings (one each 2 s, timed
     * by System.currentTimeMillis, which also runs on while the test sleeps).
     */
    static void readings(ThermalImageView view, int count) throws InterruptedException {
        // The loop runs at most 100 rounds, each idling the looper 300 ms and sleeping 100 ms.
        // Three readings taken 2 s apart need about 4 s of wall time, well within the bound.
        for (int i = 0; i < 100 && view.getThermometers().get(0).size() < count; i++) {
            AppDriver.idle(300);
            Thread.sleep(100);
        }
        // Fails clearly if 100 rounds were not enough, instead of letting a later assertion fail
        // on too few readings.
        assertTrue(view.getThermometers().get(0).size() >= count);
    }

    /** Waits for a file named prefix...suffix in the folder. */
    static File waitForFile(String folder, String prefix, String suffix) throws InterruptedException {
        // A one-element array so the lambda can store the match; a lambda cannot assign a local
        // variable.
        File[] found = new File[1];
        waitFor(() -> {
            File[] files = new File(folder).listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(suffix));
            // Only the first match is taken, so the folder must hold a single matching file. A
            // zero-length file is skipped because it may have been created but not yet written.
            if (files != null && files.length > 0 && files[0].length() > 0) found[0] = files[0];
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for an image saved on a thread of the app's own, read once its toast tells the file is closed. */
    static Bitmap savedImage(MainActivity activity, String prefix, String suffix) throws InterruptedException {
        File file = waitForFile(MyActivity.getPictureFolder(), prefix, suffix);
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.jpeg_saved_text) + ": " + file.getName()));
        return BitmapFactory.decodeFile(file.getPath());
    }

    /** A long press on the thermal view, left of the centre, which opens the main popup, then clicks the item. */
    static void mainPopup(MainActivity activity, int itemId) {
        View view = activity.findViewById(R.id.image_view);
        mainPopup(activity, view.getWidth() / 4f, view.getHeight() / 2f, itemId);
    }

    /** Adds a thermometer at the centre of the thermal view through the main popup. */
    static void addThermometer(MainActivity activity) {
        View view = activity.findViewById(R.id.image_view);
        mainPopup(activity, view.getWidth() / 2f, view.getHeight() / 2f, R.id.menu_item_add_thermometer);
    }

    private static void mainPopup(MainActivity activity, float x, float y, int itemId) {
        View view = activity.findViewById(R.id.image_view);
        // Both events share the same down time, which makes them one gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding 700 ms between down and up lets the long-press callback fire before the finger
        // lifts.
        AppDriver.idle(700);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        clickLatestPopup(itemId);
    }

    /** Opens the popup of a bottom button (graph_button or view_button) and clicks the item. */
    static void buttonPopup(MainActivity activity, int buttonId, int itemId) {
        activity.findViewById(buttonId).performClick();
        clickLatestPopup(itemId);
    }

    private static void clickLatestPopup(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the menu item instead of clicking through the
        // popup's UI.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        // Runs the tasks that the menu action posted to the main looper.
        AppDriver.idle(0);
    }

    /** Presses a button of the latest dialog. */
    static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        AppDriver.idle(0);
    }

    /** The bottom-row button with the given text (Photo, Share). */
    static Button bottomButton(MainActivity activity, String text) {
        ViewGroup row = activity.findViewById(R.id.bottom_button_container);
        for (int i = 0; i < row.getChildCount(); i++) {
            // Matches the button's exact visible text, so a renamed label makes the search fail
            // with that text as the message.
            if (row.getChildAt(i) instanceof Button && text.equals(((Button) row.getChildAt(i)).getText().toString()))
                return (Button) row.getChildAt(i);
        }
        throw new AssertionError(text);
    }

    static Intent waitForChooser(MainActivity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        // Robolectric's `getNextStartedActivity` removes the intent it returns, so each call sees
        // the next started activity. The lambda also keeps the intent it got.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        // The chooser wraps the real send intent, which is what the tests inspect.
        return started[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // ---- job 8 ----

    @Test
    public void photoIsAPngOfTheViewOrWithBarePhotoTheSdkJpeg() throws Exception {
        MainActivity activity = streaming();
        ThermalImageView view = activity.findViewById(R.id.image_view);

        bottomButton(activity, "Photo").performClick();
        // The default photo is a PNG of the view's actual drawn height, not the full view height.
        Bitmap bitmap = savedImage(activity, "smartir-", ".png");
        assertEquals(view.getWidth(), bitmap.getWidth());
        assertEquals(view.getActualHeight(), bitmap.getHeight());
        // Saving suspends frame processing; the test waits until it resumes before changing
        // settings.
        waitFor(() -> !activity.frameProcessingSuspended);

        // Bare photo on in the system settings: the SDK's JPEG of the frame.
        shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
        ((Switch) ShadowDialog.getLatestDialog().findViewById(R.id.full_bare_image_switch)).setChecked(true);
        // The positive button applies the bare-image setting.
        press(DialogInterface.BUTTON_POSITIVE);
        bottomButton(activity, "Photo").performClick();
        bitmap = savedImage(activity, "smartir-", ".jpg");
        // The bare JPEG has the frame's size, 160 by 120, the same size the data array header
        // records, rather than the view's size.
        assertEquals(160, bitmap.getWidth());
        assertEquals(120, bitmap.getHeight());
    }

    @Test
    public void shareImageAndShareGraphOfferPngsThroughTheChooser() throws Exception {
        MainActivity activity = streaming();

        bottomButton(activity, "Share").performClick();
        Intent send = waitForChooser(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The shared image's MediaStore insert is the first insert statement, and its title comes
        // from that insert's content values.
        assertEquals("Infrared Explorer Image", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.TITLE));
        // Sharing leaves frame processing running.
        assertFalse(activity.frameProcessingSuspended);

        // The temperature-vs-time graph must be shown before the share-graph item is used.
        buttonPopup(activity, R.id.graph_button, R.id.menu_item_temperature_vs_time);
        buttonPopup(activity, R.id.graph_button, R.id.menu_item_share_graph);
        send = waitForChooser(activity);
        assertEquals("image/png", send.getType());
        // The graph's insert is the second statement, after the image shared above.
        assertEquals("Line Chart", shadowOf(activity.getContentResolver()).getInsertStatements().get(1)
                .getContentValues().getAsString(MediaStore.Images.Media.TITLE));
    }

    @Test
    public void graphImageDataArrayAndTimeGraphCsv() throws Exception {
        MainActivity activity = streaming();
        ThermalImageView view = activity.findViewById(R.id.image_view);
        // The data array export runs with a thermometer present.
        addThermometer(activity);
        mainPopup(activity, R.id.menu_item_save_data_as_array);
        File tir = waitForFile(MyActivity.getPictureFolder(), "smartir-data-array-", ".tir");
        try (DataInputStream in = new DataInputStream(new FileInputStream(tir))) {
            // The .tir file starts with width then height as big-endian ints, followed by one int
            // per pixel.
            assertEquals(160, in.readInt());
            assertEquals(120, in.readInt());
            int kelvin = in.readInt();
            // A loose range check on the first pixel value.
            assertTrue(kelvin > 25000 && kelvin < 40000);
        }
        // 8 header bytes plus 4 bytes × 160 × 120 pixels = 76808 bytes.
        assertEquals(8 + 4 * 160 * 120, tir.length());

        buttonPopup(activity, R.id.graph_button, R.id.menu_item_temperature_vs_time);
        // Three readings, so the CSV checked below has at least three rows.
        readings(view, 3);

        buttonPopup(activity, R.id.graph_button, R.id.menu_item_save_graph);
        Bitmap graph = savedImage(activity, "smartir-line-chart-", ".png");
        // The saved chart is sized like the photo: view width by actual height.
        assertEquals(view.getWidth(), graph.getWidth());
        assertEquals(view.getActualHeight(), graph.getHeight());

        // The CSV holds one row per reading, from t = 0.
        Thermometer thermometer = view.getThermometers().get(0);
        mainPopup(activity, R.id.menu_item_graph_export_csv);
        File csv = waitForFile(MyActivity.getDocumentFolder(), "smartir-time-graph-", ".csv");
        List<String> rows = Files.readAllLines(csv.toPath());
        // On failure, the message shows the rows next to the thermometer's reading count.
        assertTrue(rows + " of " + thermometer.size(), rows.size() >= 3);
        assertEquals("0.0, " + MyActivity.fractionDigit2Format.format(thermometer.getValue(0)), rows.get(0));
        // Row times step by 2.0 s, one reading every 2 s. The value is formatted with the app's
        // two-fraction-digit format.
        assertEquals("2.0, " + MyActivity.fractionDigit2Format.format(thermometer.getValue(1)), rows.get(1));
    }

    @Test
    public void photoAndShareWithoutAnImageLeaveTheFramesRunning() throws Exception {
        // No streaming here, so there is no frame to save or share.
        MainActivity activity = AppDriver.start().get();
        AppDriver.login(0, "admin");

        bottomButton(activity, "Photo").performClick();
        assertEquals("No device or image", ShadowToast.getTextOfLatestToast());
        // Failing early must not leave frame processing suspended.
        assertFalse(activity.frameProcessingSuspended);

        bottomButton(activity, "Share").performClick();
        assertEquals(activity.getString(R.string.no_image_to_share), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.frameProcessingSuspended);
    }

    @Test
    public void csvExportAndPanoramaExportGoOnOnceStorageIsGranted() throws Exception {
        MainActivity activity = streaming();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // No thermometer, no readings: a toast and no file.
        buttonPopup(activity, R.id.graph_button, R.id.menu_item_temperature_vs_time);
        // The graph is shown but there is no thermometer yet, so the export only shows the no_data
        // toast.
        mainPopup(activity, R.id.menu_item_graph_export_csv);
        waitFor(() -> activity.getString(R.string.no_data).equals(ShadowToast.getTextOfLatestToast()));
        addThermometer(activity);
        // A single reading is enough for a non-empty CSV.
        readings(activity.findViewById(R.id.image_view), 1);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        mainPopup(activity, R.id.menu_item_graph_export_csv);
        // With storage denied, the export asks for permission under request code 12 and does not
        // write a file yet.
        assertEquals(12, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denial answer only shows the no-access toast.
        activity.onRequestPermissionsResult(12, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.no_access_to_storage), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // After a grant, the same code resumes the pending CSV export.
        activity.onRequestPermissionsResult(12, storage, granted);
        assertTrue(waitForFile(MyActivity.getDocumentFolder(), "smartir-time-graph-", ".csv").length() > 0);

        // Code 13 comes from the photo panorama's export: a grant exports (here its info.json).
        PhotoPanoMaker.exportedImagesFolderName = null;
        shadowOf(activity).clickMenuItem(R.id.menu_item_panorama_maker);
        // A grant under code 13 starts the panorama maker's export.
        activity.onRequestPermissionsResult(13, storage, granted);
        waitFor(() -> PhotoPanoMaker.exportedImagesFolderName != null
                && new File(MyActivity.getPictureFolder(), PhotoPanoMaker.exportedImagesFolderName + "/info.json").length() > 0);
        // The panorama export also suspends frames; the test ends only after they resume.
        waitFor(() -> !activity.frameProcessingSuspended);
    }
}
