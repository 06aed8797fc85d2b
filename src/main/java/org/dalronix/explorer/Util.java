package org.dalronix.explorer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

/**
 * Static helpers shared by the activities and views: temperature conversion, text fitting,
 * bitmaps of views, saving to the picture folder and sharing.
 */
public class Util {

    private static final String TAG = "Util";

    // Text is measured at this size and then scaled to the wanted height or width.
    private static final float TEST_TEXT_SIZE = 48f;

    public static float toFahrenheit(float celsius) {
        return celsius * 9 / 5 + 32;
    }

    /**
     * Sets the paint's text size so that the text's bounds are height pixels high. Empty text
     * leaves the reference size.
     */
    public static Paint fitTextToHeight(Paint paint, int height, String text) {
        paint.setTextSize(TEST_TEXT_SIZE);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        if (bounds.height() > 0)
            paint.setTextSize(TEST_TEXT_SIZE * height / bounds.height());
        return paint;
    }

    /**
     * Sets the paint's text size so that the text is width pixels wide.
     */
    public static Paint fitTextToWidth(Paint paint, int width, String text) {
        paint.setTextSize(TEST_TEXT_SIZE);
        float textWidth = paint.measureText(text);
        if (textWidth > 0)
            paint.setTextSize(TEST_TEXT_SIZE * width / textWidth);
        return paint;
    }

