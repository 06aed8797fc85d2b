/*
 * Robolectric tests that drive MainActivity through AppDriver: they log in, stream the simulated
 * camera or a fake USB camera, then work the bottom-button popups, long-press menus and dialogs,
 * and check views, preferences, toasts and drawn pixels. The static helpers at the top are shared
 * steps. streaming gives a logged-in activity with frames flowing; popup and longPress open a menu
 * and fire one item through clickLatestPopup; screen and draw render views into bitmaps for pixel
 * checks. The blob and histogram tests build synthetic frames with frame, feed them straight into
 * ThermalImageView, and count changed pixels with differences between drawings made before and
 * after.
 */
package org.dalronix.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zentetor.flironesdk.Device;
import com.zentetor.flironesdk.FlirUsbDevice;
import com.zentetor.flironesdk.RenderedImage;
import com.zentetor.flironesdk.SimulatedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Main screen jobs 1-4 and 7 (issue 6): login, the simulated camera, palettes, image mode, overlays. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
public class MainScreenTest {

    /** Starts the app, logs in as Admin and streams the simulated camera for a second. */
    static MainActivity streaming() {
        // Each call builds a new activity. Account index 0 with password admin is the
        // administrator, as loginRefusesAWrongPasswordAndKeepsPreferencesPerUser checks through
        // loggedInAsAdmin.
        MainActivity activity = AppDriver.start().get();
        AppDriver.login(0, "admin");
        AppDriver.simulate(activity, true, 1000);
        return activity;
    }

    /** Clicks a bottom button and the given item of the popup menu it opens. */
    static void popup(MainActivity activity, int button, int item) {
        // The menu this click opens is then taken as Robolectric's latest popup, so nothing else
        // may open a popup in between.
        activity.findViewById(button).performClick();
        clickLatestPopup(item);
    }

