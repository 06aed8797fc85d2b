package org.dalronix.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The gallery (issue 8), opened from the main screen's My Gallery item over photos and graphs that the main
 * screen saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
public class GalleryTest {

    private MainActivity main;
    private MyGalleryActivity gallery;
    private RecyclerView grid;

    @Before
    public void start() {
        // The native graphics runtime sets up its JNI class table on first use; doing that here, on the main thread,
        // keeps the app's decoding and saving threads from racing to do it (Robolectric aborts on that race).
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        main = AppDriver.start().get();
    }

    @Test
    public void gridShowsTheSavedImagesInThreeColumnsNewestFirst() throws Exception {
        List<String> saved = saveImages(2, true);
        openGallery();
        assertEquals("My Gallery", gallery.getTitle().toString());
        assertEquals(Arrays.asList(saved.get(2), saved.get(1), saved.get(0)), names());
        for (int i = 0; i < 3; i++) {
            View cell = cell(i);
            assertEquals(i * grid.getWidth() / 3, cell.getLeft(), 1);
            Bitmap thumbnail = ((BitmapDrawable) ((ImageView) cell).getDrawable()).getBitmap();
            assertEquals(BitmapFactory.decodeFile(path(i)).getWidth(), thumbnail.getWidth());
        }
    }

