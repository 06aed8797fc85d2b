/*
 * Draws a street-level thermal video overlay and turns touches into navigation and thermometer
 * edits. Drawing runs through drawExtra, which layers a date and azimuth caption, a fullscreen
 * exit icon, a compass, dotted lines for the cardinal directions and the level horizon, ovals
 * leading to neighboring videos, and the thermometers with their readings. onTouchEvent shares
 * state with drawing: it drags a thermometer picked on touch-down, or else passes horizontal
 * velocity to the activity and scrolls the view in fullscreen; on lift it deletes a thermometer
 * dropped on the trash can, opens a tapped neighbor's video or acts on the exit icon. Each
 * thermometer holds one Celsius reading per frame, sampled by mapping its view position into the
 * frame grid. A long press outside fullscreen opens a menu that adds a thermometer at the touch
 * point or clears them.
 */
package org.dalronix.explorer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * The hosting context must be a VideoStreetActivity; drawing and touch handling read its
 * fullScreenView flag and current video, and send it log groups.
 */
public class VideoStreetView extends MyVideoView {

    /**
     * Month/day/year with a 12-hour clock and AM/PM, used for the bottom-right caption; being
     * static, one formatter serves every instance.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a");

    /**
     * Obtained on the first touch-down and cleared on each later one, so velocities come only from
     * the current gesture.
     */
    VelocityTracker velocityTracker;

    private VideoStreetActivity activity;

    /**
     * Fields of view in degrees: relative azimuths in (-hfov/2, hfov/2) and pitches in (-vfov/2,
     * vfov/2) map linearly across the view's width and height.
     */
    private float hfov = 43, vfov = 55;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private View popupMenuAnchor;
    private PopupMenu popupMenu;

    private Paint textForegroundPaint;
    private Paint textBackgroundPaint;
    private Paint whitePaint, redPaint, blackPaint;
    private Paint linePaint;
    private Paint dottedLinePaint;
    private Paint edgeLinePaint;
    private Paint neighborCircleLinePaint;
    private Paint neighborCircleFillPaint;

    /**
     * Bounds of the exit icon, set on each fullscreen draw and reused on lift as the tap target.
     */
    private Rect fullscreenExit;
    private Drawable fullscreenExitDrawable;

    /**
     * Time of the last Rotate log group; drags log at most once per 200 ms.
     */
    private long lastLogMillis;

    /**
     * Both start as NaN, which hides the compass, direction lines, neighbor ovals and horizon line
     * until the activity supplies values.
     */
    private double currentAzimuth = Double.NaN;
    private double currentPitch = Double.NaN;

    /**
     * Last touch position in view pixels, updated by every touch event; the menu's add action
     * places its thermometer here.
     */
    private int touchX = 200, touchY = 200;
    private Rect textBounds = new Rect();

    private Path path, triangle;
    /**
     * Cosine of 45 degrees, used to place the compass's diagonal ticks.
     */
    private final float COS45 = (float) Math.cos(Math.PI / 4);

    /**
     * True while a thermometer is held: set on a touch-down over one and cleared on every lift.
     */
    private boolean movingThermometer;
    /**
     * Translation seen at the first touch, kept for resetPosition; NaN until then.
     */
    private float originalY = Float.NaN;
    /**
     * Vertical scroll in fullscreen, kept between minus the overflowing height and 0.
     */
    private float currentY;
    /**
     * View top minus the finger's raw Y at touch-down, so scrolling keeps the grab point under the
     * finger.
     */
    private float relativeY;
    /**
     * Thermometer center minus touch point at pick-up, added back on each move so the icon does
     * not jump to the finger.
     */
    private float touchDx, touchDy;

    /**
     * Each neighbor oval drawn in the last frame mapped to its link; refilled on every draw, so
     * taps test against what was last shown.
     */
    private Map<RectF, String> neighborCircles = new HashMap<>();

    /**
     * Height in pixels allowed for the system navigation bar, subtracted when placing fullscreen
     * overlays and computing the scroll range.
     */
    private int navigationBarHeight = 70;

    /**
     * Azimuth at the moment a neighbor video was opened from this view.
     */
    double storedAzimuth = Double.NaN;

