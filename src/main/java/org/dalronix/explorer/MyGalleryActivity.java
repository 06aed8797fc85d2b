/*
 * Shows the app's saved images from the picture folder as a three-column grid and opens one at a
 * time in a dialog viewer. In the viewer the user can step or swipe between images, apply OpenCV
 * or matrix edits to the shown bitmap, and save, share, select or delete files. createView lists,
 * filters and sorts the folder on a scheduler thread, then refills imagePaths on the UI thread and
 * hands that list to the adapter. Saving, re-sorting and deleting selected or single images call
 * createView again. The viewer methods read views from imageDialog and the image named by
 * currentPath, so openImage must have run before them. Storage actions check the write permission
 * first; if it is missing they resume from onRequestPermissionsResult, with deleteButton and
 * shareButton recording which control started them.
 */
package org.dalronix.explorer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.dalronix.explorer.ui.SelectableImageView;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

@SuppressWarnings("ConstantConditions")
public class MyGalleryActivity extends MyActivity {

    /**
     * Request codes for requestPermissions. onRequestPermissionsResult matches the returned code
     * to rerun the pending save, delete, delete-all or share step, so each code routes exactly one
     * action.
     */
    private static final int MY_PERMISSION_SAVE_IMAGE = 31;
    private static final int MY_PERMISSION_DELETE_IMAGE = 32;
    private static final int MY_PERMISSION_DELETE_ALL_IMAGES = 33;
    private static final int MY_PERMISSION_SHARE_IMAGE = 34;

    private MyGalleryRecyclerViewAdapter myGalleryRecyclerViewAdapter;
    /**
     * Absolute paths of the images that passed the current filter, in display order. The same list
     * object is given to the adapter, refilled in place by createView and shrunk by the delete
     * handlers. currentPosition indexes into this list.
     */
    private ArrayList<String> imagePaths;
    /**
     * Absolute paths the user has chosen for batch share or batch delete.
     * onGalleryImageSelectClicked adds a path only if it is not already present, so the list holds
     * no duplicates.
     */
    ArrayList<String> selectedImages;
    private RecyclerView recyclerView;
    /**
     * Where the finger was lifted in the viewer; only touchX is compared, against touchDownX, to
     * detect a swipe.
     */
    private int touchX;
    private int touchY;
    /**
     * Where the finger went down in the viewer, recorded in onDown and read in onUp.
     */
    private int touchDownX;
    private int touchDownY;
    private GestureDetector gestureDetector;
    /**
     * The viewer dialog. openImage builds a new one each time, and it stays null until the first
     * image is opened.
     */
    private AlertDialog imageDialog;
    /**
     * Absolute path of the image in the viewer or under the long-press popup; the share, delete,
     * details and log calls all read it.
     */
    private String currentPath;
    /**
     * Index in imagePaths of the image in the viewer. Taps, swipes and the arrow buttons set it,
     * but a long press only sets currentPath.
     */
    private int currentPosition;
    /**
     * The view passed to onGalleryImageDeleteClicked, kept in a field so deleteImage can still
     * choose between batch and single delete after a permission request comes back. It is null
     * when the request came from the long-press popup.
     */
    private View deleteButton;
    /**
     * The view passed to onGalleryImageShareClicked, kept for the same reason as deleteButton;
     * null selects the whole-file share.
     */
    private View shareButton;
    /**
     * 0 keeps all images, 1 only names without "chart", 2 only names with "chart". The sort dialog
     * sets it.
     */
    private int filterType;
    /**
     * 0 sorts by modification time, 1 by the part of the name after the last '-', 2 by creation
     * time.
     */
    private int sortType;
    /**
     * False by default, so the sorted array is read from its end; under the default
     * modification-time sort this shows the newest image first.
     */
    private boolean ascend;
    /**
     * Stored by onCreateOptionsMenu; setSelectable dereferences it to swap the select icon.
     */
    private Menu optionsMenu;
    /**
     * Whether the grid is in selection mode, which shows the cell selection state and the bottom
     * button panel.
     */
    boolean selectable;

    /**
     * Runs the folder listing and the image saving off the UI thread. onDestroy shuts it down.
     */
    ScheduledExecutorService scheduler;

    /**
     * These hooks save and restore nothing, so the sort, filter and selection fields are not
     * written out through them.
     */
    @Override
    void restoreState() {
        // Do nothing
    }

    @Override
    void saveState() {
        // Do nothing
    }

    /**
     * A name counts as a gallery image only if it ends in ".png" or ".jpg", starts with "smartir"
     * and has no "pano" anywhere. For example, "smartir-1.jpg" passes, "smartir-pano-1.jpg" fails,
     * and "SMARTIR-1.jpg" fails because the checks are case-sensitive.
     */
    private static boolean isImage(String fileName) {
        return (fileName.endsWith(".png") || fileName.endsWith(".jpg")) && fileName.startsWith("smartir") && !fileName.contains(
                "pano");
    }