    /**
     * Fires one item of the most recently created popup by calling its click listener directly, as
     * a tap on a shown item would. The assertNotNull fails the test at once when the item id is
     * not in that menu, instead of handing null to the listener.
     */
    static void clickLatestPopup(int item) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem menuItem = menu.getMenu().findItem(item);
        assertNotNull(menuItem);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menuItem);
        // A popup menu closes when an item is clicked.
        menu.dismiss();
        // Zero delay: whatever AppDriver.idle runs, it runs before the caller's assertions.
        AppDriver.idle(0);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Builds a single-pointer event at (x, y) in the view's own coordinates, with the down
        // time equal to the event time and no meta keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to the MotionEvent pool once dispatchTouchEvent has finished with it.
        event.recycle();
    }

    /** Presses the view long at a point and clicks the given item of the main popup menu. */
    static void longPress(View view, float x, float y, int item) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // 700 ms of idle time between DOWN and UP is longer than the platform's long-press
        // timeout, so the view's long-press handling opens the popup, not a tap.
        AppDriver.idle(700);
        touch(view, MotionEvent.ACTION_UP, x, y);
        clickLatestPopup(item);
    }

    /** Draws the screen, as the display does. */
    static Bitmap screen(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // The decor view must already be measured, because a zero width or height makes
        // createBitmap throw. ARGB_8888 keeps full colour for the getPixel comparisons.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void loginRefusesAWrongPasswordAndKeepsPreferencesPerUser() {
        // The login dialog comes up on start, before any account is chosen.
        MainActivity activity = AppDriver.start().get();
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        Spinner accounts = login.findViewById(R.id.account_spinner);
        String[] names = activity.getResources().getStringArray(R.array.username_arrays);
        // The spinner lists exactly the names in R.array.username_arrays, in the same order.
        assertEquals(names.length, accounts.getCount());
        assertEquals(names[1], accounts.getItemAtPosition(1));
        // Account 1 with a wrong password: the toast names the chosen account, and nobody is
        // authenticated.
        AppDriver.login(1, "bob");
        assertEquals("Password incorrect for Alice", ShadowToast.getTextOfLatestToast());
        assertFalse(MyActivity.authenticated);
        // The app's resources hold no password in clear.
        for (String stored : activity.getResources().getStringArray(R.array.password_arrays))
            assertFalse(stored, stored.equals("admin") || stored.equals("alice") || stored.equals("bob"));

        // The right password for account 1 logs in as an ordinary user, and both the title and the
        // picture folder take the account's name.
        AppDriver.login(1, "alice");
        assertTrue(MyActivity.authenticated);
        assertFalse(MyActivity.loggedInAsAdmin);
        assertEquals("Alice", activity.getTitle().toString());
        assertTrue(MyActivity.getPictureFolder().endsWith("/Alice"));
        ThermalImageView view = activity.findViewById(R.id.image_view);
        AppDriver.simulate(activity, true, 500);
        // The heatmap scale starts on for this account, so one click of the item turns it off.
        popup(activity, R.id.view_button, R.id.menu_item_heatmap_scale);
        assertFalse(view.getShowHeatmapScale());

        // Robolectric's Spinner calls its listener at once on setSelection, before the reopened
        // dialog lays out its rows (a phone calls it after layout); the login listener is set anew.
        accounts.setOnItemSelectedListener(null);
        // Logout must reopen the login dialog and leave nobody authenticated.
        shadowOf(activity).clickMenuItem(R.id.menu_item_logout);
        AppDriver.idle(0);
        assertFalse(MyActivity.authenticated);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The setting is stored under the activity class name plus "#" plus the account name. True
        // is passed as the default, so a missing key fails the check instead of passing it.
        assertFalse(activity.getSharedPreferences(MainActivity.class.getName() + "#Alice", Context.MODE_PRIVATE)
                .getBoolean("ShowHeatmapScale", true));

        // Admin's own preferences still show the scale.
        AppDriver.login(0, "admin");
        // Logging in as account 0 sets the administrator flag and ends the title with the version
        // name.
        assertTrue(MyActivity.loggedInAsAdmin);
        assertTrue(activity.getTitle().toString().endsWith(" v" + MyActivity.versionName));
        // It is the same view object under a new account, yet the scale shows again, read from the
        // administrator's own preferences.
        assertTrue(view.getShowHeatmapScale());
        // The administrator's pictures do not go into a folder named after the account.
        assertFalse(MyActivity.getPictureFolder().endsWith("/Admin"));
    }

    @Test
    public void simulationSwitchStreamsWithBatteryAndTuning() {
        MainActivity activity = AppDriver.start().get();
        AppDriver.login(0, "admin");
        View battery = activity.findViewById(R.id.camera_battery_display);
        // Before any camera is connected, the battery panel is hidden, either invisible or gone.
        assertNotEquals(View.VISIBLE, battery.getVisibility());

        ((Switch) activity.findViewById(R.id.simulation_switch)).setChecked(true);
        // setChecked calls the switch's change listener; the zero-delay idle follows so that the
        // toast and the battery panel can be checked.
        AppDriver.idle(0);
        assertEquals("Simulation connected", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, battery.getVisibility());
        // The simulator starts at 10%, which shows the alert icon.
        assertEquals("10%", ((TextView) activity.findViewById(R.id.battery_level_text_view)).getText().toString());
        ImageView icon = activity.findViewById(R.id.battery_indicator);
        // getCreatedFromResId tells which drawable resource the icon was loaded from, so the check
        // is on the resource and not on pixels.
        assertEquals(R.drawable.ic_battery_alert, shadowOf(icon.getDrawable()).getCreatedFromResId());
        AppDriver.idle(1000);
        ThermalImageView view = activity.findViewById(R.id.image_view);
        Bitmap live = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // After a second of frames, the image bitmap is 160 pixels wide, the frame width used
        // throughout these tests.
        assertEquals(160, live.getWidth());

        // Tune from the options menu: the image darkens and the progress shows until the shutter opens.
        shadowOf(activity).clickMenuItem(R.id.menu_item_tune);
        AppDriver.idle(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tuning_progress_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tuning_text_view).getVisibility());
        assertNotNull(view.getColorFilter());
        // 1100 ms is enough for the shutter to reopen: the progress bar goes away and the colour
        // filter is removed.
        AppDriver.idle(1100);
        assertEquals(View.GONE, activity.findViewById(R.id.tuning_progress_bar).getVisibility());
        assertNull(view.getColorFilter());

        // Automatic tuning off, then on again, which tunes at once.
        popup(activity, R.id.view_button, R.id.menu_item_automatic_tuning);
        // The item flips the setting, so a second click turns it back on.
        assertFalse(activity.isAutomaticTuning());
        popup(activity, R.id.view_button, R.id.menu_item_automatic_tuning);
        assertTrue(activity.isAutomaticTuning());
        // Turning automatic tuning back on starts a tune at once, so the progress bar shows again
        // without Tune being called.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tuning_progress_bar).getVisibility());

        // Switching the simulator off disconnects the device, hides the battery panel and resets
        // the level text to the "--" placeholder.
        AppDriver.simulate(activity, false, 100);
        assertEquals("Simulation disconnected", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isDeviceConnected());
        assertNotEquals(View.VISIBLE, battery.getVisibility());
        assertEquals("--", ((TextView) activity.findViewById(R.id.battery_level_text_view)).getText().toString());
    }

    /** A FLIR ONE on USB: vendor 0x09cb, product 0x1996, with its config, file and frame endpoints. */
    private static UsbDevice flirOne() {
        // One row per interface: interfaces 0 and 1 get two endpoint addresses each, and interface
        // 2 gets one.
        int[][] endpoints = {{0x81, 0x02}, {0x83, 0x04}, {0x85}};
        UsbInterface[] interfaces = new UsbInterface[endpoints.length];
        for (int i = 0; i < endpoints.length; i++) {
            // Each interface takes its loop index as its id, alternate setting 0, and the
            // vendor-specific class.
            interfaces[i] = new UsbInterface(i, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
            // Every endpoint is made bulk with 512-byte packets and interval 0.
            UsbEndpoint[] ends = new UsbEndpoint[endpoints[i].length];
            for (int j = 0; j < ends.length; j++)
                ends[j] = new UsbEndpoint(endpoints[i][j], UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
            interfaces[i].setEndpoints(ends);
        }
        // A single configuration, id 1, holds all three interfaces.
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(interfaces);
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x09cb, 0x1996, 0, 0, 0, "FLIR", "FLIR ONE", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /** Discovery at start finds the camera on USB through UsbCommunicator; Tune goes to its config endpoint. */
    @Test
    public void aCameraOnUsbIsDiscoveredAtStart() throws Exception {
        // Discovery and the open device are kept in statics, which outlive a test.
        Device.stopDiscovery();
        // Cleared here and again in finally, so that neither an earlier test's device nor this
        // one's carries over into another test.
        ReflectionHelpers.setStaticField(FlirUsbDevice.class, "cachedDevice", null);
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The device is registered with permission already granted, so the app's permission check
        // on it passes.
        shadowOf(usbManager).addOrUpdateUsbDevice(flirOne(), true);
        try {
            MainActivity activity = AppDriver.start().get();
            AppDriver.login(0, "admin");
            // Discovery at start chose the USB device class, not the simulator.
            assertTrue(activity.flirOneDevice instanceof FlirUsbDevice);
            assertFalse(activity.flirOneDevice instanceof SimulatedDevice);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_battery_display).getVisibility());
            assertNotEquals(View.VISIBLE, activity.findViewById(R.id.connect_device_image).getVisibility());
            Switch simulation = activity.findViewById(R.id.simulation_switch);
            // While a real camera is connected, the simulation switch is either absent from the
            // layout or not on screen.
            assertTrue(simulation == null || !simulation.isShown());

            shadowOf(activity).clickMenuItem(R.id.menu_item_tune);
            // Private fields are read by reflection: the device's usbCommunicator, and its
            // UsbDeviceConnection, whose shadow records the bytes sent out.
            Object communicator = ReflectionHelpers.getField(activity.flirOneDevice, "usbCommunicator");
            UsbDeviceConnection connection = ReflectionHelpers.getField(communicator, "connection");
            byte[] sent = new byte[1];
            // readOutgoingData fills the one-byte array from what the connection sent, and only
            // that first byte is checked.
            shadowOf(connection).readOutgoingData(sent);
            assertEquals(1, sent[0]);
        } finally {
            // This runs even when an assertion fails, so the next test starts with discovery
            // stopped and no cached device.
            Device.stopDiscovery();
            ReflectionHelpers.setStaticField(FlirUsbDevice.class, "cachedDevice", null);
        }
    }

    @Test
    public void paletteDialogPreviewsPalettesAndChoosesOne() throws Exception {
        MainActivity activity = streaming();
        // The palette dialog is opened from the view popup while frames are streaming.
        popup(activity, R.id.view_button, R.id.menu_item_palette);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The preview thread sets each palette in turn; each thumbnail comes with a frame.
        for (int i = 0; i < 40; i++) {
            // Forty rounds of 115 ms of app time, about 4.6 s in all, each with 10 ms of real
            // sleep, so the preview thread gets wall-clock time to work between idles.
            AppDriver.idle(115);
            Thread.sleep(10);
        }
        // The grid belongs to the palette dialog. Only cells that already have a drawable are
        // counted.
        GridView grid = activity.paletteGridView;
        Set<Bitmap> thumbnails = new HashSet<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView cell = (ImageView) grid.getChildAt(i);
            if (cell.getDrawable() != null)
                thumbnails.add(((BitmapDrawable) cell.getDrawable()).getBitmap());
        }
        // More than one distinct bitmap object among the cells shows that the thumbnails were not
        // all filled from the same frame.
        assertTrue("thumbnails: " + thumbnails.size(), thumbnails.size() > 1);

        // The name at index 2 is expected after clicking grid position 2, so paletteNames must
        // follow the grid's order.
        String chosen = ThermalCameraActivity.paletteNames.get(2);
        // The position and the id are both 2.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        // The click closes the dialog, shows the palette's name as a toast, and applies that
        // palette to the rendered image.
        AppDriver.idle(500);
        assertFalse(dialog.isShowing());
        assertEquals(chosen, ShadowToast.getTextOfLatestToast());
        assertEquals(chosen, activity.selectedPalette);
        assertEquals(RenderedImage.Palette.valueOf(chosen), activity.renderedImage.palette());
        // The preview thread ends with the dialog, so none is left parked for the next open to add to.
        Thread.sleep(200);
        // After 200 ms for the preview thread to end, every live thread's stack is scanned. A
        // frame from any nested or anonymous class of ThermalCameraActivity, whose name has "$"
        // after the class name, fails the test.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                assertFalse(frame.toString(), frame.getClassName().startsWith(ThermalCameraActivity.class.getName() + "$"));
    }

    /** For every palette, the heat-map scale shows a pixel's colour at that pixel's temperature. */
    @Test
    public void heatmapScaleShowsTheImageColoursOfEveryPalette() {
        MainActivity activity = streaming();
        ThermalImageView view = activity.findViewById(R.id.image_view);
        // Private ends of the gradient bar are read by reflection; the scale is then sampled along
        // the bar's middle row, y.
        int x0 = ReflectionHelpers.getField(view, "gradientBarX0"), x1 = ReflectionHelpers.getField(view, "gradientBarX1");
        int y = ((int) ReflectionHelpers.getField(view, "gradientBarY0") + (int) ReflectionHelpers.getField(view, "gradientBarY1")) / 2;
        // Each palette is chosen in turn, from the dialog, by its grid position.
        for (int p = 0; p < ThermalCameraActivity.paletteNames.size(); p++) {
            popup(activity, R.id.view_button, R.id.menu_item_palette);
            GridView grid = activity.paletteGridView;
            grid.performItemClick(grid.getChildAt(p), p, p);
            AppDriver.idle(500);
            // The whole view is drawn, so the scale overlay is in this bitmap, while getDrawable
            // gives the frame image alone.
            Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(shown));
            Bitmap image = ((BitmapDrawable) view.getDrawable()).getBitmap();
            // Raw frame temperatures, one per image pixel, row by row, in the same order the image
            // bitmap is indexed below.
            int[] kelvin = activity.thermalPixels;
            int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
            for (int k : kelvin) {
                low = Math.min(low, k);
                high = Math.max(high, k);
            }
            // The scale spans the frame's coldest to hottest temperature.
            long difference = 0;
            for (int i = 0; i < kelvin.length; i++) {
                // Maps a pixel's temperature to its place on the bar, kept 2 px inside both ends.
                // For example, with x0 = 100, x1 = 300, low = 29000 and high = 30000, a pixel at
                // 29500 lands at 100 + 0.5 × 200 = 200.
                int x = Math.max(x0 + 2, Math.min(x1 - 2, Math.round(x0 + (float) (kelvin[i] - low) / (high - low) * (x1 - x0))));
                // The scale's colour at that place is compared with the pixel's own colour in the
                // frame image.
                int onScale = shown.getPixel(x, y), inImage = image.getPixel(i % image.getWidth(), i / image.getWidth());
                // Adds the absolute red, green and blue differences.
                difference += Math.abs(Color.red(onScale) - Color.red(inImage)) + Math.abs(Color.green(onScale) - Color.green(inImage))
                        + Math.abs(Color.blue(onScale) - Color.blue(inImage));
            }
            // Mean difference per colour channel per pixel: under 5 out of 255 counts as the same
            // colour.
            float mean = difference / (3f * kelvin.length);
            assertTrue(activity.selectedPalette + ": " + mean, mean < 5);
        }
    }

    @Test
    public void heatmapScaleFollowsTheFrameUnlessLockedAndLabelsGetABackground() {
        MainActivity activity = streaming();
        ThermalImageView view = activity.findViewById(R.id.image_view);
        // At first the view's range equals the frame's bounds, to within 0.01 degrees.
        float[] bounds = activity.getTemperatureBounds();
        assertEquals(bounds[0], view.getMinimumTemperature(), 0.01f);
        assertEquals(bounds[1], view.getMaximumTemperature(), 0.01f);

        // Locking the heatmap sets the activity's lock flag.
        popup(activity, R.id.view_button, R.id.menu_item_lock_heatmap);
        assertTrue(activity.getLockSpan());
        float lockedMin = view.getMinimumTemperature();
        boolean frameChanged = false;
        for (int i = 0; i < 20; i++) {
            // Over 20 rounds of 115 ms, the view's minimum must not move at all. frameChanged
            // records that the frame's own minimum did move, so the lock is really put to the
            // test.
            AppDriver.idle(115);
            frameChanged |= activity.getTemperatureBounds()[0] != lockedMin;
            assertEquals(lockedMin, view.getMinimumTemperature(), 0f);
        }
        assertTrue(frameChanged);
        // After unlocking, within 200 ms the view follows the frame's minimum again.
        popup(activity, R.id.view_button, R.id.menu_item_lock_heatmap);
        AppDriver.idle(200);
        assertEquals(activity.getTemperatureBounds()[0], view.getMinimumTemperature(), 0.01f);

        // A thermometer's label: with a background the image under it darkens.
        int tx = view.getWidth() / 2, ty = view.getVerticalOffset() + view.getActualHeight() / 2;
        // tx, ty is the middle of the drawn image in view coordinates: getVerticalOffset plus half
        // of getActualHeight.
        view.addThermometer(new Thermometer(tx, ty));
        int[] origin = new int[2];
        // The view's place in the window turns view coordinates into window ones for screen().
        view.getLocationInWindow(origin);
        assertTrue(view.getLabelBackground());
        // The sample point is 110 px below the thermometer, taken to lie under its label; the
        // whole window is drawn, as the display shows it.
        int with = screen(activity).getPixel(origin[0] + tx, origin[1] + ty + 110);
        popup(activity, R.id.view_button, R.id.menu_item_label_background);
        assertFalse(view.getLabelBackground());
        int without = screen(activity).getPixel(origin[0] + tx, origin[1] + ty + 110);
        // With the background, the sampled pixel's red, green and blue add up to less, that is,
        // the pixel is darker.
        assertTrue(Color.red(with) + Color.green(with) + Color.blue(with) < Color.red(without) + Color.green(without) + Color.blue(without));
    }

    @Test
    public void imageModeFromTheViewPopupAndTheToggle() {
        MainActivity activity = streaming();
        ThermalImageView view = activity.findViewById(R.id.image_view);
        ToggleButton toggle = activity.findViewById(R.id.image_mode_toggle_button);

        // Each mode is chosen from the view popup and checked through the rendered image's type
        // after 300 ms.
        popup(activity, R.id.view_button, R.id.menu_item_infrared);
        AppDriver.idle(300);
        assertEquals(RenderedImage.ImageType.ThermalRGBA8888Image, latestColourImage(activity));
        // Index 1 of getCompoundDrawables is the top drawable, and its resource shows the toggle's
        // current icon.
        assertEquals(R.drawable.ic_infrared_light, shadowOf(toggle.getCompoundDrawables()[1]).getCreatedFromResId());
        // A copy keeps this frame's pixels apart from the view's bitmap for the comparison after
        // switching to visible.
        Bitmap infrared = ((BitmapDrawable) view.getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, false);

        popup(activity, R.id.view_button, R.id.menu_item_visible);
        AppDriver.idle(300);
        assertEquals(RenderedImage.ImageType.VisibleAlignedRGBA8888Image, latestColourImage(activity));
        // Visible mode leaves the toggle checked.
        assertTrue(toggle.isChecked());
        assertFalse(infrared.sameAs(((BitmapDrawable) view.getDrawable()).getBitmap()));

        // The toggle goes back to the last of blended and infrared, then to visible again.
        toggle.performClick();
        AppDriver.idle(300);
        assertEquals(RenderedImage.ImageType.ThermalRGBA8888Image, latestColourImage(activity));
        // Choosing blended from the popup makes it the last non-visible mode. The next click goes
        // to visible, shown by the visible-light icon, and the click after that returns to
        // blended.
        popup(activity, R.id.view_button, R.id.menu_item_mixed);
        toggle.performClick();
        AppDriver.idle(300);
        assertEquals(R.drawable.ic_visible_light, shadowOf(toggle.getCompoundDrawables()[1]).getCreatedFromResId());
        toggle.performClick();
        AppDriver.idle(300);
        assertEquals(RenderedImage.ImageType.BlendedMSXRGBA8888Image, latestColourImage(activity));
        assertEquals(R.drawable.ic_blended, shadowOf(toggle.getCompoundDrawables()[1]).getCreatedFromResId());
    }

    /** The image type of the latest frame shown: the colour image comes after the radiometric one. */
    private static RenderedImage.ImageType latestColourImage(MainActivity activity) {
        return activity.renderedImage.imageType();
    }

    @Test
    public void overlaysFromViewAndVisionSettings() {
        MainActivity activity = streaming();
        ThermalImageView view = activity.findViewById(R.id.image_view);
        // The middle of the drawn image, where the long-press opens the main popup.
        float x = view.getWidth() / 2f, y = view.getVerticalOffset() + view.getActualHeight() / 2f;
        // The screen before any overlay, kept to compare with at the end.
        Bitmap bare = screen(activity);

        longPress(view, x, y, R.id.menu_item_view_settings);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Switch) settings.findViewById(R.id.isotherms_switch)).setChecked(true);
        ((Switch) settings.findViewById(R.id.histogram_switch)).setChecked(true);
        ((SeekBar) settings.findViewById(R.id.isotherm_resolution_seekbar)).setProgress(5);
        // Isotherms, the histogram and an isotherm resolution of 5 are set in the dialog and
        // applied with its positive button.
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(500);
        assertTrue(view.getShowIsotherms());
        assertTrue(view.getShowHistogram());
        // Once the dialog is closed, frame processing is not suspended.
        assertFalse(activity.frameProcessingSuspended);

        longPress(view, x, y, R.id.menu_item_vision_settings);
        settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Switch) settings.findViewById(R.id.blob_detection_switch)).setChecked(true);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(500);
        assertTrue(view.getDetectBlobs());
        assertFalse(activity.frameProcessingSuspended);
        // With isotherms, the histogram and blob detection on, the drawn screen differs from the
        // bare one.
        assertFalse(bare.sameAs(screen(activity)));
    }

    /** A 160 x 120 frame at 20 °C (hundredths of a kelvin), with the given pixels at the given temperature. */
    private static int[] frame(float celsius, int... pixels) {
        // Every pixel starts at 29315, and each listed pixel gets the given temperature; for
        // example, 30 °C becomes round(303.15 × 100) = 30315.
        int[] frame = new int[160 * 120];
        Arrays.fill(frame, 29315);
        for (int pixel : pixels)
            frame[pixel] = Math.round((celsius + 273.15f) * 100);
        return frame;
    }

    /** The view as it is drawn on the screen. */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Counts the pixels that differ in the box from (x0, y0) inclusive to (x1, y1) exclusive. Both
     * bitmaps must cover the box, or getPixel throws.
     */
    private static int differences(Bitmap a, Bitmap b, int x0, int y0, int x1, int y1) {
        int count = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if (a.getPixel(x, y) != b.getPixel(x, y))
                    count++;
        return count;
    }

    /** A warm spot is a blob labelled with its mean: the label reaches out beyond the blob's own fill. */
    @Test
    public void aBlobIsLabelledWithTheMeanInsideIt() {
        MainActivity activity = streaming();
        ThermalImageView view = activity.findViewById(R.id.image_view);
        // The view drawn before blob detection, kept as the reference.
        Bitmap bare = draw(view);
        view.setDetectBlobs(true);
        // Grid point (20, 15) of the 40 x 30 grid that samples every 4th pixel.
        view.setDataForBlobDetector(frame(30, 60 * 160 + 80), 160, 120);
        // Each of the 40 grid columns spans width / 40 pixels.
        float cell = view.getWidth() / 40f;
        // cx, cy is the screen centre of grid cell (20, 15): 20.5 cells across, and 15.5 cells
        // down from the top of the 30-cell-high image, which is centred vertically in the view.
        int cx = (int) (20.5f * cell), cy = (int) ((view.getHeight() - 30 * cell) / 2 + 15.5f * cell);
        // The box just right of and a little above the blob's centre, where the label is drawn,
        // must change.
        assertTrue(differences(bare, draw(view), cx + 25, cy - 20, cx + 60, cy + 5) > 0);
    }

    /** Drawn again and again after one frame, a warm point on the top edge makes no blob. */
    @Test
    public void blobsStayTheSameWhenTheScreenIsDrawnAgain() {
        MainActivity activity = streaming();
        ThermalImageView view = activity.findViewById(R.id.image_view);
        view.setDetectBlobs(true);
        // Pixel 40 is row 0, column 40, which is grid point (10, 0) on the top edge, 1.5 °C above
        // the rest.
        view.setDataForBlobDetector(frame(21.5f, 40), 160, 120);
        // The middle draw is thrown away; the first and third drawings must match pixel for pixel.
        Bitmap first = draw(view);
        draw(view);
        assertTrue(first.sameAs(draw(view)));
    }

    /** Two warm objects side by side, with innermost blobs: the blob around both is drawn. */
    @Test
    public void innermostBlobOfTwoWarmObjects() {
        MainActivity activity = streaming();
        ThermalImageView view = activity.findViewById(R.id.image_view);
        Bitmap bare = draw(view);
        // 4 and 3 °C above 20.3 °C at grid points (26, 24) and (29, 18).
        int[] frame = new int[160 * 120];
        // Only the grid pixels, every 4th column of every 4th row, get values; the rest stay 0.
        // Each grid point is 20.3 °C plus two Gaussian bumps: 4 °C at (26, 24) with a spread of
        // 3.5 grid points, since 24.5 = 2 × 3.5², and 3 °C at (29, 18) with a spread of 2.5, since
        // 12.5 = 2 × 2.5².
        for (int x = 0; x < 40; x++)
            for (int y = 0; y < 30; y++)
                frame[4 * y * 160 + 4 * x] = (int) Math.round((20.3 + 4 * Math.exp(-((x - 26) * (x - 26) + (y - 24) * (y - 24)) / 24.5)
                        + 3 * Math.exp(-((x - 29) * (x - 29) + (y - 18) * (y - 18)) / 12.5) + 273.15) * 100);
        // Innermost-blob mode and detection are set before the data is handed over.
        view.setInnermostBlob(true);
        view.setDetectBlobs(true);
        view.setDataForBlobDetector(frame, 160, 120);
        float cell = view.getWidth() / 40f;
        // The screen centre of grid cell (29, 18), the smaller bump's peak, worked out as in
        // aBlobIsLabelledWithTheMeanInsideIt.
        int cx = (int) (29.5f * cell), cy = (int) ((view.getHeight() - 30 * cell) / 2 + 18.5f * cell);
        // A 20 × 20 box around that point must change.
        assertTrue(differences(bare, draw(view), cx - 10, cy - 10, cx + 10, cy + 10) > 0);
    }

    /** Between a cold and a hot half, the histogram's empty bins carry no temperature label. */
    @Test
    public void emptyHistogramBinsAreNotLabelled() {
        MainActivity activity = streaming();
        ThermalImageView view = activity.findViewById(R.id.image_view);
        // Indices 0 to 9599 are the top 60 rows, so frame(30, hot) gives a 30 °C top half over a
        // 20 °C bottom half.
        int[] hot = new int[160 * 60];
        for (int i = 0; i < hot.length; i++)
            hot[i] = i;
        view.setDataForHistogram(frame(30, hot), 160, 120);
        // Drawn once without the histogram and once with it; only pixels inside the empty-bin box
        // are compared.
        Bitmap without = draw(view);
        view.setShowHistogram(true);
        Bitmap with = draw(view);
        // The bins' baseline, as Histogram places its plot on the view; the middle bins are empty.
        int width = view.getWidth(), bottom = view.getHeight() - (view.getHeight() - width * 30 / 40) / 2 - 120;
        // The image is width × 30 / 40 high and centred, so its bottom is the view height less
        // half the spare height, and the baseline is 120 px above that. The box is the middle half
        // of a plot taken to start at x = 150 and be width − 200 wide, from 40 to 14 px above the
        // baseline; for a width of 822 it runs from x = 305 to 616.
        assertEquals(0, differences(without, with, 150 + (width - 200) / 4, bottom - 40, 150 + 3 * (width - 200) / 4, bottom - 14));
    }

    /** getTemperatureBounds lets every pixel count toward both ends. */
    @Test
    public void temperatureBoundsOfUniformAndRisingFrames() {
        MainActivity activity = streaming();
        // Three equal pixels of 29315, which is 20 °C, make both ends 20 °C.
        activity.thermalPixels = new int[]{29315, 29315, 29315};
        float[] bounds = activity.getTemperatureBounds();
        assertEquals(20f, bounds[0], 0.01f);
        assertEquals(20f, bounds[1], 0.01f);
        // Rising values of 20, 30 and 40 °C: the first pixel sets the minimum and the last sets
        // the maximum.
        activity.thermalPixels = new int[]{29315, 30315, 31315};
        bounds = activity.getTemperatureBounds();
        assertEquals(20f, bounds[0], 0.01f);
        assertEquals(40f, bounds[1], 0.01f);
    }
}