    public static int[] listToArray(List<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++)
            array[i] = list.get(i);
        return array;
    }

    /**
     * A rectangle whose chosen corners are rounded with radii rx and ry; the others stay square.
     */
    public static Path getRoundedRect(float left, float top, float right, float bottom, float rx, float ry,
                                      boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
        // Corner radii in the order Path.addRoundRect takes them, clockwise from the top left.
        float[] radii = {
                topLeft ? rx : 0, topLeft ? ry : 0,
                topRight ? rx : 0, topRight ? ry : 0,
                bottomRight ? rx : 0, bottomRight ? ry : 0,
                bottomLeft ? rx : 0, bottomLeft ? ry : 0};
        Path path = new Path();
        path.addRoundRect(left, top, right, bottom, radii, Path.Direction.CW);
        return path;
    }

    /**
     * A PopupMenu that shows its items' icons.
     */
    public static PopupMenu createPopupMenuWithIcons(Context context, View anchor) {
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            popupMenu.setForceShowIcon(true);
        } else {
            // Before API 29 the menu helper inside the PopupMenu is told to show them.
            try {
                Field field = PopupMenu.class.getDeclaredField("mPopup");
                field.setAccessible(true);
                Object helper = field.get(popupMenu);
                helper.getClass().getDeclaredMethod("setForceShowIcon", boolean.class).invoke(helper, true);
            } catch (Exception e) {
                Log.e(TAG, "createPopupMenuWithIcons", e);
            }
        }
        return popupMenu;
    }

    /**
     * Makes an options menu show its items' icons, as MyActivity.onMenuOpened does when it opens.
     */
    public static void hackOptionMenu(Menu menu) {
        if (menu != null && menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (Exception e) {
                Log.e(TAG, "hackOptionMenu", e);
            }
        }
    }

    /**
     * Rotated clockwise by degrees; the result is as large as the rotated image.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The bitmaps side by side from left to right, aligned at the top, as wide as all of them and
     * as high as the highest. Null entries are left out.
     */
    public static Bitmap combineBitmapsHorizontal(List<Bitmap> bitmaps) {
        int width = 0, height = 0;
        for (Bitmap bitmap : bitmaps) {
            if (bitmap == null) continue;
            width += bitmap.getWidth();
            height = Math.max(height, bitmap.getHeight());
        }
        Bitmap combination = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combination);
        int x = 0;
        for (Bitmap bitmap : bitmaps) {
            if (bitmap == null) continue;
            canvas.drawBitmap(bitmap, x, 0, null);
            x += bitmap.getWidth();
        }
        return combination;
    }

    /**
     * The view drawn into a bitmap of its size. A non-null tag is written on it in white, one
     * line under another, at textSize pixels, with its first baseline at y and textSize from the
     * left edge.
     */
    public static Bitmap getBitmapFromView(View view, String tag, int textSize, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        if (tag != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(textSize);
            // A dark shadow keeps the text readable on bright images.
            paint.setShadowLayer(2, 1, 1, Color.BLACK);
            float lineY = y;
            for (String line : tag.split("\n")) {
                canvas.drawText(line, textSize, lineY, paint);
                lineY += paint.descent() - paint.ascent();
            }
        }
        return bitmap;
    }

    /**
     * The part of the web view now on screen, scaled by scale, on the given background colour.
     */
    public static Bitmap getBitmapForVisibleRegion(WebView webView, float scale, int backgroundColor) {
        int width = Math.max(1, Math.round(webView.getWidth() * scale));
        int height = Math.max(1, Math.round(webView.getHeight() * scale));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backgroundColor);
        canvas.scale(scale, scale);
        // The page is drawn from its origin, so the scrolled-away part is moved off the bitmap.
        canvas.translate(-webView.getScrollX(), -webView.getScrollY());
        webView.draw(canvas);
        return bitmap;
    }

    /**
     * The view, usually a window's root view, drawn into a bitmap of its size.
     */
    public static Bitmap screenshot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Saves the bitmap on a background thread, as saveBitmapWithoutThread does. Then, on the UI
     * thread, tells the user and squashes the view briefly, as a shutter.
     */
    public static void saveBitmap(final Activity activity, final View view, final Bitmap bitmap,
                                  final String fileName, final String mime, final int quality) {
        new Thread(new Runnable() {
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                if (!saveBitmapWithoutThread(activity, bitmap, fileName, mime, quality))
                    return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.jpeg_saved_text) + ": " + fileName, Toast.LENGTH_SHORT).show();

                        view.animate().setDuration(50).scaleY(0f).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                view.animate().setDuration(50).scaleY(1f);
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Writes the bitmap as a JPEG for "image/jpeg", otherwise as a PNG, to fileName under the
     * picture folder (it may name a subfolder, such as "pano-20240101120000/mx00.png"), and hands
     * it to the media scanner. Quality only matters for JPEG. Returns whether it was written.
     */
    public static boolean saveBitmapWithoutThread(Context context, Bitmap bitmap, String fileName, String mime, int quality) {
        MyActivity.makePictureFolder();
        File file = new File(MyActivity.getPictureFolder() + File.separator + fileName);
        file.getParentFile().mkdirs();

        Bitmap.CompressFormat format = "image/jpeg".equals(mime) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        try {
            OutputStream os = new FileOutputStream(file);
            bitmap.compress(format, quality, os);
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        scanFile(context, file.getPath(), mime);
        return true;
    }

    /**
     * A video view's picture lies on its own surface, which View.draw does not reach. The frame
     * (may be null) is therefore scaled to the view's size, the view's own drawing (markers,
     * labels) is laid over it, and the result is saved as saveBitmap does.
     */
    public static void saveVideoViewScreenshot(Activity activity, View videoView, Bitmap frame,
                                               String fileName, String mime, int quality) {
        int width = videoView.getWidth();
        int height = videoView.getHeight();

        // The overlay gets a bitmap of its own, because a SurfaceView clears its area when drawn.
        Bitmap overlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        videoView.draw(new Canvas(overlay));

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        if (frame != null)
            canvas.drawBitmap(frame, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        canvas.drawBitmap(overlay, 0, 0, null);
        overlay.recycle();

        saveBitmap(activity, videoView, bitmap, fileName, mime, quality);
    }

    /**
     * Writes a frame's raw thermal values to fileName in the picture folder, laid out as a .vir
     * file: the width and the height (pixels.length / width), then every value, all as
     * big-endian ints. Tells the user, so it must run on the UI thread.
     */
    public static boolean saveData(Context context, int[] pixels, int width, String fileName) {
        MyActivity.makePictureFolder();
        String path = MyActivity.getPictureFolder() + File.separator + fileName;

        ByteBuffer buffer = ByteBuffer.allocate(8 + 4 * pixels.length);
        buffer.putInt(width);
        buffer.putInt(pixels.length / width);
        for (int pixel : pixels)
            buffer.putInt(pixel);

        try {
            OutputStream os = new FileOutputStream(path);
            os.write(buffer.array());
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        scanFile(context, path, "application/octet-stream");
        Toast.makeText(context.getApplicationContext(), context.getString(R.string.export_success_message) + ": " + fileName, Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Deletes everything inside the folder and tells the media scanner that the files are gone.
     * The folder itself stays.
     */
    public static void emptyFolder(Context context, File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            boolean isFolder = file.isDirectory();
            if (isFolder)
                emptyFolder(context, file);
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            if (!isFolder)
                scanFile(context, file.getPath(), null);
        }
    }

    /**
     * Puts the bitmap into the media store as an image titled title, then offers it to other
     * apps with a chooser. Runs on a background thread.
     */
    public static void shareBitmap(final Activity activity, final Bitmap bitmap, final String title, final String mime, final int quality) {
        new Thread(new Runnable() {
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, title);
                values.put(MediaStore.Images.Media.MIME_TYPE, mime);
                final Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) return;

                try {
                    OutputStream stream = activity.getContentResolver().openOutputStream(uri);
                    bitmap.compress("image/jpeg".equals(mime) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, quality, stream);
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(mime);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                activity.startActivity(Intent.createChooser(shareIntent, "Send Image"));
            }
        }).start();
    }

    /**
     * Offers the file to other apps with a chooser, typed by its extension.
     */
    public static void shareFile(Activity activity, File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(mime != null ? mime : "*/*");
        // MyActivity relaxes the StrictMode VM policy, so file URIs can be handed out.
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        activity.startActivity(Intent.createChooser(shareIntent, "Send File"));
    }

    /**
     * Offers the files together to other apps with a chooser.
     */
    public static void shareFiles(Activity activity, ArrayList<File> files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files)
            uris.add(Uri.fromFile(file));

        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("*/*");
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        activity.startActivity(Intent.createChooser(shareIntent, "Send Files"));
    }

    /**
     * The bytes deflated (zlib format) and then Base64 encoded, like the images of a Telelab
     * message, so that they travel as a JSON string.
     */
    public static String compress(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream stream = new ByteArrayOutputStream(data.length / 2 + 64);
        byte[] buffer = new byte[4096];
        while (!deflater.finished())
            stream.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    private static void scanFile(Context context, String path, String mime) {
        MediaScannerConnection.scanFile(context, new String[]{path}, mime == null ? null : new String[]{mime},
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
    }

    private Util() {
    }
}
