/*
 * Shows a live camera frame at the centre of the view, with the panorama's stored frames laid
 * around it by compass direction. Every onDraw reads the activity's orientation angles, shifts
 * each slot by azimuth and pitch, and draws the slots, the live frame, target circles, scrolling
 * bars, a crosshair frame and a temperature label. When a slot's centre comes within the centre
 * target, copies of the current blended, infrared and visible bitmaps are stored in that slot. The
 * activity is then notified. The setters must supply the current bitmaps before capture can
 * happen, and initImages must run again whenever the activity's point count changes.
 */
package org.dalronix.explorer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

public class ImageCollector extends AppCompatImageView {

    /**
     * init casts the view's context, so this view must sit inside a MainActivity. The activity
     * supplies the point count, orientation, image mode, temperatures and capture callbacks.
     */
    private MainActivity activity;

    /**
     * Recomputed each onDraw. degreesPerImage is the angle covered by one slot, and widthPerDegree
     * is the number of bitmap pixels per degree of azimuth.
     */
    private double degreesPerImage;
    private double widthPerDegree;

    private Paint backgroundPaint, textPaint, linePaint, squarePaint, targetFillPaint, targetLinePaint, dashedLinePaint;

    /**
     * Holds slot centres at zero azimuth. They are built lazily on the first draw from the current
     * bitmap width, and initImages sets the array to null so it is rebuilt.
     */
    private PointF[] imageCenters; // Array for circle centers
    /**
     * Sets the radius of each target circle and half the arrow icon's size. It also sets the
     * horizontal capture tolerance.
     */
    private int targetRadius = 50;

    // Azimuth in degrees and pitch from the activity's orientation angles
    private double azimuth, pitch;
    /**
     * Holds the index of the slot aimed at during the current draw, or -1 when none is.
     */
    private int selectedCircle = -1;

    // A stored image is retaken once its target has been aimed at more than this many times.
    private int minimumAimTimesBeforeRetake = 10;
    /**
     * Captures reset an entry to 0, and each later aimed frame adds 1. The frame that sees 11 > 10
     * retakes, so the count never grows past 11 and cannot overflow a byte.
     */
    private byte[] aimCounts;  // number of aim times since each direction's image was taken

    private Bitmap currentBlendedBitmap;
    /**
     * The three arrays run in parallel, with one slot per panorama direction, and a capture fills
     * all three at the same index. Null entries in the blended array mark directions not yet
     * taken.
     */
    private Bitmap[] storedBlendedImages;
    private Bitmap currentInfraredBitmap;
    private Bitmap[] storedInfraredImages;
    private Bitmap currentVisibleBitmap;
    private Bitmap[] storedVisibleImages;

    public ImageCollector(Context context) {
        super(context);
        init();
    }
    public ImageCollector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public ImageCollector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    private void init() {
        activity = (MainActivity) getContext();

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.BLACK);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(5);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(40);
        textPaint.setColor(Color.LTGRAY);

        squarePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        squarePaint.setStyle(Paint.Style.FILL);
        squarePaint.setColor(Color.GRAY);

        targetFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        targetFillPaint.setStyle(Paint.Style.FILL);
        targetFillPaint.setColor(Color.LTGRAY);
        targetFillPaint.setAlpha(100);

        targetLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        targetLinePaint.setStyle(Paint.Style.STROKE);
        targetLinePaint.setColor(Color.GRAY);
        targetLinePaint.setStrokeWidth(10);
        // A software layer is used so the shadow set next is actually drawn around stroked circles
        // and frames.
        setLayerType(View.LAYER_TYPE_SOFTWARE, targetLinePaint);
        targetLinePaint.setShadowLayer(10, 2, 2, Color.BLACK);

        dashedLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashedLinePaint.setStyle(Paint.Style.STROKE);
        dashedLinePaint.setColor(Color.LTGRAY);
        dashedLinePaint.setStrokeWidth(2);
        dashedLinePaint.setPathEffect(new DashPathEffect(new float[]{20, 10}, 0));