    /**
     * Decodes the file at currentPath and scales it to 90% of the screen width, keeping the aspect
     * ratio. For example, with screenWidth 1080 and a 640x480 file, w = 972, k = 1.51875 and the
     * height becomes 729. Passing false selects nearest-neighbour scaling. Each call reads the
     * file again, so any edits on the previous bitmap are dropped.
     */
    private Bitmap getCurrentDisplayImage() {
        Bitmap bitmap = BitmapFactory.decodeFile(currentPath);
        int w = (int) (screenWidth * 0.9f);
        float k = (float) w / bitmap.getWidth();
        return Bitmap.createScaledBitmap(bitmap, w, (int) (bitmap.getHeight() * k), false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OpenCVLoader.load();
        // Pool size equals the processor count, so several listings or saves can run at once.
        scheduler = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors());
        setContentView(R.layout.activity_my_gallery);
        imagePaths = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.gallery_recycler_view);
        // The grid is three columns wide, and up to 20 off-screen item views are kept so short
        // scrolls reuse them without rebinding.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        myGalleryRecyclerViewAdapter = new MyGalleryRecyclerViewAdapter(this);
        // A tap stores the position and path, then builds a fresh viewer dialog for that image.
        myGalleryRecyclerViewAdapter.setSingleTapListener(new ItemSingleTapListener() {
            @Override
            public void onItemSingleTapped(View view, int position) {
                currentPosition = position;
                currentPath = myGalleryRecyclerViewAdapter.getItem(position);
                openImage();
            }

        });
        // Ignored while the viewer is showing, so long presses behind it do nothing. Otherwise a
        // popup offers delete, share and details for the pressed image.
        myGalleryRecyclerViewAdapter.setLongPressListener(new ItemLongPressListener() {
            @Override
            public void onItemLongPressed(View view, int position) {
                if (imageDialog != null && imageDialog.isShowing()) {
                    return;
                }
                currentPath = myGalleryRecyclerViewAdapter.getItem(position);
                final PopupMenu popupMenu = Util.createPopupMenuWithIcons(MyGalleryActivity.this, view);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.menu_item_image_delete:
                                // Passing null as the view makes deleteImage and shareImage take
                                // their single-file branch for currentPath.
                                onGalleryImageDeleteClicked(null);
                                break;
                            case R.id.menu_item_image_share:
                                onGalleryImageShareClicked(null);
                                break;
                            case R.id.menu_item_image_details:
                                showDetailsDialog();
                                break;
                        }
                        return true;
                    }
                });
                MenuInflater menuInflater = popupMenu.getMenuInflater();
                menuInflater.inflate(R.menu.gallery_popup_menu, popupMenu.getMenu());
                popupMenu.show();
            }
        });
        // Turns touches on the viewer image into left and right swipes; openImage attaches it to
        // the image view.
        gestureDetector = new MyGestureDetector(this, new MyGestureListener() {
            @Override
            public boolean onUp(MotionEvent event) {
                // A swipe must travel more than 100 pixels horizontally. With touchDownX = 500,
                // lifting at 350 (below 400) moves to the next image, lifting at 650 (above 600)
                // moves to the previous one, and lifting at 450 does nothing. Vertical movement is
                // ignored.
                touchX = (int) event.getX();
                touchY = (int) event.getY();
                int pos = currentPosition;
                if (touchX < touchDownX - 100) {
                    currentPosition++;
                    // The position is clamped at both ends rather than wrapping, so a swipe past
                    // the last image leaves it unchanged.
                    if (currentPosition >= imagePaths.size()) {
                        currentPosition = imagePaths.size() - 1;
                    }
                } else if (touchX > touchDownX + 100) {
                    currentPosition--;
                    if (currentPosition < 0) {
                        currentPosition = 0;
                    }
                }
                // Only a real change reloads the bitmap, so a clamped swipe at either end triggers
                // no redraw and no log.
                if (currentPosition != pos) {
                    currentPath = myGalleryRecyclerViewAdapter.getItem(currentPosition);
                    final ImageView imageView = (ImageView) imageDialog.findViewById(R.id.gallery_image_view);
                    imageView.setImageBitmap(getCurrentDisplayImage());
                    imageView.invalidate();
                    // Keeps the grid cell highlight and the viewer's select button in step with
                    // the new image.
                    setSelectionState(currentPosition);
                    updateImageDialog();
                    startLogGroup();
                    logProperty("Name", "Gallery");
                    logSeparator();
                    logProperty("Action", "Swipe");
                    logSeparator();
                    logProperty("File", currentPath);
                    finishLogGroup();
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent event) {

            }

            @Override
            public boolean onDown(MotionEvent event) {
                // Records the start point that onUp measures the swipe against.
                touchDownX = (int) event.getX();
                touchDownY = (int) event.getY();
                return true;
            }
        });
        selectedImages = new ArrayList<>();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning from another activity lists the folder again.
        createView();
    }

    private void createView() {
        final File folder = new File(getPictureFolder());
        // With no picture folder, only a toast is shown and the grid keeps whatever it showed
        // before.
        if (!folder.exists()) {
            Toast.makeText(getApplicationContext(), R.string.no_image_to_display, Toast.LENGTH_SHORT).show();
            return;
        }
        // The folder is listed and sorted on the scheduler thread. Only the list and adapter update
        // below run on the UI thread.
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                // The listing goes into a list of its own; imagePaths, which the adapter reads, is
                // refilled from it on the UI thread below.
                final ArrayList<String> paths = new ArrayList<>();
                // The files are sorted before filtering, so every entry in the folder, not only
                // images, takes part in the comparison.
                File[] files = folder.listFiles();
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File file1, File file2) {
                        switch (sortType) {
                            // Compares only the text after the last '-'. For example,
                            // "smartir-b-002.jpg" and "smartir-a-010.jpg" compare as "002.jpg" and
                            // "010.jpg", so the first comes first. A name without '-' gives
                            // lastIndexOf -1, and the whole name is used.
                            case 1: // Lexicographical
                                String s1 = file1.getName();
                                String s2 = file2.getName();
                                int i1 = s1.lastIndexOf('-');
                                String ss1 = s1.substring(i1 + 1);
                                int i2 = s2.lastIndexOf('-');
                                String ss2 = s2.substring(i2 + 1);
                                return ss1.compareTo(ss2);
                            // If reading either file's attributes throws, the break leaves the
                            // switch and the pair is compared by modification time below instead.
                            case 2: // Date created
                                BasicFileAttributes a1 = null, a2 = null;
                                try {
                                    a1 = Files.readAttributes(file1.toPath(), BasicFileAttributes.class);
                                    a2 = Files.readAttributes(file2.toPath(), BasicFileAttributes.class);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if (a1 == null || a2 == null) {
                                    break;
                                }
                                long t1 = a1.creationTime().toMillis();
                                long t2 = a2.creationTime().toMillis();
                                return Long.compare(t1, t2);
                        }
                        // Date modified
                        long t1 = file1.lastModified();
                        long t2 = file2.lastModified();
                        return Long.compare(t1, t2);
                    }
                });
                // Ascending walks the sorted array forward; otherwise the same array is walked
                // backward, so the order flips without a second comparator.
                if (ascend) {
                    for (int i = 0; i < files.length; i++) {
                        String imageName = files[i].getName();
                        if (isImage(imageName)) {
                            switch (filterType) {
                                // A filterType other than 0, 1 or 2 matches no case, and no image
                                // is added.
                                case 0: // All
                                    paths.add(files[i].getAbsolutePath());
                                    break;
                                case 1: // Thermal images
                                    // Thermal images are the gallery images whose names do not
                                    // contain "chart".
                                    if (!imageName.contains("chart")) {
                                        paths.add(files[i].getAbsolutePath());
                                    }
                                    break;
                                case 2: // Graphs
                                    // Graphs are the gallery images whose names contain "chart".
                                    if (imageName.contains("chart")) {
                                        paths.add(files[i].getAbsolutePath());
                                    }
                                    break;
                            }
                        }
                    }
                } else {
                    // Same filtering as the ascending loop, applied from the last sorted file to
                    // the first.
                    for (int i = files.length - 1; i >= 0; i--) {
                        String imageName = files[i].getName();
                        if (isImage(imageName)) {
                            switch (filterType) {
                                case 0: // All
                                    paths.add(files[i].getAbsolutePath());
                                    break;
                                case 1: // Thermal images
                                    if (!imageName.contains("chart")) {
                                        paths.add(files[i].getAbsolutePath());
                                    }
                                    break;
                                case 2: // Graphs
                                    if (imageName.contains("chart")) {
                                        paths.add(files[i].getAbsolutePath());
                                    }
                                    break;
                            }
                        }
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // imagePaths is refilled in place, so every holder of this list sees the
                        // new contents. On an empty result the grid is emptied and a toast is
                        // shown.
                        imagePaths.clear();
                        imagePaths.addAll(paths);
                        if (imagePaths.isEmpty()) {
                            // Detaching the adapter empties the grid instead of leaving cells for
                            // the previous list.
                            recyclerView.setAdapter(null);
                            Toast.makeText(getApplicationContext(),
                                           R.string.no_image_to_display,
                                           Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The adapter receives the same list object that the delete handlers later
                        // shrink.
                        myGalleryRecyclerViewAdapter.setImagePaths(imagePaths);
                        recyclerView.setAdapter(myGalleryRecyclerViewAdapter);
                        recyclerView.invalidate();
                    }
                });
            }
        });
    }

    private void openImage() {
        // Builds a new viewer dialog for currentPath each time an image is opened; the previous
        // dialog object is replaced in imageDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(MyGalleryActivity.this,
                                                              android.R.style.Theme_DeviceDefault_Dialog);
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_gallery_image, null));
        imageDialog = builder.create();
        // Centres the viewer window on the screen.
        imageDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        // The view set on the builder is attached when the dialog is shown, so the lookups come
        // after show().
        imageDialog.show();
        final ImageView imageView = (ImageView) imageDialog.findViewById(R.id.gallery_image_view);
        // Every touch on the image goes to the shared gesture detector, whose result is returned
        // as the listener's result.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        // The image is loaded fresh from its file, so edits applied earlier to another dialog's
        // bitmap are not carried over.
        imageView.setImageBitmap(getCurrentDisplayImage());
        // Sets the title, the arrow visibility and the select box for the new image.
        updateImageDialog();
        startLogGroup();
        logProperty("Name", "Gallery");
        logSeparator();
        logProperty("Action", "Open Image");
        logSeparator();
        logProperty("File", currentPath);
        finishLogGroup();
    }

    /**
     * Erodes the shown bitmap with a 5x5 cross-shaped kernel: each channel of each pixel takes the
     * minimum over that neighbourhood, so dark regions grow and fine bright detail disappears.
     * Like the other filters here, it works on whatever is currently displayed, so repeated edits
     * stack until the image is reloaded from its file.
     */
    private void posterize() {
        ImageView imageView = (ImageView) imageDialog.findViewById(R.id.gallery_image_view);
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        Mat m = new Mat();
        // bitmapToMat yields a four-channel RGBA matrix, which the erosion writes back in place.
        Utils.bitmapToMat(bitmap, m);
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_CROSS, new Size(5, 5));
        Imgproc.morphologyEx(m, m, Imgproc.MORPH_ERODE, kernel);
        // The result goes back into the same bitmap object before it is set on the view again.
        Utils.matToBitmap(m, bitmap);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Unsharp mask: each value becomes 1.5 times itself minus 0.5 times its blurred value,
     * saturated to 0..255. A pixel at 100 with a blurred value of 80 becomes 150 - 40 = 110; a
     * pixel at 200 with a blurred value of 220 becomes 300 - 110 = 190. Edges gain contrast while
     * flat areas stay the same.
     */
    private void sharpen() {
        ImageView imageView = (ImageView) imageDialog.findViewById(R.id.gallery_image_view);
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        Mat i = new Mat();
        Utils.bitmapToMat(bitmap, i);
        Mat j = new Mat(i.rows(), i.cols(), i.type());
        // A zero size lets OpenCV derive the kernel size from sigma 10.
        Size s = new Size(0, 0);
        Imgproc.GaussianBlur(i, j, s, 10);
        // The weighted sum is written over the blurred matrix j, which then holds the sharpened
        // image.
        Core.addWeighted(i, 1.5, j, -0.5, 0, j);
        Utils.matToBitmap(j, bitmap);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Gaussian blur with a 49x49 kernel; sigma 0 makes OpenCV derive sigma from that kernel size,
     * giving a strong blur.
     */
    private void blur() {
        ImageView imageView = (ImageView) imageDialog.findViewById(R.id.gallery_image_view);
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        Mat i = new Mat();
        Utils.bitmapToMat(bitmap, i);
        Mat j = new Mat(i.rows(), i.cols(), i.type());
        Imgproc.GaussianBlur(i, j, new Size(49, 49), 0);
        Utils.matToBitmap(j, bitmap);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Each 8-bit colour value v becomes 255 - v; alpha stays.
     */
    private void invert() {
        ImageView imageView = (ImageView) imageDialog.findViewById(R.id.gallery_image_view);
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        Mat i = new Mat();
        Utils.bitmapToMat(bitmap, i);
        // absdiff never goes negative: |v - 255| equals 255 - v for every v from 0 to 255, and the
        // zero fourth component leaves alpha as |a - 0| = a.
        Core.absdiff(i, new Scalar(255, 255, 255, 0), i);
        Utils.matToBitmap(i, bitmap);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Adds delta to every colour value with saturation; alpha stays. With delta 50, 230 becomes
     * 255; with delta -50, 30 becomes 0.
     */
    private void brighten(double delta) {
        ImageView imageView = (ImageView) imageDialog.findViewById(R.id.gallery_image_view);
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        Mat i = new Mat();
        Utils.bitmapToMat(bitmap, i);
        // The zero fourth component is what leaves alpha unchanged.
        Core.add(i, new Scalar(delta, delta, delta, 0), i);
        Utils.matToBitmap(i, bitmap);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Multiplies every colour value with saturation; alpha stays. With alpha 2, 100 becomes 200
     * and 200 becomes 255; with 0.5, 200 becomes 100.
     */
    private void contrast(double alpha) {
        ImageView imageView = (ImageView) imageDialog.findViewById(R.id.gallery_image_view);
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        Mat i = new Mat();
        Utils.bitmapToMat(bitmap, i);
        // A factor of 1 in the fourth component is what leaves alpha unchanged.
        Core.multiply(i, new Scalar(alpha, alpha, alpha, 1), i);
        Utils.matToBitmap(i, bitmap);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Rotates the shown bitmap by 90 degrees into a new bitmap with width and height swapped; for
     * example, a 972x729 image becomes 729x972. The bitmap loaded from the file is not changed,
     * and the bitmap filter flag turns on smoothing during the transform.
     */
    private void rotate() {
        ImageView imageView = (ImageView) imageDialog.findViewById(R.id.gallery_image_view);
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // Rotations stack: four calls bring the image back to its first orientation, though each
        // pass resamples it.
        imageView.setImageBitmap(rotatedBitmap);
        startLogGroup();
        logProperty("Name", "Gallery");
        logSeparator();
        logProperty("Action", "Rotate Image");
        logSeparator();
        logProperty("File", currentPath);
        finishLogGroup();
    }

    public void onGalleryImageRotateClicked(View v) {
        rotate();
    }

    public void onGalleryImageEditClicked(View v) {
        // The edit menu is anchored to the clicked view.
        showPopupMenu(v);
    }

    /**
     * Offers the image edits as a popup; each choice runs one filter on the displayed bitmap and
     * then logs the action with currentPath.
     */
    private void showPopupMenu(View v) {
        final PopupMenu popupMenu = Util.createPopupMenuWithIcons(this, v);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_item_gallery_image_blur:
                        blur();
                        startLogGroup();
                        logProperty("Name", "Gallery");
                        logSeparator();
                        logProperty("Action", "Blur");
                        logSeparator();
                        logProperty("File", currentPath);
                        finishLogGroup();
                        break;
                    case R.id.menu_item_gallery_image_darken:
                        // Darken and brighten shift every colour value by 50 in opposite
                        // directions.
                        brighten(-50);
                        startLogGroup();
                        logProperty("Name", "Gallery");
                        logSeparator();
                        logProperty("Action", "Darken");
                        logSeparator();
                        logProperty("File", currentPath);
                        finishLogGroup();
                        break;
                    case R.id.menu_item_gallery_image_brighten:
                        brighten(50);
                        startLogGroup();
                        logProperty("Name", "Gallery");
                        logSeparator();
                        logProperty("Action", "Brighten");
                        logSeparator();
                        logProperty("File", currentPath);
                        finishLogGroup();
                        break;
                    case R.id.menu_item_gallery_image_increase_contrast:
                        // Contrast doubles or halves every colour value, saturating at 255.
                        contrast(2);
                        startLogGroup();
                        logProperty("Name", "Gallery");
                        logSeparator();
                        logProperty("Action", "Increase Contrast");
                        logSeparator();
                        logProperty("File", currentPath);
                        finishLogGroup();
                        break;
                    case R.id.menu_item_gallery_image_decrease_contrast:
                        contrast(0.5);
                        startLogGroup();
                        logProperty("Name", "Gallery");
                        logSeparator();
                        logProperty("Action", "Decrease Contrast");
                        logSeparator();
                        logProperty("File", currentPath);
                        finishLogGroup();
                        break;
                    case R.id.menu_item_gallery_image_invert:
                        invert();
                        startLogGroup();
                        logProperty("Name", "Gallery");
                        logSeparator();
                        logProperty("Action", "Invert");
                        logSeparator();
                        logProperty("File", currentPath);
                        finishLogGroup();
                        break;
                    case R.id.menu_item_gallery_image_posterize:
                        posterize();
                        startLogGroup();
                        logProperty("Name", "Gallery");
                        logSeparator();
                        logProperty("Action", "Posterize");
                        logSeparator();
                        logProperty("File", currentPath);
                        finishLogGroup();
                        break;
                    case R.id.menu_item_gallery_image_sharpen:
                        sharpen();
                        startLogGroup();
                        logProperty("Name", "Gallery");
                        logSeparator();
                        logProperty("Action", "Sharpen");
                        logSeparator();
                        logProperty("File", currentPath);
                        finishLogGroup();
                        break;
                }
                return true;
            }
        });

        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.gallery_edit_popup_menu, popupMenu.getMenu());
        popupMenu.show();
    }

    public void onGalleryImageBackClicked(View v) {
        // Steps back one image; at the first image it stays at 0 and reloads that same image.
        currentPosition--;
        if (currentPosition < 0) {
            currentPosition = 0;
        }
        currentPath = myGalleryRecyclerViewAdapter.getItem(currentPosition);
        final ImageView imageView = (ImageView) imageDialog.findViewById(R.id.gallery_image_view);
        imageView.setImageBitmap(getCurrentDisplayImage());
        imageView.invalidate();
        setSelectionState(currentPosition);
        updateImageDialog();
        startLogGroup();
        logProperty("Name", "Gallery");
        logSeparator();
        logProperty("Action", "Left Arrow");
        logSeparator();
        logProperty("File", currentPath);
        finishLogGroup();
    }

    public void onGalleryImageNextClicked(View v) {
        // Steps forward one image; at the last image it stays on the last index and reloads it.
        currentPosition++;
        if (currentPosition >= imagePaths.size()) {
            currentPosition = imagePaths.size() - 1;
        }
        currentPath = myGalleryRecyclerViewAdapter.getItem(currentPosition);
        final ImageView imageView = (ImageView) imageDialog.findViewById(R.id.gallery_image_view);
        imageView.setImageBitmap(getCurrentDisplayImage());
        imageView.invalidate();
        setSelectionState(currentPosition);
        updateImageDialog();
        startLogGroup();
        logProperty("Name", "Gallery");
        logSeparator();
        logProperty("Action", "Right Arrow");
        logSeparator();
        logProperty("File", currentPath);
        finishLogGroup();
    }

    /**
     * Refreshes the viewer's title, arrows and select box for currentPath.
     */
    private void updateImageDialog() {
        TextView title = (TextView) imageDialog.findViewById(R.id.gallery_image_title);
        String text = currentPath;
        // The title is the text after the last '/', so "/a/b/smartir-1.jpg" shows "smartir-1.jpg".
        int i = text.lastIndexOf("/");
        text = text.substring(i + 1);
        title.setText(text);
        // The index is found by path. The back arrow hides at index 0 and the next arrow at the
        // last index; if the path is not in the list, indexOf gives -1 and both arrows stay
        // visible.
        int currentIndex = imagePaths.indexOf(currentPath);
        imageDialog.findViewById(R.id.gallery_image_back_button)
                .setVisibility(currentIndex == 0 ? View.INVISIBLE : View.VISIBLE);
        imageDialog.findViewById(R.id.gallery_image_next_button)
                .setVisibility(
                        currentIndex == imagePaths.size() - 1 ? View.INVISIBLE : View.VISIBLE);
        // The select box reflects whether currentPath is in selectedImages.
        updateGalleryImageSelectButton(selectedImages.contains(currentPath));
    }

    public void onGalleryImageShareClicked(View v) {
        // Stored before the permission check so shareImage, which may run later from
        // onRequestPermissionsResult, still knows which control was used.
        shareButton = v;
        if (ActivityCompat.checkSelfPermission(this,
                                               Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            shareImage();
        } else {
            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              MY_PERMISSION_SHARE_IMAGE);
        }
    }

    /**
     * A null view shares the file at currentPath as it is on disk, a tap on the viewer's share
     * button shares the displayed bitmap, and a tap on the grid's share button shares every
     * selected file.
     */
    private void shareImage() {
        if (shareButton == null) {
            final File file = new File(currentPath);
            Util.shareFile(this, file);
            return;
        }
        switch (shareButton.getId()) {
            case R.id.gallery_image_share_button:
                final ImageView imageView = (ImageView) imageDialog.findViewById(R.id.gallery_image_view);
                // Takes the bitmap from the view, so any edits and rotations on screen are
                // included.
                Bitmap bitmap = ((BitmapDrawable) (imageView.getDrawable())).getBitmap();
                Util.shareBitmap(this, bitmap, "Gallery Image", "image/png", 40);
                startLogGroup();
                logProperty("Name", "Gallery");
                logSeparator();
                logProperty("Action", "Share");
                logSeparator();
                logProperty("File", currentPath);
                finishLogGroup();
                break;
            case R.id.gallery_share_button:
                // With nothing selected, only a toast is shown and nothing is shared.
                if (selectedImages.isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.no_image_is_selected, Toast.LENGTH_SHORT).show();
                    return;
                }
                ArrayList<File> files = new ArrayList<>();
                for (String name : selectedImages) {
                    files.add(new File(name));
                }
                Util.shareFiles(this, files);
                // Only the file names, without folders, go into the log.
                String[] names = new String[files.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = files.get(i).getName();
                }
                startLogGroup();
                logProperty("Name", "Gallery");
                logSeparator();
                logProperty("Action", "Share");
                logSeparator();
                logProperty("Files", names);
                finishLogGroup();
        }
    }

    public void onGalleryImageCloseClicked(View v) {
        // Does nothing if no viewer was ever opened.
        if (imageDialog != null) {
            imageDialog.dismiss();
            startLogGroup();
            logProperty("Name", "Gallery");
            logSeparator();
            logProperty("Action", "Close Image");
            logSeparator();
            logProperty("File", currentPath);
            finishLogGroup();
        }
    }

    /**
     * Flips the select box. Checking adds currentPath once and turns selection mode on; unchecking
     * removes it but leaves selection mode on.
     */
    public void onGalleryImageSelectClicked(View v) {
        if (v instanceof Button) {
            Button b = (Button) v;
            b.setSelected(!b.isSelected());
            if (b.isSelected()) {
                if (!selectedImages.contains(currentPath)) {
                    selectedImages.add(currentPath);
                }
                setSelectable(true);
            } else {
                selectedImages.remove(currentPath);
            }
            // The grid cell is found by the path's index in imagePaths, not by currentPosition.
            setSelectionState(imagePaths.indexOf(currentPath));
            updateGalleryImageSelectButton(b.isSelected());
        }
    }

    private void updateGalleryImageSelectButton(boolean selected) {
        Button b = (Button) imageDialog.findViewById(R.id.gallery_image_select_button);
        b.setSelected(selected);
        // The check box icon is drawn on the left of the button text.
        b.setCompoundDrawablesWithIntrinsicBounds(getDrawable(
                selected ? R.drawable.ic_check_box_on : R.drawable.ic_check_box_off), null, null, null);
    }

    /**
     * Saving needs the write permission; without it, saveImage runs only after the grant comes
     * back through onRequestPermissionsResult.
     */
    public void onGalleryImageSaveClicked(View v) {
        if (ActivityCompat.checkSelfPermission(this,
                                               Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            saveImage();
        } else {
            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              MY_PERMISSION_SAVE_IMAGE);
        }
    }

    /**
     * Writes the displayed bitmap, with all edits, as a new JPEG in the picture folder.
     */
    private void saveImage() {
        final ImageView imageView = (ImageView) imageDialog.findViewById(R.id.gallery_image_view);
        // The bitmap is read from the view here on the UI thread, before the background task
        // starts.
        final Bitmap bmp = ((BitmapDrawable) (imageView.getDrawable())).getBitmap();
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                // Creates the picture folder if needed before the file is opened.
                makePictureFolder();
                // The "smartir-" prefix and ".jpg" ending make isImage accept the saved file, so
                // it appears in the grid after the refresh below.
                final String fileName = "smartir-" + dateStringFormat.format(new Date()) + ".jpg";
                String path = getPictureFolder() + File.separator + fileName;
                try {
                    OutputStream outputStream = new FileOutputStream(new File(path));
                    // JPEG quality 80. A failed write, as on a full storage, makes compress return
                    // false. On any failure the stack trace is printed and the failure is told
                    // instead of the toast and refresh below.
                    boolean written = bmp.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                    outputStream.close();
                    if (!written) {
                        throw new IOException("Could not write " + fileName);
                    }
                    // Tells the media scanner about the new JPEG so other apps can find it; the
                    // callback only logs the result.
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path},
                                                    new String[]{"image/jpeg"}, new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.jpeg_saved_text) + ": " + fileName,
                                       Toast.LENGTH_SHORT).show();
                        // Relists the folder so the new file shows up in the grid.
                        createView();
                        startLogGroup();
                        logProperty("Name", "Gallery");
                        logSeparator();
                        logProperty("Action", "Save Image");
                        logSeparator();
                        // The log names currentPath, the image the copy was made from, not the new
                        // file.
                        logProperty("File", currentPath);
                        finishLogGroup();
                    }
                });
            }
        });
    }

    public void onGalleryImageDeleteClicked(View v) {
        // Kept so deleteImage can tell the grid's delete button from other callers after a
        // permission request.
        deleteButton = v;
        if (ActivityCompat.checkSelfPermission(this,
                                               Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            deleteImage();
        } else {
            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              MY_PERMISSION_DELETE_IMAGE);
        }
    }

    /**
     * With the grid's delete button, it deletes every selected image after confirmation; with any
     * other view or null, it deletes the file at currentPath after confirmation.
     */
    private void deleteImage() {
        if (deleteButton != null && deleteButton.getId() == R.id.gallery_delete_button) {
            // With nothing selected, only a toast is shown and no dialog opens.
            if (selectedImages.isEmpty()) {
                Toast.makeText(getApplicationContext(), R.string.no_image_is_selected, Toast.LENGTH_SHORT).show();
                return;
            }
            new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle(getString(R.string.delete) + " (" + selectedImages.size() + ")")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getString(R.string.delete_selected_images_confirmation_question))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The paths are turned into File objects first, so the same list feeds
                            // both the deletion and the names in the log.
                            ArrayList<File> files = new ArrayList<>();
                            for (String name : selectedImages) {
                                files.add(new File(name));
                            }
                            for (File f : files) {
                                // The result of delete is not checked; the path is taken out of
                                // imagePaths either way.
                                f.delete();
                                imagePaths.remove(f.getAbsolutePath());
                                MediaScannerConnection.scanFile(MyGalleryActivity.this,
                                                                new String[]{f.getAbsolutePath()}, new String[]{"image/png"},
                                                                new MediaScannerConnection.OnScanCompletedListener() {

                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                });
                            }
                            // createView relists the folder in the background, while the selection
                            // is cleared right away on the UI thread.
                            createView();
                            selectedImages.clear();
                            String[] names = new String[files.size()];
                            for (int i = 0; i < names.length; i++) {
                                names[i] = files.get(i).getName();
                            }
                            startLogGroup();
                            logProperty("Name", "Gallery");
                            logSeparator();
                            logProperty("Action", "Delete Images");
                            logSeparator();
                            logProperty("Files", names);
                            finishLogGroup();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .show();
            return;
        }
        // Without a current path, or when the file no longer exists, nothing is shown.
        if (currentPath != null) {
            final File file = new File(currentPath);
            if (file.exists()) {
                new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle(getString(R.string.delete))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(getString(R.string.delete_image_confirmation_question))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The viewer is closed first, so it never shows a deleted image.
                                if (imageDialog != null) {
                                    imageDialog.dismiss();
                                }
                                file.delete();
                                // The path leaves both lists before the relist, so it cannot stay
                                // selected.
                                imagePaths.remove(currentPath);
                                selectedImages.remove(currentPath);
                                createView();
                                MediaScannerConnection.scanFile(MyGalleryActivity.this, new String[]{currentPath},
                                                                new String[]{"image/png"},
                                                                new MediaScannerConnection.OnScanCompletedListener() {

                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                });
                                startLogGroup();
                                logProperty("Name", "Gallery");
                                logSeparator();
                                logProperty("Action", "Delete Image");
                                logSeparator();
                                // Only the file name is logged, not the full path.
                                logProperty("File", file.getName());
                                finishLogGroup();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Checks the write permission before deleting all images. When the permission is missing, a
     * request is made only if requestPermission is true; otherwise nothing happens.
     */
    private void deleteAllImages(boolean requestPermission) {
        if (ActivityCompat.checkSelfPermission(this,
                                               Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            deleteAllImages();
        } else if (requestPermission) {
            ActivityCompat.requestPermissions(MyGalleryActivity.this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              MY_PERMISSION_DELETE_ALL_IMAGES);
        }
    }

    /**
     * Deletes every file currently in imagePaths after confirmation. Because imagePaths holds only
     * the filtered list, images hidden by the filter stay on disk.
     */
    private void deleteAllImages() {
        // With nothing listed, only a toast is shown.
        if (imagePaths.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.no_image, Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(getString(R.string.delete) + " (" + imagePaths.size() + ")")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getString(R.string.delete_all_images_confirmation_question))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The selection is cleared first, since every listed file is about to go.
                        selectedImages.clear();
                        ArrayList<File> files = new ArrayList<>();
                        for (String name : imagePaths) {
                            files.add(new File(name));
                        }
                        // The paths are copied before clearing, because the deletion loop walks
                        // the copy.
                        imagePaths.clear();
                        for (final File f : files) {
                            f.delete();
                            MediaScannerConnection.scanFile(MyGalleryActivity.this, new String[]{f.getAbsolutePath()},
                                                            new String[]{"image/png"},
                                                            new MediaScannerConnection.OnScanCompletedListener() {

                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.i("ExternalStorage", "Scanned " + path + ":");
                                    Log.i("ExternalStorage", "-> uri=" + uri);
                                }
                            });
                        }
                        // The grid is emptied directly instead of through createView, so files
                        // kept by the filter reappear only on the next listing.
                        recyclerView.setAdapter(null);
                        startLogGroup();
                        logProperty("Name", "Gallery");
                        logSeparator();
                        logProperty("Action", "Delete All Images");
                        finishLogGroup();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery_activity_menu, menu);
        Util.hackOptionMenu(menu);
        // Kept for setSelectable, which needs the menu to swap the select icon.
        optionsMenu = menu;
        // The title is the my_gallery string for the user named "Admin"; for any other user it is
        // the user name followed by the gallery string.
        setTitle(myUsername.equals("Admin") ? getResources().getString(R.string.my_gallery) : myUsername + " " +
                getResources().getString(R.string.gallery));
        return true;
    }

    @Override
    public void onDestroy() {
        // shutdown lets tasks already queued, such as a save in progress, finish, but takes no new
        // ones.
        scheduler.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_about:
                startActivity(new Intent(this, AboutActivity.class));
                startLogGroup();
                logProperty("Name", "Gallery");
                logSeparator();
                logProperty("Action", "Open About");
                finishLogGroup();
                return true;
            case R.id.menu_item_back:
                finish();
                return true;
            case R.id.menu_item_empty_gallery:
                // Passing true lets the permission be requested if it is not yet granted.
                deleteAllImages(true);
                return true;
            case R.id.menu_item_my_videos:
                startActivity(new Intent(this, MyVideosActivity.class));
                startLogGroup();
                logProperty("Name", "Gallery");
                logSeparator();
                logProperty("Action", "Open Videos");
                finishLogGroup();
                return true;
            case R.id.menu_item_select:
                // Toggles selection mode; the selected paths are kept, and only the display
                // changes.
                selectable = !selectable;
                setSelectable(selectable);
                startLogGroup();
                logProperty("Name", "Gallery");
                logSeparator();
                logProperty("Selectable", selectable);
                finishLogGroup();
                return true;
            case R.id.menu_item_sort:
                openSortDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows whether the image at position is selected. Only a cell that is laid out is updated; a
     * selected image also turns selection mode on.
     */
    private void setSelectionState(int position) {
        final boolean selected = selectedImages.contains(imagePaths.get(position));
        // findViewByPosition returns null for cells that are scrolled out of view, and those are
        // skipped.
        View view = recyclerView.getLayoutManager().findViewByPosition(position);
        if (view != null) {
            SelectableImageView imageView = (SelectableImageView) view.findViewById(R.id.gallery_cell);
            imageView.setSelected(selected);
            imageView.invalidate();
        }
        if (selected) {
            setSelectable(true);
        }
    }

    /**
     * Needs a created options menu, because it is dereferenced here. Cells that are not laid out
     * are skipped.
     */
    private void setSelectable(boolean selectable) {
        this.selectable = selectable;
        // Visits every adapter position, and only those with a laid-out view change.
        int numCells = recyclerView.getLayoutManager().getItemCount();
        for (int i = 0; i < numCells; i++) {
            View cell = recyclerView.getLayoutManager().findViewByPosition(i);
            if (cell == null) {
                continue;
            }
            SelectableImageView imageView = (SelectableImageView) cell.findViewById(R.id.gallery_cell);
            imageView.setSelectable(selectable);
            imageView.invalidate();
        }
        // The bottom button panel with the batch share and delete buttons is shown only in
        // selection mode.
        findViewById(R.id.gallery_button_panel).setVisibility(selectable ? View.VISIBLE : View.GONE);
        Drawable checkBox = getResources().getDrawable(selectable ? R.drawable.ic_check_box_on : R.drawable.ic_check_box_off,
                                                       getTheme());
        // The menu icon is tinted grey.
        checkBox.setTint(Color.GRAY);
        optionsMenu.findItem(R.id.menu_item_select).setIcon(checkBox);
    }

    /**
     * Lets the user pick the order direction, the filter and the sort key, then relists the grid
     * with the new choice.
     */
    private void openSortDialog() {
        final int theme = android.R.style.Theme_Material_Dialog_Alert;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
        builder.setTitle(getString(R.string.arrange_gallery))
                .setIcon(R.drawable.ic_sort)
                .setView(getLayoutInflater().inflate(R.layout.dialog_sort_images, null));
        final AlertDialog alertDialog = builder.create();
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
                              new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // The fields are read from the radio buttons when OK is pressed. The defaults 0
                // are set first, and a later checked button overrides them, so filterType becomes
                // 2 if the graphs button is checked, 1 if only the thermal button is, and
                // otherwise 0.
                RadioButton radioButton = (RadioButton) alertDialog.findViewById(R.id.button_ascend);
                ascend = radioButton.isChecked();
                filterType = 0;
                radioButton = (RadioButton) alertDialog.findViewById(R.id.button_thermal_images);
                if (radioButton.isChecked()) {
                    filterType = 1;
                }
                radioButton = (RadioButton) alertDialog.findViewById(R.id.button_graphs);
                if (radioButton.isChecked()) {
                    filterType = 2;
                }
                // sortType likewise defaults to 0 (modification time) unless the file-name or
                // creation-date button is checked.
                sortType = 0;
                radioButton = (RadioButton) alertDialog.findViewById(R.id.button_file_name);
                if (radioButton.isChecked()) {
                    sortType = 1;
                }
                radioButton = (RadioButton) alertDialog.findViewById(R.id.button_date_created);
                if (radioButton.isChecked()) {
                    sortType = 2;
                }
                // Relists the folder with the new sort, filter and direction.
                createView();
                recyclerView.invalidate();
                startLogGroup();
                logProperty("Name", "Gallery");
                logSeparator();
                logProperty("Action", "Sort");
                logSeparator();
                logProperty("Filter", filterType);
                logSeparator();
                logProperty("Sort By", sortType);
                logSeparator();
                logProperty("Ascend", ascend);
                finishLogGroup();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                              new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {

            }
        });
        alertDialog.show();
        // The radio buttons are set from the current fields after show(), because the dialog's
        // views exist only from then on.
        RadioButton radioButton = (RadioButton) alertDialog.findViewById(R.id.button_ascend);
        radioButton.setChecked(ascend);
        // Filter and sort values outside 0..2 leave their buttons unchecked.
        switch (filterType) {
            case 0: // All images
                radioButton = (RadioButton) alertDialog.findViewById(R.id.button_all_images);
                radioButton.setChecked(true);
                break;
            case 1: // Thermal images
                radioButton = (RadioButton) alertDialog.findViewById(R.id.button_thermal_images);
                radioButton.setChecked(true);
                break;
            case 2: // Graphs
                radioButton = (RadioButton) alertDialog.findViewById(R.id.button_graphs);
                radioButton.setChecked(true);
                break;
        }
        switch (sortType) {
            case 0: // Date modified
                radioButton = (RadioButton) alertDialog.findViewById(R.id.button_date_modified);
                radioButton.setChecked(true);
                break;
            case 1: // Lexicographical
                radioButton = (RadioButton) alertDialog.findViewById(R.id.button_file_name);
                radioButton.setChecked(true);
                break;
            case 2: // Date created
                radioButton = (RadioButton) alertDialog.findViewById(R.id.button_date_created);
                radioButton.setChecked(true);
                break;
        }
    }

    /**
     * Shows the name, modification time and parent folder of currentPath in a small HTML-formatted
     * dialog.
     */
    private void showDetailsDialog() {
        final int theme = android.R.style.Theme_Material_Dialog_Alert;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
        builder.setTitle(getString(R.string.details))
                .setIcon(R.drawable.ic_info)
                .setView(getLayoutInflater().inflate(R.layout.dialog_image_details, null));
        final AlertDialog alertDialog = builder.create();
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
                              new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
        TextView info = (TextView) alertDialog.findViewById(R.id.image_details_text_view);
        File file = new File(currentPath);
        String text = "<p><b>Name</b>: " + file.getName();
        // The date shown is the last-modified time, formatted with dateFormat.
        text += "<p><b>Date</b>: " + dateFormat.format(new Date(file.lastModified()));
        text += "<p><b>Path</b>: " + file.getParent();
        // The compact mode keeps the paragraph tags from adding blank lines between the entries.
        info.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_SAVE_IMAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Resumes the save that was waiting for the permission.
                    saveImage();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.no_access_to_storage, Toast.LENGTH_SHORT).show();
                }
                break;
            case MY_PERMISSION_DELETE_IMAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Resumes the delete; deleteButton still tells batch from single.
                    deleteImage();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.no_permission_to_delete, Toast.LENGTH_SHORT).show();
                }
                break;
            case MY_PERMISSION_DELETE_ALL_IMAGES:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Calls the confirmation step directly, since the permission is now granted.
                    deleteAllImages();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.no_permission_to_delete, Toast.LENGTH_SHORT).show();
                }
                break;
            case MY_PERMISSION_SHARE_IMAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Resumes the share; shareButton still selects the branch.
                    shareImage();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.no_access_to_storage, Toast.LENGTH_SHORT).show();
                }
        }
    }

}