    @Test
    public void anotherUsersEmptyGalleryTellsSoAndSelectModeStillWorks() throws Exception {
        AppDriver.login(1, "alice");
        openGallery();
        assertEquals("Alice Gallery", gallery.getTitle().toString());
        assertEquals("No image to display", ShadowToast.getTextOfLatestToast());
        shadowOf(gallery).clickMenuItem(R.id.menu_item_select);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.gallery_button_panel).getVisibility());
    }

    @Test
    public void sortDialogFiltersAndOrders() throws Exception {
        List<String> saved = saveImages(2, true);
        // The first photo becomes the latest modified, so date and name orders differ.
        new File(MyActivity.getPictureFolder(), saved.get(0)).setLastModified(System.currentTimeMillis() + 60000);
        openGallery();
        sort(R.id.button_graphs, R.id.button_date_modified, false);
        assertEquals(Arrays.asList(saved.get(2)), names());
        sort(R.id.button_thermal_images, R.id.button_date_modified, false);
        assertEquals(Arrays.asList(saved.get(0), saved.get(1)), names());
        sort(R.id.button_all_images, R.id.button_date_modified, true);
        assertEquals(Arrays.asList(saved.get(1), saved.get(2), saved.get(0)), names());
        sort(R.id.button_all_images, R.id.button_file_name, true);
        assertEquals(saved, names());
        sort(R.id.button_all_images, R.id.button_date_created, false);
        List<String> newestCreatedFirst = new ArrayList<>(saved);
        newestCreatedFirst.sort(Comparator.comparing((String name) -> {
            try {
                return Files.readAttributes(new File(MyActivity.getPictureFolder(), name).toPath(), BasicFileAttributes.class).creationTime();
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }).reversed());
        assertEquals(newestCreatedFirst, names());
    }

    @Test
    public void imageDialogOpensByTapAndMovesByArrowsAndSwipes() throws Exception {
        List<String> saved = saveImages(3, false);
        openGallery();
        AlertDialog dialog = openImage(0);
        assertEquals(saved.get(2), title(dialog));
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.gallery_image_back_button).getVisibility());
        dialog.findViewById(R.id.gallery_image_next_button).performClick();
        assertEquals(saved.get(1), title(dialog));
        View image = dialog.findViewById(R.id.gallery_image_view);
        swipe(image, 500, 350);
        assertEquals(saved.get(0), title(dialog));
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.gallery_image_next_button).getVisibility());
        swipe(image, 350, 500);
        assertEquals(saved.get(1), title(dialog));
        dialog.findViewById(R.id.gallery_image_back_button).performClick();
        assertEquals(saved.get(2), title(dialog));

        Bitmap shown = shown(dialog);
        button(dialog, "Rotate").performClick();
        assertEquals(shown.getWidth(), shown(dialog).getHeight());
        assertEquals(shown.getPixel(0, shown.getHeight() - 1), shown(dialog).getPixel(0, 0));

        button(dialog, "Close").performClick();
        longPress(cell(1));
        clickPopupItem(R.id.menu_item_image_details);
        String details = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.image_details_text_view)).getText().toString();
        assertTrue(details, details.contains("Name: " + saved.get(1)) && details.contains("Path: " + MyActivity.getPictureFolder()));
    }

    @Test
    public void editsChangeThePixelsOfTheShownImage() throws Exception {
        saveImages(1, false);
        openGallery();
        AlertDialog dialog = openImage(0);
        int x = shown(dialog).getWidth() / 2, y = shown(dialog).getHeight() / 2;
        int[] items = {R.id.menu_item_gallery_image_invert, R.id.menu_item_gallery_image_darken, R.id.menu_item_gallery_image_brighten,
                R.id.menu_item_gallery_image_decrease_contrast, R.id.menu_item_gallery_image_increase_contrast,
                R.id.menu_item_gallery_image_blur, R.id.menu_item_gallery_image_sharpen, R.id.menu_item_gallery_image_posterize};
        for (int item : items) {
            Bitmap before = shown(dialog).copy(Bitmap.Config.ARGB_8888, false);
            int p = before.getPixel(x, y);
            button(dialog, "Edit").performClick();
            clickPopupItem(item);
            Bitmap after = shown(dialog);
            int q = after.getPixel(x, y);
            assertEquals(255, Color.alpha(q));
            assertFalse(before.sameAs(after));
            if (item == R.id.menu_item_gallery_image_invert) {
                assertEquals(255 - Color.red(p), Color.red(q));
            } else if (item == R.id.menu_item_gallery_image_darken) {
                assertEquals(Math.max(0, Color.green(p) - 50), Color.green(q));
            } else if (item == R.id.menu_item_gallery_image_decrease_contrast) {
                assertEquals(Color.blue(p) / 2.0, Color.blue(q), 1);
            }
        }
    }

    @Test
    public void saveWritesTheEditedImageAsANewJpeg() throws Exception {
        List<String> saved = saveImages(1, false);
        openGallery();
        AlertDialog dialog = openImage(0);
        button(dialog, "Edit").performClick();
        clickPopupItem(R.id.menu_item_gallery_image_invert);
        Bitmap shown = shown(dialog);
        button(dialog, "Save").performClick();
        settle();
        List<String> names = names();
        assertEquals(2, names.size());
        String copy = names.get(0);
        assertNotEquals(saved.get(0), copy);
        assertTrue(copy, copy.matches("smartir-\\d{14}\\.jpg"));
        assertTrue(ShadowToast.showedToast("JPEG saved: " + copy));
        Bitmap jpeg = BitmapFactory.decodeFile(path(0));
        assertEquals(shown.getWidth(), jpeg.getWidth());
        int x = shown.getWidth() / 2, y = shown.getHeight() / 2;
        assertEquals(Color.red(shown.getPixel(x, y)), Color.red(jpeg.getPixel(x, y)), 16);
    }

    @Test
    public void withoutStorageAccessSaveAsksAndGoesOnOnlyWhenGranted() throws Exception {
        saveImages(1, false);
        openGallery();
        AlertDialog dialog = openImage(0);
        shadowOf(gallery.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        button(dialog, "Save").performClick();
        assertEquals(31, shadowOf(gallery).getLastRequestedPermission().requestCode);
        gallery.onRequestPermissionsResult(31, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        settle();
        assertEquals("No access to storage", ShadowToast.getTextOfLatestToast());
        assertEquals(1, names().size());
        shadowOf(gallery.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gallery.onRequestPermissionsResult(31, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals(2, names().size());
    }

    @Test
    public void shareSendsTheShownImageOneFileOrTheSelectedFiles() throws Exception {
        saveImages(2, false);
        openGallery();
        AlertDialog dialog = openImage(0);
        dialog.findViewById(R.id.gallery_image_share_button).performClick();
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        button(dialog, "Close").performClick();

        longPress(cell(1));
        clickPopupItem(R.id.menu_item_image_share);
        send = chosen();
        assertEquals(Uri.fromFile(new File(path(1))), send.getParcelableExtra(Intent.EXTRA_STREAM));

        shadowOf(gallery).clickMenuItem(R.id.menu_item_select);
        gallery.findViewById(R.id.gallery_share_button).performClick();
        assertEquals("No image is selected", ShadowToast.getTextOfLatestToast());
        tap(cell(0), 40, 40);
        tap(cell(1), 40, 40);
        gallery.findViewById(R.id.gallery_share_button).performClick();
        send = chosen();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
    }

    @Test
    public void deleteRemovesTheShownTheSelectedAndAllImagesAfterConfirmation() throws Exception {
        saveImages(3, false);
        openGallery();
        String shown = path(0);
        AlertDialog dialog = openImage(0);
        button(dialog, "Delete").performClick();
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(shown).exists());
        button(dialog, "Delete").performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(shown).exists());
        assertFalse(dialog.isShowing());
        assertEquals(2, names().size());

        shadowOf(gallery).clickMenuItem(R.id.menu_item_select);
        String selected = path(1);
        tap(cell(1), 40, 40);
        gallery.findViewById(R.id.gallery_delete_button).performClick();
        assertEquals("Delete (1)", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(selected).exists());
        assertEquals(1, names().size());

        String last = path(0);
        shadowOf(gallery).clickMenuItem(R.id.menu_item_empty_gallery);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(last).exists());
        assertEquals(0, grid.getChildCount());
    }

    @Test
    public void deletingTheLastImageEmptiesTheGrid() throws Exception {
        saveImages(1, false);
        openGallery();
        String last = path(0);
        longPress(cell(0));
        clickPopupItem(R.id.menu_item_image_delete);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(last).exists());
        assertEquals("No image to display", ShadowToast.getTextOfLatestToast());
        assertEquals(0, grid.getChildCount());
        shadowOf(gallery).clickMenuItem(R.id.menu_item_empty_gallery);
        assertEquals("No image", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectModeShowsCheckBoxesAndThePanel() throws Exception {
        saveImages(2, false);
        openGallery();
        View panel = gallery.findViewById(R.id.gallery_button_panel);
        assertEquals(View.GONE, panel.getVisibility());
        shadowOf(gallery).clickMenuItem(R.id.menu_item_select);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(((org.dalronix.explorer.ui.SelectableImageView) cell(0)).isSelectable());
        tap(cell(0), 40, 40);
        assertEquals(Arrays.asList(path(0)), gallery.selectedImages);
        assertTrue(cell(0).isSelected());

        // A tap outside the check box opens the image; its select button shows and changes the state.
        AlertDialog dialog = openImage(1);
        View select = dialog.findViewById(R.id.gallery_image_select_button);
        assertFalse(select.isSelected());
        select.performClick();
        assertEquals(Arrays.asList(path(0), path(1)), gallery.selectedImages);
        dialog.findViewById(R.id.gallery_image_back_button).performClick();
        assertTrue(select.isSelected());
        select.performClick();
        assertEquals(Arrays.asList(path(1)), gallery.selectedImages);
        assertFalse(cell(0).isSelected());
        button(dialog, "Close").performClick();

        shadowOf(gallery).clickMenuItem(R.id.menu_item_select);
        assertEquals(View.GONE, panel.getVisibility());
    }

    // ---- driving the app ----

    /** Logs in as Admin, empties the picture folder, and saves photos (and a graph) from the main screen. */
    private List<String> saveImages(int photos, boolean graph) throws Exception {
        AppDriver.login(0, "admin");
        AppDriver.simulate(main, true, 1000);
        File folder = new File(MyActivity.getPictureFolder());
        File[] old = folder.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i <= photos; i++) {
            if (i < photos) {
                main.onPhotoClicked(null);
            } else if (graph) {
                main.findViewById(R.id.graph_button).performClick();
                clickPopupItem(R.id.menu_item_save_graph);
            } else {
                break;
            }
            // The toast that names the file comes when it is written.
            for (int n = 0; n < 1000 && names.size() == i; n++) {
                Thread.sleep(10);
                AppDriver.idle(0);
                for (String name : folder.list()) {
                    if (!names.contains(name) && ShadowToast.showedToast("JPEG saved: " + name)) names.add(name);
                }
            }
            assertEquals(i + 1, names.size());
            AppDriver.idle(200);
            // File names tell seconds apart.
            Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        }
        return names;
    }

    private void openGallery() throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_item_my_gallery);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MyGalleryActivity.class.getName(), intent.getComponent().getClassName());
        gallery = Robolectric.buildActivity(MyGalleryActivity.class, intent).setup().get();
        grid = gallery.findViewById(R.id.gallery_recycler_view);
        settle();
    }

    /** Idles the main looper until the gallery's scheduler and the looper are both quiet. */
    private void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) gallery.scheduler;
        for (int quiet = 0, i = 0; quiet < 3 && i < 500; i++) {
            AppDriver.idle(0);
            boolean q = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = q ? quiet + 1 : 0;
            Thread.sleep(10);
        }
    }

    private void sort(int filter, int order, boolean ascend) throws Exception {
        shadowOf(gallery).clickMenuItem(R.id.menu_item_sort);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(filter).performClick();
        dialog.findViewById(order).performClick();
        button(dialog, ascend ? "Ascending" : "Descending").performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getItemCount(); i++) {
            names.add(new File(path(i)).getName());
        }
        return names;
    }

    private String path(int position) {
        return ((MyGalleryRecyclerViewAdapter) grid.getAdapter()).getItem(position);
    }

    private View cell(int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.gallery_cell);
    }

    private AlertDialog openImage(int position) throws Exception {
        tap(cell(position), cell(position).getWidth() - 10, cell(position).getHeight() - 10);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void tap(View view, float x, float y) throws Exception {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.idle(400);
        settle();
    }

    private void longPress(View view) throws Exception {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        AppDriver.idle(1000);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50, 50, 0));
        AppDriver.idle(0);
    }

    private void swipe(View view, float fromX, float toX) throws Exception {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
        AppDriver.idle(400);
    }

    private static void clickPopupItem(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        AppDriver.idle(0);
    }

    private void confirm(int which) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    /** The chooser's target intent, once a share thread has started it. */
    private Intent chosen() throws Exception {
        Intent chooser = null;
        for (int n = 0; n < 500 && chooser == null; n++) {
            Thread.sleep(10);
            chooser = shadowOf(gallery).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static View button(AlertDialog dialog, String text) {
        ArrayList<View> views = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views.get(0);
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.gallery_image_title)).getText().toString();
    }

    private static Bitmap shown(AlertDialog dialog) {
        return ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.gallery_image_view)).getDrawable()).getBitmap();
    }
}