        initImages();
    }
    void initImages() {
        // Old bitmaps are recycled before the arrays are replaced, because the new arrays drop
        // every reference to them.
        clearAllImages();

        storedBlendedImages = new Bitmap[activity.photoPanomakerPoints];
        storedInfraredImages = new Bitmap[activity.photoPanomakerPoints];
        storedVisibleImages = new Bitmap[activity.photoPanomakerPoints];
        aimCounts = new byte[activity.photoPanomakerPoints];
        imageCenters = null;
    }
    void setCurrentBlendedBitmap(Bitmap currentBlendedBitmap) {
        this.currentBlendedBitmap = currentBlendedBitmap;
    }
    /**
     * Returns the live array, so the caller and this view share its entries.
     */
    Bitmap[] getStoredBlendedImages() {
        return storedBlendedImages;
    }
    void setCurrentInfraredBitmap(Bitmap currentInfraredBitmap) {
        this.currentInfraredBitmap = currentInfraredBitmap;
    }
    Bitmap[] getStoredInfraredImages() {
        return storedInfraredImages;
    }
    void setCurrentVisibleBitmap(Bitmap currentVisibleBitmap) {
        this.currentVisibleBitmap = currentVisibleBitmap;
    }
    Bitmap[] getStoredVisibleImages() {
        return storedVisibleImages;
    }
    /**
     * Frees slot bitmaps and nulls the entries, but keeps the arrays, aim counts and slot layout.
     */
    void clearAllImages() {
        if (storedBlendedImages != null) {
            for (int i = 0; i < storedBlendedImages.length; i++) {
                if (storedBlendedImages[i] != null) {
                    storedBlendedImages[i].recycle();
                    storedBlendedImages[i] = null;
                }
            }
        }
        if (storedInfraredImages != null) {
            for (int i = 0; i < storedInfraredImages.length; i++) {
                if (storedInfraredImages[i] != null) {
                    storedInfraredImages[i].recycle();
                    storedInfraredImages[i] = null;
                }
            }
        }
        if (storedVisibleImages != null) {
            for (int i = 0; i < storedVisibleImages.length; i++) {
                if (storedVisibleImages[i] != null) {
                    storedVisibleImages[i].recycle();
                    storedVisibleImages[i] = null;
                }
            }
        }
    }
    /**
     * Returns one flag per slot, true where a blended image is stored.
     */
    boolean[] getStatus() {
        if (storedBlendedImages == null) return null;

        boolean available[] = new boolean[storedBlendedImages.length];
        for (int i = 0; i < storedBlendedImages.length; i++) {
            if (storedBlendedImages[i] != null) available[i] =  true;
            else available[i] = false;
        }
        return available;
    }
    int getNumberOfTakenImages() {
        if (storedBlendedImages == null) return 0;

        int count = 0;
        for (Bitmap image: storedBlendedImages) {
            if (image != null) count++;
        }
        return count;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        backgroundPaint.setColor(Color.BLACK);
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        canvas.drawRect(0, 0, viewWidth, viewHeight, backgroundPaint);

        // Until the first blended frame arrives, only the black background is drawn.
        if (currentBlendedBitmap == null) return;
        int viewCenterX = viewWidth / 2;
        int viewCenterY = viewHeight / 2;
        float targetCenterX = viewCenterX;
        float targetCenterY = viewCenterY;

        int currentBitmapWidth = currentBlendedBitmap.getWidth();
        int currentBitmapHeight = currentBlendedBitmap.getHeight();
        float currentBitmapHalfWidth = currentBitmapWidth / 2f;
        float currentBitmapHalfHeight = currentBitmapHeight / 2f;

        // Each bar is half the vertical space the bitmap leaves free. For example, a 600 px view
        // and a 400 px bitmap give two 100 px bars.
        float starBarWidth = 0.5f * (viewHeight - currentBitmapHeight);
        degreesPerImage = 360.0 / activity.photoPanomakerPoints;
        // For example, 9 points and a 200 px bitmap give 40° per slot and 5 px per degree.
        widthPerDegree = currentBitmapWidth / degreesPerImage;
        int halfPoints = activity.photoPanomakerPoints / 2;

        // Index 0 sits at the centre, indices 1 to halfPoints step right by one bitmap width each,
        // and the rest step left. With 9 points, halfPoints is 4, so indices 5 to 8 land at -4 to
        // -1 widths.
        if (imageCenters == null) { // init imageCenters array
            imageCenters = new PointF[activity.photoPanomakerPoints];
            imageCenters[0] = new PointF(viewCenterX, viewCenterY);
            for (int i = 1; i <= halfPoints; i++) {
                imageCenters[i] = new PointF(viewCenterX + i * currentBitmapWidth, viewCenterY);
            }
            for (int i = halfPoints + 1; i < imageCenters.length; i++) {
                imageCenters[i] = new PointF(viewCenterX + (i - halfPoints - 1 - halfPoints) * currentBitmapWidth, viewCenterY);
            }
        }

        // Draw saved photos
        azimuth = Math.toDegrees(activity.orientationAnglesVertical[0]);
        pitch = activity.orientationAnglesVertical[1];
        // Converts azimuth into a leftward pixel shift. With 5 px per degree, an azimuth of 80°
        // gives 400 px, which brings slot 2 (at centre + 400) to the centre.
        float offsetX = (float) (azimuth * widthPerDegree);
        // Pitch is used as read and scaled by half the bitmap height. A pitch of 0.5 with a 400 px
        // bitmap moves every slot down 100 px.
        float offsetY = (float) (pitch * currentBitmapHalfHeight);
        selectedCircle = -1;
        float circleRadius = targetRadius;
        float vagueRadius = 0.5f * circleRadius;

        float currentHalfBitmapShift = currentBitmapHalfWidth + circleRadius;
        for (int i = 0; i < imageCenters.length; i++) {
            float x = imageCenters[i].x - offsetX;
            // Skips slots whose bitmap and circle would lie wholly outside the view.
            if (x < -currentHalfBitmapShift || x >= viewWidth + currentHalfBitmapShift) continue;

            float y = imageCenters[i].y + offsetY;
            // A slot counts as aimed when its centre is within the circle radius horizontally and
            // within half of it vertically.
            if (Math.abs(x - viewCenterX) < circleRadius && Math.abs(y - viewCenterY) < vagueRadius) {
                selectedCircle = i;
                // An empty slot is captured at once. A filled slot is recaptured only after being
                // aimed at on more than minimumAimTimesBeforeRetake frames since its last capture.
                if (storedBlendedImages[i] == null || aimCounts[i] > minimumAimTimesBeforeRetake) { // get the new image
                    if (storedBlendedImages[i] != null) storedBlendedImages[i].recycle(); // get ready for a new image
                    if (storedInfraredImages[i] != null) storedInfraredImages[i].recycle();
                    if (storedVisibleImages[i] != null) storedVisibleImages[i].recycle();
                    // Copies give each slot its own bitmaps, independent of later current frames,
                    // so recycling one never touches the other.
                    storedBlendedImages[i] = currentBlendedBitmap.copy(currentBlendedBitmap.getConfig(), true);
                    storedInfraredImages[i] = currentInfraredBitmap.copy(currentInfraredBitmap.getConfig(), true);
                    storedVisibleImages[i] = currentVisibleBitmap.copy(currentVisibleBitmap.getConfig(), true);
                    activity.playShutterSound();
                    // The copies are stored before the activity's pano maker is notified, so
                    // storeImageInfo(i) runs with slot i already filled.
                    activity.photoPanoMaker.updateImageCount();
                    activity.photoPanoMaker.storeImageInfo(i);
                    aimCounts[i] = 0;
                }
                else {
                    aimCounts[i] = (byte) (aimCounts[i] + 1);
                }
            }

            // Draws only the array matching the activity's image mode.
            switch (activity.imageMode) {
                case ThermalCameraActivity.BLENDED:
                    if (storedBlendedImages[i] != null)
                        canvas.drawBitmap(storedBlendedImages[i], x - currentBitmapHalfWidth, y - currentBitmapHalfHeight, null);
                    // Two images may overlap near the left and right side
                    if (i == halfPoints) {
                        if (Math.abs(x - viewCenterX) < currentBitmapHalfWidth) {
                            float sx = x + currentBitmapWidth;
                            if (storedBlendedImages[halfPoints + 1] != null)
                                canvas.drawBitmap(storedBlendedImages[halfPoints + 1], sx - currentBitmapHalfWidth, y - currentBitmapHalfHeight, null);
                        }
                    } else if (i == halfPoints + 1) {
                        if (Math.abs(x - viewCenterX) < currentBitmapHalfWidth) {
                            float sx = x - currentBitmapWidth;
                            if (storedBlendedImages[halfPoints] != null)
                                canvas.drawBitmap(storedBlendedImages[halfPoints], sx - currentBitmapHalfWidth, y - currentBitmapHalfHeight, null);
                        }
                    }
                    break;
                case ThermalCameraActivity.INFRARED_LIGHT:
                    if (storedInfraredImages[i] != null)
                        canvas.drawBitmap(storedInfraredImages[i], x - currentBitmapHalfWidth, y - currentBitmapHalfHeight, null);
                    // Two images may overlap near the left and right side
                    if (i == halfPoints) {
                        if (Math.abs(x - viewCenterX) < currentBitmapHalfWidth) {
                            float sx = x + currentBitmapWidth;
                            if (storedInfraredImages[halfPoints + 1] != null)
                                canvas.drawBitmap(storedInfraredImages[halfPoints + 1], sx - currentBitmapHalfWidth, y - currentBitmapHalfHeight, null);
                        }
                    } else if (i == halfPoints + 1) {
                        if (Math.abs(x - viewCenterX) < currentBitmapHalfWidth) {
                            float sx = x - currentBitmapWidth;
                            if (storedInfraredImages[halfPoints] != null)
                                canvas.drawBitmap(storedInfraredImages[halfPoints], sx - currentBitmapHalfWidth, y - currentBitmapHalfHeight, null);
                        }
                    }
                    break;
                case ThermalCameraActivity.VISIBLE_LIGHT:
                    if (storedVisibleImages[i] != null)
                        canvas.drawBitmap(storedVisibleImages[i], x - currentBitmapHalfWidth, y - currentBitmapHalfHeight, null);
                    // Two images may overlap near the left and right side
                    if (i == halfPoints) {
                        if (Math.abs(x - viewCenterX) < currentBitmapHalfWidth) {
                            float sx = x + currentBitmapWidth;
                            if (storedVisibleImages[halfPoints + 1] != null)
                                canvas.drawBitmap(storedVisibleImages[halfPoints + 1], sx - currentBitmapHalfWidth, y - currentBitmapHalfHeight, null);
                        }
                    } else if (i == halfPoints + 1) {
                        if (Math.abs(x - viewCenterX) < currentBitmapHalfWidth) {
                            float sx = x - currentBitmapWidth;
                            if (storedVisibleImages[halfPoints] != null)
                                canvas.drawBitmap(storedVisibleImages[halfPoints], sx - currentBitmapHalfWidth, y - currentBitmapHalfHeight, null);
                        }
                    }
                    break;
            }

        }

        // The live frame is drawn after the stored slots, so it always covers the one under the
        // centre target.
        switch (activity.imageMode) {
            case ThermalCameraActivity.BLENDED:
                // Draw current photo
                canvas.drawBitmap(currentBlendedBitmap, viewCenterX - currentBitmapHalfWidth, viewCenterY - currentBitmapHalfHeight, null);
                break;
            case ThermalCameraActivity.INFRARED_LIGHT:
                canvas.drawBitmap(currentInfraredBitmap, viewCenterX - currentBitmapHalfWidth, viewCenterY - currentBitmapHalfHeight, null);
                break;
            case ThermalCameraActivity.VISIBLE_LIGHT:
                canvas.drawBitmap(currentVisibleBitmap, viewCenterX - currentBitmapHalfWidth, viewCenterY - currentBitmapHalfHeight, null);
                break;
        }


        // Draw targets
        for (int i = 0; i < imageCenters.length; i++) {
            float x = imageCenters[i].x - offsetX;
            // Targets are culled by circle radius only, since no bitmap is drawn here.
            if (x < -targetRadius || x >= viewWidth + targetRadius) continue;

            float y = imageCenters[i].y + offsetY;
            if (i == selectedCircle) {
                // A red fill shows the frame on which the slot was just captured, and yellow shows
                // a slot aimed at without capture.
                targetFillPaint.setColor(aimCounts[i] == 0 ? Color.RED : Color.YELLOW);
                targetFillPaint.setAlpha(200);
                drawCircle(canvas, x, y, i);
            }
            else {
                targetFillPaint.setColor(Color.LTGRAY);
                targetFillPaint.setAlpha(100);
                drawCircle(canvas, x, y, i);
            }
            // Two targets may overlap near the left and right side
            targetFillPaint.setColor(Color.LTGRAY);
            targetFillPaint.setAlpha(100);
            if (i == halfPoints) {
                if (Math.abs(x - viewCenterX) < currentBitmapHalfWidth) {
                    float sx = x + currentBitmapWidth;
                    drawCircle(canvas, sx, y, halfPoints + 1);
                }
            } else if (i == halfPoints + 1) {
                if (Math.abs(x - viewCenterX) < currentBitmapHalfWidth) {
                    float sx = x - currentBitmapWidth;
                    drawCircle(canvas, sx, y, halfPoints);
                }
            }
        }

        // Draw arrow on top
        Drawable arrow = getResources().getDrawable(android.R.drawable.ic_menu_mylocation, null);
        arrow.setBounds(viewCenterX-targetRadius, viewCenterY-targetRadius, viewCenterX+targetRadius, viewCenterY+targetRadius);
        arrow.draw(canvas);

        // Draw star bar, top-left corner is (0, 0).
        // IMPORTANT: BARS MUST BE DRAWN ON TOP OF OTHERS.
        backgroundPaint.setColor(Color.BLACK);
        // The bars run a few pixels past both view edges, so only their top and bottom outline
        // edges show.
        canvas.drawRect(-4, 0, viewWidth+8, starBarWidth, backgroundPaint);
        canvas.drawRect(-4, 0, viewWidth+8, starBarWidth, linePaint);
        canvas.drawRect(-4, viewHeight - starBarWidth, viewWidth+8, viewHeight, backgroundPaint);
        canvas.drawRect(-4, viewHeight - starBarWidth, viewWidth+8, viewHeight, linePaint);
        int squareWidth = (int) (starBarWidth * 0.5);
        int num = (int) (viewWidth / starBarWidth);
        // The squares scroll at a tenth of the slot speed and wrap every bar width. A 400 px
        // offset with 100 px bars gives a shift of 40 mod 100, which is 40 px.
        float shift = (offsetX * 0.1f) % starBarWidth;
        // Looping from -1 to num + 1 covers squares partly visible at either edge, whatever the
        // sign of shift.
        for (int i = -1; i < num + 2; i++) {
            float px = i * starBarWidth + 0.1f * starBarWidth - shift;
            float py = 0.25f * starBarWidth;
            float qy = 0.75f * starBarWidth;
            canvas.drawRoundRect(px, py, px + squareWidth, qy, 10, 10, squarePaint);
            canvas.drawRoundRect(px, viewHeight - qy, px + squareWidth, viewHeight - py, 10, 10, squarePaint);
        }

        // Draw target
        float targetHalfHeight = (viewHeight - 10f) / 2 - 1;
        // The width is reset every frame because drawCircle leaves targetLinePaint at 5.
        targetLinePaint.setStrokeWidth(10);
        canvas.drawRoundRect(
                targetCenterX - currentBitmapWidth / 2f, targetCenterY - targetHalfHeight,
                targetCenterX + currentBitmapHalfWidth, targetCenterY + targetHalfHeight,
                20, 20, targetLinePaint
        );
        linePaint.setStrokeWidth(2);
        canvas.drawLine(
                targetCenterX - currentBitmapWidth / 2f, targetCenterY,
                targetCenterX + currentBitmapHalfWidth, targetCenterY,
                linePaint
        );
        canvas.drawLine(
                targetCenterX, targetCenterY - viewHeight / 2f,
                targetCenterX, targetCenterY + viewHeight / 2f,
                linePaint
        );
        // Ticks are spaced 20 px across the bitmap's width. They alternate between short (±5 px)
        // at even indices and long (±10 px) at odd ones.
        int numX = currentBitmapWidth / 20 + 1;
        float currentStartX = targetCenterX - currentBitmapWidth / 2f;
        for (int i = 0; i < numX; i++) {
            int py = (int) targetCenterY;
            if (i % 2 == 0) {
                canvas.drawLine(
                        currentStartX + i * 20, py - 5,
                        currentStartX + i * 20, py + 5,
                        linePaint
                );
            }
            else {
                canvas.drawLine(
                        currentStartX + i * 20, py - 10,
                        currentStartX + i * 20, py + 10,
                        linePaint
                );
            }
        }
        int numY = currentBitmapHeight / 20 + 1;
        float currentStartY = targetCenterY - currentBitmapHalfHeight;
        for (int i = 0; i < numY; i++) {
            int px = (int) targetCenterX;
            if (i % 2 == 0) {
                canvas.drawLine(
                        px - 5, currentStartY + i * 20,
                        px + 5, currentStartY + i * 20,
                        linePaint
                );
            }
            else {
                canvas.drawLine(
                        px - 10, currentStartY + i * 20,
                        px + 10, currentStartY + i * 20,
                        linePaint
                );
            }
        }

        // Draw temperature
        float temperatures[] = activity.getTemperatureBounds();
        String tlabel = MainActivity.formatTemperatureOneDecimal(temperatures[0]) + "/" + MainActivity.formatTemperatureOneDecimal(temperatures[1]);
        float textWidth = textPaint.measureText(tlabel);
        float TextHeight = 35f;
        canvas.drawRect(
                targetCenterX - textWidth / 2f - 5, targetCenterY - currentBitmapHalfHeight + squareWidth - TextHeight,
                targetCenterX + textWidth / 2f + 5, targetCenterY - currentBitmapHalfHeight + squareWidth + 10,
                backgroundPaint
        );
        canvas.drawText(
                tlabel,
                targetCenterX - textWidth / 2f, targetCenterY - currentBitmapHalfHeight + squareWidth,
                textPaint
        );
    }

    /**
     * Draws a target with its direction label, using whatever fill colour and alpha the caller set
     * on targetFillPaint. It also changes targetLinePaint's stroke width to 5.
     */
    private void drawCircle(Canvas canvas, float cx, float cy, int label) {
        targetLinePaint.setStrokeWidth(5);
        canvas.drawCircle(cx, cy, targetRadius, targetFillPaint);
        canvas.drawCircle(cx, cy, targetRadius, targetLinePaint);
        // The label is the slot's direction in whole degrees. Slot 5 of 9 gives 5 × 40 = 200°.
        String tlabel = (int) (label * degreesPerImage) + "°";
        float textWidth = textPaint.measureText(tlabel);
        // The baseline is lowered 15 px so the 40 px text sits roughly centred in the circle.
        canvas.drawText(tlabel, cx - textWidth / 2f, cy + 15, textPaint);
    }
}