    /**
     * Every shorter constructor chains here, so init runs once per instance.
     */
    public VideoStreetView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public VideoStreetView(Context context) {
        this(context, null);
    }

    public VideoStreetView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoStreetView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }


    @Override
    void init() {
        super.init();

        // Throws ClassCastException unless the view lives in a VideoStreetActivity.
        activity = (VideoStreetActivity) getContext();

        textForegroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textForegroundPaint.setTextSize(36);
        textForegroundPaint.setColor(Color.LTGRAY);

        textBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textBackgroundPaint.setStyle(Paint.Style.FILL);
        textBackgroundPaint.setColor(Color.BLACK);
        textBackgroundPaint.setTextSize(50);

        edgeLinePaint = new Paint();
        edgeLinePaint.setAntiAlias(true);
        edgeLinePaint.setStrokeWidth(5);
        edgeLinePaint.setStyle(Paint.Style.STROKE);
        edgeLinePaint.setColor(Color.GRAY);
        edgeLinePaint.setShadowLayer(10, 2, 2, Color.BLACK);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(2);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.GRAY);

        blackPaint = new Paint();
        blackPaint.setAntiAlias(true);
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setColor(Color.BLACK);
        // Alpha 100 of 255 makes the compass disk translucent over the video.
        blackPaint.setAlpha(100);

        redPaint = new Paint();
        redPaint.setAntiAlias(true);
        redPaint.setStrokeWidth(2);
        redPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        redPaint.setColor(Color.RED);

        whitePaint = new Paint();
        whitePaint.setAntiAlias(true);
        whitePaint.setStrokeWidth(2);
        whitePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        whitePaint.setColor(Color.WHITE);

        dottedLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dottedLinePaint.setStyle(Paint.Style.STROKE);
        // Dashes of 10 px with 10 px gaps, shared by the direction lines and the horizon line.
        dottedLinePaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        dottedLinePaint.setColor(Color.WHITE);
        dottedLinePaint.setStrokeWidth(5);

        neighborCircleLinePaint = new Paint();
        neighborCircleLinePaint.setAntiAlias(true);
        neighborCircleLinePaint.setStrokeWidth(2);
        neighborCircleLinePaint.setStyle(Paint.Style.STROKE);
        neighborCircleLinePaint.setColor(Color.RED);
        neighborCircleLinePaint.setShadowLayer(10, 2, 2, Color.BLACK);

        neighborCircleFillPaint = new Paint();
        neighborCircleFillPaint.setAntiAlias(true);
        neighborCircleFillPaint.setStyle(Paint.Style.FILL);
        neighborCircleFillPaint.setColor(Color.WHITE);
        neighborCircleFillPaint.setAlpha(100);

        fullscreenExitDrawable = getResources().getDrawable(R.drawable.ic_fullscreen_exit, null);
        fullscreenExit = new Rect();

        contourMap.setStep(2);

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // Long press does nothing in fullscreen, so the menu opens only in the normal
                // layout.
                if (!activity.fullScreenView)
                    showPopupMenu();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return super.onDoubleTap(e);
            }
        });

        scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {

            }
        });
    }

    /**
     * Undoes fullscreen scrolling: restores the translation seen at the first touch, if any touch
     * happened, and zeroes currentY so overlays are placed unscrolled again.
     */
    void resetPosition() {
        if (!Float.isNaN(originalY))
            setTranslationY(originalY);
        currentY = 0;
    }

    /**
     * The menu is built on its first show with the anchor set at that moment, so the anchor must
     * be set before the first long press; later calls do not move an existing menu.
     */
    void setPopupMenuAnchor(View popupMenuAnchor) {
        this.popupMenuAnchor = popupMenuAnchor;
    }

    /**
     * Builds the menu once and reuses it; each choice performs its action first and then logs one
     * group.
     */
    private void showPopupMenu() {

        if (popupMenu == null) {
            popupMenu = new PopupMenu(getContext(), popupMenuAnchor);
            popupMenu.getMenuInflater().inflate(R.menu.video_street_view_menu, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_item_street_video_add_thermometer:
                            addThermometer();
                            activity.startLogGroup();                                          // @log
                            activity.logProperty("Name", "Street View");                       // @log
                            activity.logSeparator();                                           // @log
                            activity.logProperty("Action", "Add Thermometer");                 // @log
                            activity.logSeparator();                                           // @log
                            // The logged position is the last touch point, the same one
                            // addThermometer used.
                            activity.logProperty("x", touchX);                                 // @log
                            activity.logSeparator();                                           // @log
                            activity.logProperty("y", touchY);                                 // @log
                            activity.finishLogGroup();                                         // @log
                            break;
                        case R.id.menu_item_street_video_clear_thermometers:
                            clearThermometers();
                            activity.startLogGroup();                                          // @log
                            activity.logProperty("Name", "Street View");                       // @log
                            activity.logSeparator();                                           // @log
                            activity.logProperty("Action", "Clear Thermometers");              // @log
                            activity.finishLogGroup();                                         // @log
                            break;
                    }
                    // Every item click is reported as handled, including ids that match no case.
                    return true;
                }
            });
        }

        popupMenu.show();
    }

    @Override
    void updateAllThermorulers(boolean findMinMax) {
    }

    @Override
    void updateAllThermometers(boolean findMinMax) {
        // With no thermometers there is nothing to sample, and the scale factors are never
        // computed.
        if (thermometers.isEmpty()) return;

        float scaleX = (float) frameWidth / getWidth();
        float scaleY = (float) frameHeight / getHeight();
        float timeScale = (float) getDuration() / frameCount;

        if (findMinMax) {
            float minTemperature = Float.MAX_VALUE;
            float maxTemperature = -Float.MAX_VALUE;

            for (Thermometer thermometer: thermometers) {
                thermometer.clearData();
                for (int i = 0; i < frameCount; i++) {
                    // Clamping keeps the index in the frame: x = 1100 in a 1080-wide view maps to
                    // 326, which becomes 319 for a 320-wide frame.
                    int x = Math.min(Math.max(Math.round(thermometer.getX() * scaleX), 0), frameWidth - 1);
                    int y = Math.min(Math.max(Math.round(thermometer.getY() * scaleY), 0), frameHeight - 1);
                    // The frame data is row-major: pixel (x, y) is at y·frameWidth + x. A thermometer
                    // dragged past the view's edge reads the frame's edge.
                    float value = ThermalCameraActivity.toCelsius(thermalData[i][y * frameWidth + x]);
                    if (minTemperature > value) minTemperature = value;
                    if (maxTemperature < value) maxTemperature = value;
                    thermometer.append(Math.round(timeScale * i), value);
                }
            }
        } else {
            // Same sampling as above, without tracking the temperature range.
            for (Thermometer thermometer: thermometers) {
                thermometer.clearData();
                    for (int i = 0; i < frameCount; i++) {
                        int x = Math.min(Math.max(Math.round(thermometer.getX() * scaleX), 0), frameWidth - 1);
                        int y = Math.min(Math.max(Math.round(thermometer.getY() * scaleY), 0), frameHeight - 1);
                        float value = ThermalCameraActivity.toCelsius(thermalData[i][y * frameWidth + x]);
                        thermometer.append(Math.round(timeScale * i), value);
                }
            }
        }
    }

    /**
     * This returns before layout, while the width or height is zero and the scale factors would
     * divide by it. The sampled pixel is kept inside the frame, so a thermometer dragged past the
     * view's edge reads the frame's edge.
     */
    private void updateThermometer(Thermometer thermometer) {
        if (getWidth()  <= 0 || getHeight() <= 0)
            return;
        thermometer.clearData();
        float scaleX = (float) frameWidth / getWidth();
        float scaleY = (float) frameHeight / getHeight();
        float timeScale = (float) getDuration() / frameCount;
        for (int i = 0; i < frameCount; i++) {
            int x = Math.min(Math.max(Math.round(thermometer.getX() * scaleX), 0), frameWidth - 1);
            int y = Math.min(Math.max(Math.round(thermometer.getY() * scaleY), 0), frameHeight - 1);
            int pos = y * frameWidth + x;
            // A frame whose data is shorter than the computed index adds no reading, so the
            // thermometer then has fewer entries than frames.
            if (pos<0 || pos >= thermalData[i].length) continue;
            thermometer.append(Math.round(timeScale * i), ThermalCameraActivity.toCelsius(thermalData[i][pos]));
        }
    }

    /**
     * Draws overlays in order, later ones on top: isotherms, caption, exit icon, compass with
     * direction lines and neighbor ovals, horizon, then thermometers and the trash can. It returns
     * before the thermometers when no thermal data is loaded.
     */
    @Override
    void drawExtra(Canvas canvas) {

        if (showIsotherms) {
            contourMap.draw(canvas);
        }

        // A timestamp of -1 means none is known, and then no caption is drawn.
        if (videoTimestamp != -1) {
            videoDate.setTime(videoTimestamp);

            String caption = dateFormat.format(videoDate);
            if (!Double.isNaN(currentAzimuth))
                caption = MyActivity.fractionDigit2Format.format(currentAzimuth) + "\u00B0 | " + caption;

            float width = textForegroundPaint.measureText(caption);
            // Right-aligned with 20 px margins from the right and bottom edges; the backing box
            // runs to the right edge.
            float x = getWidth() - 20 - width;
            float y = getHeight() - 20;

            if (labelBackground)
                canvas.drawRect(x - 10, y - 20, getWidth(), y + 20, textBackgroundPaint);

            canvas.drawText(caption, x, y + 10, textForegroundPaint);
        }

        if (activity.fullScreenView) {
            // The icon moves opposite to the scroll so it keeps its place on screen: unscrolled it
            // spans y 10 to 110; with currentY = -500 it spans 510 to 610 in the view, which the
            // view's shift brings back to the same screen spot.
            int y = (int) (180 - currentY - navigationBarHeight);
            fullscreenExit.set(ThermalCameraActivity.screenWidth - 120, y - 100, ThermalCameraActivity.screenWidth - 20, y);
            fullscreenExitDrawable.setBounds(fullscreenExit);
            fullscreenExitDrawable.draw(canvas);
        }

        if (!Double.isNaN(currentAzimuth)) {

            // In fullscreen the compass center also moves opposite to the scroll, staying 100 px
            // plus the bar height above the screen's bottom; otherwise it sits 100 px above the
            // view's bottom.
            int centerY = activity.fullScreenView? (int) (ThermalCameraActivity.screenHeight - currentY - 100 - navigationBarHeight) : getHeight() - 100;

            // A translucent disk of radius 80 at x = 100, ringed, with 10 px ticks every 45
            // degrees.
            canvas.drawCircle(100, centerY, 80, blackPaint);
            canvas.drawCircle(100, centerY, 80, edgeLinePaint);
            canvas.drawLine(100, centerY + 80, 100, centerY + 70, linePaint);
            canvas.drawLine(100, centerY - 80, 100, centerY - 70, linePaint);
            canvas.drawLine(100 + 80, centerY, 100 + 70, centerY, linePaint);
            canvas.drawLine(100 - 80, centerY, 100 - 70, centerY, linePaint);
            canvas.drawLine(100 - COS45 * 80, centerY - COS45 * 80, 100 - COS45 * 70, centerY - COS45 * 70, linePaint);
            canvas.drawLine(100 + COS45 * 80, centerY + COS45 * 80, 100 + COS45 * 70, centerY + COS45 * 70, linePaint);
            canvas.drawLine(100 - COS45 * 80, centerY + COS45 * 80, 100 - COS45 * 70, centerY + COS45 * 70, linePaint);
            canvas.drawLine(100 + COS45 * 80, centerY - COS45 * 80, 100 + COS45 * 70, centerY - COS45 * 70, linePaint);

            canvas.save();
            // Rotating the canvas by the azimuth turns both needle halves together; restore undoes
            // it before the direction lines are drawn.
            canvas.rotate((float) currentAzimuth, 100, centerY);

            if (path == null) path = new Path();
            else path.reset();
            // The red half points up before rotation, its apex 20 px inside the rim; the white
            // half mirrors it downward.
            path.moveTo(100, centerY - 80 + 20);
            path.lineTo(80, centerY);
            path.lineTo(120, centerY);
            path.close();
            canvas.drawPath(path, redPaint);

            path.reset();
            path.moveTo(100, centerY + 80 - 20);
            path.lineTo(80, centerY);
            path.lineTo(120, centerY);
            path.close();
            canvas.drawPath(path, whitePaint);
            canvas.restore();

            // Each cardinal direction's angle relative to the view direction; SOUTH is tried at
            // both 180 and -180 so it shows when the azimuth is near either end. Example: azimuth
            // 170 puts SOUTH at 10, azimuth -170 puts it at -10.
            drawAzimuthLine(canvas, -currentAzimuth, "NORTH");
            drawAzimuthLine(canvas, 90 - currentAzimuth, "EAST");
            drawAzimuthLine(canvas, -90 - currentAzimuth, "WEST");
            drawAzimuthLine(canvas, 180 - currentAzimuth, "SOUTH");
            drawAzimuthLine(canvas, -180 - currentAzimuth, "SOUTH");

            StreetViewVideo.Neighbor[] neighbors = activity.currentStreetViewVideo.neighbors;
            // Cleared before refilling, so ovals from an earlier frame stop taking taps.
            neighborCircles.clear();
            if (neighbors != null) {
                for (StreetViewVideo.Neighbor neighbor : neighbors) {
                    // The relative azimuth is wound to [-180, 180], so a neighbor at 170 seen from
                    // -170 lies at -20, not at 340.
                    neighborCircles.put(drawNeighborCircle(canvas, Math.IEEEremainder(neighbor.azimuth - currentAzimuth, 360)), neighbor.link);
                }
            }
        }

        // Draw zero degree pitch line.
        if (!Double.isNaN(currentPitch) && (Math.abs(currentPitch) * 2 < vfov)) {
            // Pitch 11 with vfov 55 gives 11 / 55 + 0.5 = 0.7, so the line sits at 70% of the
            // height; the guard above keeps it inside the view.
            float y0 = (int) (getHeight() * (currentPitch / vfov + 0.5));
            canvas.drawLine(0, y0, getWidth(), y0, dottedLinePaint);
        }

        // Without thermal data, thermometers and the trash can are not drawn.
        if (thermalData == null) return;

        if (!thermometers.isEmpty()) {
            for (Thermometer thermometer : thermometers) {
                // The icon is centered on the thermometer's position.
                thermometerDrawable.setBounds(
                        thermometer.getX() - thermometerHalfWidth,
                        thermometer.getY() - thermometerHalfHeight,
                        thermometer.getX() + thermometerHalfWidth,
                        thermometer.getY() + thermometerHalfHeight);
                thermometerDrawable.draw(canvas);

                // Labels are numbered from 1 by list position, so removing one renumbers those
                // after it.
                String caption = "T" + (thermometers.indexOf(thermometer) + 1);
                // The reading is added only when the current frame has a sample for this
                // thermometer.
                if (currentFrame >= 0 && currentFrame < thermometer.size())
                    caption += ": " + MainActivity.formatTemperatureTwoDecimal(thermometer.getValue(currentFrame));

                float x = thermometer.getX() - textForegroundPaint.measureText(caption) / 2;
                // The label baseline sits one full icon height below the icon's center.
                float y = thermometer.getY() + (thermometerHalfHeight * 2);

                if (labelBackground)
                    canvas.drawRect(x - 2, y - 40, x + textForegroundPaint.measureText(caption) + 2, y + 20, textBackgroundPaint);

                canvas.drawText(caption, x, y, textForegroundPaint);
            }

            if (movingThermometer) {
                // A 192 px square at the top-right, drawn only while dragging, is the drop target
                // for deletion.
                trashCan.set(getWidth() - 192, 20, getWidth(), 212);
                deleteDrawable.setBounds(trashCan);
                deleteDrawable.draw(canvas);
            }
        }
    }

    /**
     * Draws an oval 200 wide and 60 tall at 60% of the height, placed horizontally like
     * drawAzimuthLine, with a flat upward triangle inside, and returns the oval as its tap area.
     * Nothing checks visibility, so a neighbor beyond hfov/2 is drawn off-screen. Two neighbors at
     * the same relative azimuth give equal RectF keys, so the later link replaces the earlier in
     * neighborCircles.
     */
    private RectF drawNeighborCircle(Canvas canvas, double azimuth) {
        float radius = 100;
        float x = (float) (azimuth / hfov + 0.5) * getWidth();
        float y = 0.6f * getHeight();
        RectF rectF = new RectF(x - radius, y - 30, x + radius, y + 30);
        canvas.drawOval(rectF, neighborCircleFillPaint);
        canvas.drawOval(rectF, neighborCircleLinePaint);

        if (triangle == null) triangle = new Path();
        else triangle.reset();
        triangle.moveTo(x - 60, y);
        // The apex rises radius / 5 = 20 px above the oval's center line.
        triangle.lineTo(x, y - radius / 5);
        triangle.lineTo(x + 60, y);
        triangle.close();
        canvas.drawPath(triangle, whitePaint);
        canvas.drawPath(triangle, neighborCircleLinePaint);

        return rectF;
    }

    /**
     * Draws a full-height dotted line only when the relative azimuth lies strictly within half the
     * horizontal field of view, mapping -hfov/2..hfov/2 onto 0..width. Example: azimuth -10 with
     * hfov 43 in a 1080-wide view gives (-10 / 43 + 0.5) × 1080 ≈ 289. A null marker draws the
     * line without a label.
     */
    private void drawAzimuthLine(Canvas canvas, double azimuth, String marker) {
        if (Math.abs(azimuth) * 2 < hfov) {
            float x = (float) (azimuth / hfov + 0.5) * getWidth();
            canvas.drawLine(x, 0, x, getHeight(), dottedLinePaint);
            if (marker == null) return;

            // Draw caption at the top.
            textForegroundPaint.getTextBounds(marker, 0, marker.length(), textBounds);
            float markerWidth = textBounds.width();
            int markerHeight = textBounds.height();
            // The label box spans from y 2 to the text height plus 30, padded 20 px on each side
            // of the text.
            canvas.drawRoundRect(x - markerWidth / 2 - 20, 2, x + markerWidth / 2 + 20, markerHeight + 30,
                    10, 10, textBackgroundPaint);
            canvas.drawText(marker, x - markerWidth / 2, markerHeight + 15, textForegroundPaint);
        }
    }

    /**
     * Only stores the value; it appears on the next draw, since nothing here invalidates.
     */
    void setCurrentAzimuth(double azimuth) {
        currentAzimuth = azimuth;
    }

    /**
     * Only stores the value; the horizon line moves on the next draw.
     */
    void setCurrentPitch(double pitch) {
        currentPitch = pitch;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Pointer of this event's action index; its X velocity drives rotation.
        int pointerId = event.getPointerId(event.getActionIndex());

        // Recorded before the switch so the menu's add action and the logs use this event's
        // position.
        touchX = (int) event.getX();
        touchY = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:

                if (selectedThermometer != null) {

                    // The finger is clamped to the view, then the grab offset is added, so the
                    // center may land slightly past an edge, where sampling clamps it.
                    if (touchX < 0) touchX = 0;
                    else if (touchX > getWidth()) touchX = getWidth();

                    if (touchY < 0) touchY = 0;
                    else if (touchY > getHeight()) touchY = getHeight();

                    selectedThermometer.setX((int) (touchX + touchDx));
                    selectedThermometer.setY((int) (touchY + touchDy));

                    // Resamples all frames at the new spot so the label and isotherm selection
                    // follow the drag.
                    updateThermometer(selectedThermometer);

                    movingThermometer = true;

                    // A NaN reading leaves the isotherm selection unchanged.
                    float temperature = selectedThermometer.getCurrentReading();
                    if (!Float.isNaN(temperature))
                        contourMap.selectIsotherm(temperature);

                    invalidate();

                } else {
                    velocityTracker.addMovement(event);
                    // The 1000 argument gives pixels per second: a 300 px swipe in 0.1 s reports
                    // about 3000.
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity(pointerId);
                    activity.moveVideoFrame(velocity);

                    if (activity.fullScreenView) {
                        // verticalSpan is how far the view may scroll up. For example, a layout
                        // height of 3000, a screen height of 2000 and a 70 px bar give 1070, so
                        // currentY is clamped to [-1070, 0]; a view that fits does not scroll.
                        int verticalSpan = Math.max(0, ((ViewGroup.MarginLayoutParams) getLayoutParams()).height - MyActivity.screenHeight + navigationBarHeight);
                        // Adding relativeY keeps the grab point under the finger while scrolling.
                        currentY = event.getRawY() + relativeY;
                        if (currentY < -verticalSpan)
                            currentY = -verticalSpan;
                        else if (currentY > 0)
                            currentY = 0;
                        setY(currentY);
                    }

                    long millis = System.currentTimeMillis();                                      // @log
                    // Throttles logging to one group per 200 ms of dragging.
                    if (millis - lastLogMillis > 200) {                                            // @log
                        activity.startLogGroup();                                                  // @log
                        activity.logProperty("Name", "Street View");                               // @log
                        activity.logSeparator();                                                   // @log
                        activity.logProperty("Action", "Rotate");                                  // @log
                        activity.logSeparator();                                                   // @log
                        activity.logProperty("Azimuth", currentAzimuth);                // @log
                        activity.logSeparator();                                                   // @log
                        activity.logProperty("X Velocity", velocity);                     // @log
                        if (activity.fullScreenView) {                                             // @log
                            activity.logSeparator();                                               // @log
                            activity.logProperty("Pitch", currentPitch);                // @log
                            activity.logSeparator();                                               // @log
                            activity.logProperty("Y Offset", currentY); // @log
                        }                                                                          // @log
                        activity.finishLogGroup();                                                 // @log
                        lastLogMillis = millis;                                                    // @log
                    }
                }

                break;

            case MotionEvent.ACTION_DOWN:

                // Only the first touch records the resting translation, so touches after scrolling
                // do not overwrite it.
                if (Float.isNaN(originalY))
                    originalY = getTranslationY();
                relativeY = getY() - event.getRawY();

                // Start moving an existing thermometer under the touch.
                if (!thermometers.isEmpty()) {
                    for (Thermometer thermometer: thermometers) {
                        int dx = thermometer.getX() - touchX;
                        int dy = thermometer.getY() - touchY;
                        // A hit is anything within two half-widths of the center: with a
                        // half-width of 30, a touch up to 59 px away picks it. When icons overlap,
                        // the first in list order wins.
                        if (dx * dx + dy * dy < 4 * thermometerHalfWidth * thermometerHalfWidth) {
                            selectedThermometer = thermometer;
                            movingThermometer = true;
                            touchDx = dx;
                            touchDy = dy;
                            break;
                        }
                    }
                }

                // Obtained once and reused; clear discards the previous gesture's samples.
                if (velocityTracker == null)
                    velocityTracker = VelocityTracker.obtain();
                else
                    velocityTracker.clear();
                velocityTracker.addMovement(event);

                break;

            case MotionEvent.ACTION_UP:

                if (selectedThermometer != null) {

                    // Set on every pick-up, so a tap without movement also goes through the
                    // trash-can check.
                    if (movingThermometer) {
                        int dx = trashCan.centerX() - touchX;
                        int dy = trashCan.centerY() - touchY;

                        // A drop within one icon width of the trash can's center deletes the
                        // thermometer; its index is logged before removal, while it can still be
                        // found.
                        if (dx * dx + dy * dy < 4 * thermometerHalfWidth * thermometerHalfWidth) {
                            activity.startLogGroup();                                              // @log
                            activity.logProperty("Name", "Street View");                           // @log
                            activity.logSeparator();                                               // @log
                            activity.logProperty("Action", "Remove Thermometer");                  // @log
                            activity.logSeparator();                                               // @log
                            activity.logProperty("Index", thermometers.indexOf(selectedThermometer));  // @log
                            activity.finishLogGroup();                                             // @log
                            removeThermometer(selectedThermometer);
                        } else {
                            activity.startLogGroup();                                              // @log
                            activity.logProperty("Name", "Street View");                           // @log
                            activity.logSeparator();                                               // @log
                            activity.logProperty("Action", "Move Thermometer");                    // @log
                            activity.logSeparator();                                               // @log
                            activity.logProperty("Index", thermometers.indexOf(selectedThermometer));  // @log
                            activity.logSeparator();                                               // @log
                            activity.logProperty("x", touchX);                                     // @log
                            activity.logSeparator();                                               // @log
                            activity.logProperty("y", touchY);                                     // @log
                            activity.finishLogGroup();                                             // @log
                        }
                    }

                    // Unselect thermometer.
                    selectedThermometer = null;
                    invalidate();

                } else {

                    // A tap inside a neighbor oval keeps the current azimuth, switches the
                    // activity's marker type and hands it the street videos directory joined with
                    // the link, both to make it current and to download it.
                    if (!neighborCircles.isEmpty()) {
                        for (RectF rectF : neighborCircles.keySet()) {
                            if (rectF.contains(touchX, touchY)) {

                                storedAzimuth = currentAzimuth;
                                activity.markerType = VideoStreetActivity.VIEW_MARKER;
                                String link = VideoStreetActivity.STREET_VIDEOS_DIR + neighborCircles.get(rectF);
                                activity.setCurrentStreetViewVideo(link);
                                activity.downloadVideo(link);

                                activity.startLogGroup();                                          // @log
                                activity.logProperty("Name", "Street View");                       // @log
                                activity.logSeparator();                                           // @log
                                activity.logProperty("Action", "Touch Anchor");                    // @log
                                activity.logSeparator();                                           // @log
                                activity.logProperty("Link", link);                                // @log
                                activity.finishLogGroup();                                         // @log
                                // One tap opens one video, also where two ovals overlap.
                                break;
                            }
                        }
                    }

                    if (activity.fullScreenView) {
                        int dx = fullscreenExit.centerX() - touchX;
                        int dy = fullscreenExit.centerY() - touchY;
                        // Accepts taps within a radius set by the icon's size: a 100 × 100 icon
                        // gives 100 × 4 × 100 = 40000, a radius of 200 px around its center.
                        // resetPosition restores the unscrolled layout before the activity
                        // switches view.
                        if (dx * dx + dy * dy < fullscreenExit.width() * 4 * fullscreenExit.height()) {
                            resetPosition();
                            activity.toggleVideoView();
                            activity.startLogGroup();                                              // @log
                            activity.logProperty("Name", "Street View");                           // @log
                            activity.logSeparator();                                               // @log
                            activity.logProperty("Action", "Exit Fullscreen");                     // @log
                            activity.finishLogGroup();                                             // @log
                        }
                    }
                }

                // Cleared on every lift, whichever branch ran.
                movingThermometer = false;

                // On each lift the contour map returns to its default bounds and is rescaled only
                // when isotherms are shown.
                contourMap.restoreDefaultBounds();
                if (showIsotherms)
                    contourMap.rescale();

                break;
        }

        // While a thermometer is held the detectors get no events, so holding one does not open
        // the menu.
        if (movingThermometer)
            return true;

        // The scale detector sees an event only when the gesture detector did not handle it;
        // either way the method returns true.
        if (gestureDetector.onTouchEvent(event))
            return true;

        if (scaleGestureDetector.onTouchEvent(event))
            return true;

        invalidate();

        return true;
    }

    /**
     * Adds a thermometer at the given view position, samples all frames at once and redraws.
     */
    private void addThermometer(int x, int y) {
        Thermometer thermometer = new Thermometer(x, y);
        thermometers.add(thermometer);
        updateThermometer(thermometer);
        invalidate();
    }

    private void addThermometer() {
        addThermometer(touchX, touchY);
    }

    /**
     * Null is ignored; the data is cleared before the list drops the thermometer.
     */
    public void removeThermometer(Thermometer thermometer) {
        if (thermometer != null) {
            thermometer.clearData();
            thermometers.remove(thermometer);
            invalidate();
        }
    }

    @Override
    void removeAllThermometers() {
        for (Thermometer thermometer: thermometers)
            thermometer.clearData();
        thermometers.clear();
        invalidate();
    }

    @Override
    void removeAllThermorulers() {
        for (Thermoruler thermoruler: thermorulers)
            thermoruler.clearData();
        thermorulers.clear();
        invalidate();
    }

}
