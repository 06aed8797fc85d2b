/*
 * Overlays thermal analysis on video playback: thermometer markers and ruler markers that sample
 * per-frame temperatures from thermalData, an optional line chart of those samples, isotherm
 * contours, a heat-map colour bar, and clock, position and location text. Touch input goes through
 * onTouchEvent. A down grabs a marker near the finger, moves drag it and resample its series
 * through updateThermometer or updateThermoruler, and an up either drops it on the trash can or
 * logs the move. Other touches pan the chart axes or go to the gesture and scale detectors, and a
 * long press opens the popup menu. setThermalData and setCurrentFrame keep the chart's time step,
 * selected point and colour-bar range in step with the loaded frames, and user actions are logged
 * through the activity's startLogGroup, logProperty, logSeparator and finishLogGroup sequence.
 */
package org.dalronix.explorer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.PopupMenu;

import java.text.SimpleDateFormat;

import org.dalronix.explorer.math.Vector2f;
import org.json.JSONException;
import org.json.JSONObject;

public class ThermalVideoView extends MyVideoView {
    /**
     * Static, so every instance shares this one formatter; the pattern gives a 12-hour clock with
     * an AM/PM marker.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
    /**
     * The value -1 means no override: drawExtra then uses videoTimestamp as the base time, and
     * stateToJson leaves the LastModifiedTime key out.
     */
    long lastModifiedTime = -1;
    /**
     * Created in init with this view; thermometers and thermorulers are registered with it by the
     * add methods, and its type NONE hides the graph and switches the popup menu to the plain
     * video menu.
     */
    LineChart lineChart;
    /**
     * The coordinate label is drawn only when both latitude and longitude are not NaN; as float
     * fields they start at 0, so the label shows unless NaN is assigned.
     */
    float latitude;
    float longitude;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Position of the last ACTION_DOWN; axis pans measure the finger's travel from this point.
     */
    private int touchDownY;
    private int touchDownX;
    /**
     * Offset from the finger to the grabbed marker's centre, kept so that the marker does not jump
     * under the finger when a drag starts.
     */
    private float touchDy;
    private float touchDx;
    /**
     * Chart time window and Y range captured at ACTION_DOWN; each pan is computed from these
     * snapshots, so successive MOVE events do not compound the shift.
     */
    private float maxX;
    private float minY;
    private float maxY;
    private Paint holePaint;
    private Paint holeEdgePaint;
    private Paint textForegroundPaint;
    private Paint textBackgroundPaint;
    private Paint rulerPaint;
    private Paint rulerEdgePaint;
    /**
     * Drag mode flags set on ACTION_DOWN and all cleared on ACTION_UP. Only movingThermometer and
     * movingThermoruler show the trash can and cause events to be consumed before the gesture
     * detector sees them.
     */
    private boolean movingThermometer;
    private boolean movingThermoruler;
    private boolean movingThermorulerEnd1;
    private boolean movingThermorulerEnd2;
    /**
     * Passed to PopupMenu when the menu is first created, so it has to be set before the first
     * long press.
     */
    private View popupMenuAnchor;
    private PopupMenu popupMenu;
    private Path rulerPath;
    private MyVideosActivity activity;
    private Paint gradientBorderLinePaint;
    /**
     * Last touch position, updated on every event; the add actions in the popup menu place the new
     * marker here.
     */
    private int touchX = 200;
    private int touchY = 200;
    /**
     * Gradient bar geometry in pixels: X0 is the distance from the right canvas edge, Y0 is the
     * bottom of the bar and Y1 its top. These are fixed values and do not follow the view size.
     */
    private int gradientBarX0 = 25;
    private int gradientBarY0 = 1050;
    private int gradientBarX1 = 25;
    private int gradientBarY1 = 200;
    /**
     * Null when the palette has no colour table, and drawGradientBar then skips the bar.
     */
    private Paint gradientPaint;

    public ThermalVideoView(Context context) {
        this(context, null);
    }

    public ThermalVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThermalVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * The three shorter constructors chain into this one, so init runs on every construction path.
     */
    public ThermalVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Casting the context requires the view to live inside a MyVideosActivity; any other host
     * makes this cast throw ClassCastException.
     */
    @Override
    void init() {
        super.init();
        activity = (MyVideosActivity) getContext();

        rulerPath = new Path();
        rulerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rulerPaint.setStyle(Paint.Style.FILL);
        // ARGB value with alpha 0x55, so the ruler body is a translucent white over the video.
        rulerPaint.setColor(0x55ffffff);
        // Soft black shadow of radius 10 offset by 5 pixels right and down, which sets the ruler
        // apart from bright frames.
        rulerPaint.setShadowLayer(10, 5, 5, Color.BLACK);

        rulerEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rulerEdgePaint.setStyle(Paint.Style.STROKE);
        rulerEdgePaint.setStrokeWidth(4);
        rulerEdgePaint.setColor(Color.WHITE);

        holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        holePaint.setStyle(Paint.Style.FILL);
        holePaint.setColor(Color.DKGRAY);
        holeEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        holeEdgePaint.setStyle(Paint.Style.STROKE);
        holeEdgePaint.setColor(Color.WHITE);
        holeEdgePaint.setStrokeWidth(2);

        textForegroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Size 36 is the normal label size; drawGradientBar switches to 24 for its labels and then
        // back to 36.
        textForegroundPaint.setTextSize(36);
        textForegroundPaint.setColor(Color.LTGRAY);

        textBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textBackgroundPaint.setStyle(Paint.Style.FILL);
        textBackgroundPaint.setColor(Color.BLACK);
        textBackgroundPaint.setTextSize(50);

        gradientBorderLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientBorderLinePaint.setStyle(Paint.Style.STROKE);
        gradientBorderLinePaint.setStrokeWidth(2);
        gradientBorderLinePaint.setColor(Color.WHITE);

        // The chart keeps a reference to this view.
        lineChart = new LineChart(this);
        contourMap.setStep(1);

        // A long press opens the popup menu. Double taps fall through to the default
        // SimpleOnGestureListener result, which reports them as not handled.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                showPopupMenu();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return super.onDoubleTap(e);
            }
        });

        // Pinch zooms the chart's Y range around its centre. Example: range 20 to 40 gives
        // half-width 10 and centre 30; a scale factor of 1.2 gives 10 - 0.2 * 10 = 8 and a new
        // range of 22 to 38, and a factor below 1 widens the range instead.
        scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float tmin = lineChart.getMinimumY();
                float tmax = lineChart.getMaximumY();
                float tdelta = 0.5f * (tmax - tmin);
                tdelta -= (detector.getScaleFactor() - 1) * tdelta;
                // The half-width floor of 0.5 keeps the span at least one degree wide, unless the
                // camera limits below clip one side.
                if (tdelta < 0.5f)
                    tdelta = 0.5f;
                float tcenter = 0.5f * (tmin + tmax);

                // Clamping to the camera's temperature limits can clip one side only, which leaves
                // the range off-centre.
                tmin = Math.max(tcenter - tdelta, ThermalCameraActivity.getMinimumTemperature());
                tmax = Math.min(tcenter + tdelta, ThermalCameraActivity.getMaximumTemperature());

                lineChart.setMinimumY(tmin);
                lineChart.setMaximumY(tmax);
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            // Logs the final Y range once per gesture rather than once for every onScale step.
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                activity.startLogGroup();
                activity.logProperty("Name", "Video");
                activity.logSeparator();
                activity.logProperty("Action", "Scale Graph");
                activity.logSeparator();
                activity.logProperty("Axis", "Y");
                activity.logSeparator();
                activity.logProperty("Minimum", lineChart.getMinimumY());
                activity.logSeparator();
                activity.logProperty("Maximum", lineChart.getMaximumY());
                activity.finishLogGroup();
            }
        });
    }

    /**
     * Set anchor view for pop-up menu.
     *
     * @param anchor the anchor view
     */
    void setPopupMenuAnchor(View anchor) {
        popupMenuAnchor = anchor;
    }

    /**
     * Builds the menu lazily on first use and fills it again on every call, so its items follow
     * the current chart type and marker count. With a chart shown it offers the graph menu, plus
     * CSV export only while at least one marker exists; otherwise it offers the plain video menu.
     */
    private void showPopupMenu() {
        if (popupMenu == null) {
            popupMenu = new PopupMenu(getContext(), popupMenuAnchor);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The add actions place the marker at touchX and touchY, the position of the
                    // touch that led to the long press, and log that position after the marker is
                    // added.
                    int id = item.getItemId();
                    switch (id) {
                        case R.id.menu_item_video_add_thermometer:
                            addThermometer();
                            activity.startLogGroup();
                            activity.logProperty("Name", "Video");
                            activity.logSeparator();
                            activity.logProperty("Action", "Add Thermometer");
                            activity.logSeparator();
                            activity.logProperty("x", touchX);
                            activity.logSeparator();
                            activity.logProperty("y", touchY);
                            activity.finishLogGroup();
                            break;
                        case R.id.menu_item_video_add_thermoruler:
                            addThermoruler();
                            activity.startLogGroup();
                            activity.logProperty("Name", "Video");
                            activity.logSeparator();
                            activity.logProperty("Action", "Add Thermoruler");
                            activity.logSeparator();
                            activity.logProperty("x", touchX);
                            activity.logSeparator();
                            activity.logProperty("y", touchY);
                            activity.finishLogGroup();
                            break;
                        case R.id.menu_item_video_clear_thermometers:
                            clearThermometers();
                            activity.startLogGroup();
                            activity.logProperty("Name", "Video");
                            activity.logSeparator();
                            activity.logProperty("Action", "Clear Thermometers");
                            activity.finishLogGroup();
                            break;
                        case R.id.menu_item_video_clear_thermorulers:
                            clearThermorulers();
                            activity.startLogGroup();
                            activity.logProperty("Name", "Video");
                            activity.logSeparator();
                            activity.logProperty("Action", "Clear Thermorulers");
                            activity.finishLogGroup();
                            break;
                        case R.id.menu_item_video_graph_settings:
                            VideoGraphSettings.openDialog(activity);
                            break;
                        case R.id.menu_item_graph_export_csv:
                            activity.exportCsv(true);
                            break;
                        case R.id.menu_item_video_export_image:
                            activity.exportVideoImage(true);
                            break;
                        case R.id.menu_item_video_graph_export_image:
                            activity.exportGraphImage(true);
                            break;
                    }
                    // Returns true for every item, including ids the switch does not match, so the
                    // click counts as handled.
                    return true;
                }
            });
        } else {
            // Both menus inflate into the same Menu object, so without this clear each opening
            // would append a second copy of the items.
            popupMenu.getMenu().clear();
        }
        if (lineChart.getType() != LineChart.NONE) {
            popupMenu.getMenuInflater().inflate(R.menu.video_graph_menu, popupMenu.getMenu());
            if (!thermometers.isEmpty() || !thermorulers.isEmpty())
                popupMenu.getMenuInflater().inflate(R.menu.menu_item_graph_export_csv, popupMenu.getMenu());
        } else
            popupMenu.getMenuInflater().inflate(R.menu.video_view_menu, popupMenu.getMenu());
        popupMenu.show();
        activity.startLogGroup();
        activity.logProperty("Name", "Video");
        activity.logSeparator();
        activity.logProperty("Action", "Open Popup Menu");
        activity.finishLogGroup();
    }

    /**
     * Converts the duration from milliseconds to seconds. Example: 60000 ms over 600 frames gives
     * a 60 s time window and a frame time step of 0.1 s. The selected point is reset to -1 because
     * the previous index may not exist in the new data.
     */
    @Override
    void setThermalData(int frameCount, int width, int height, int[] data, boolean isTemperatureCelsius) {
        super.setThermalData(frameCount, width, height, data, isTemperatureCelsius);
        float timeDuration = 1e-3f * getDuration();
        if (lineChart.getType() == LineChart.TEMPERATURE_VS_TIME)
            lineChart.setTimeWindow((int) timeDuration);
        lineChart.setSelectedPointIndex(-1);
        lineChart.setFrameTimestep(timeDuration / frameCount);
    }

    /**
     * Maps each marker from view pixels to frame pixels and reads that pixel in every frame.
     * Example: a 160x120 frame in a 1280x960 view gives fx = fy = 0.125, so a marker at (640,480)
     * reads pixel (80,60), row-major index 160 * 60 + 80 = 9680. Sample times are frame * deltaT,
     * rounded, in the duration's units per frame.
     */
    @Override
    void updateAllThermometers(boolean resetGraph) {
        if (!thermometers.isEmpty()) {
            float fx = frameWidth / (float) getWidth();
            float fy = frameHeight / (float) getHeight();
            float deltaT = getDuration() / (float) frameCount;
            // With resetGraph the lowest and highest readings over all thermometers and frames set
            // the chart's Y range; without it only the series are refilled and the current range
            // is kept.
            if (resetGraph) {
                float tMin = Float.MAX_VALUE;
                float tMax = -Float.MAX_VALUE;
                for (Thermometer thermometer : thermometers) {
                    thermometer.clearData();
                    for (int frame = 0; frame < frameCount; frame++) {
                        int x = Math.round(thermometer.getX() * fx);
                        int y = Math.round(thermometer.getY() * fy);
                        int index = frameWidth * y + x;
                        // As in updateThermometer, frames whose index falls outside the data are
                        // skipped: a marker at the bottom or right edge rounds to one past the frame.
                        if (index < 0 || index >= thermalData[frame].length)
                            continue;
                        int tt = thermalData[frame][index];
                        float t = ThermalCameraActivity.toCelsius(tt);
                        if (tMin > t)
                            tMin = t;
                        if (tMax < t)
                            tMax = t;
                        thermometer.append(Math.round(frame * deltaT), t);
                    }
                }
                // Pads the range by 10% on each side. Example: readings 20 to 30 give 19 to 31.
                // The 0.1 floor keeps a flat reading of 25 from giving an empty range, yielding
                // 24.99 to 25.01.
                float dt = Math.max(0.1f, tMax - tMin);
                lineChart.setMinimumY(tMin - 0.1f * dt);
                lineChart.setMaximumY(tMax + 0.1f * dt);
            } else {
                for (Thermometer thermometer : thermometers) {
                    thermometer.clearData();
                    for (int frame = 0; frame < frameCount; frame++) {
                        int x = Math.round(thermometer.getX() * fx);
                        int y = Math.round(thermometer.getY() * fy);
                        int index = frameWidth * y + x;
                        if (index < 0 || index >= thermalData[frame].length)
                            continue;
                        int tt = thermalData[frame][index];
                        thermometer.append(Math.round(frame * deltaT), ThermalCameraActivity.toCelsius(tt));
                    }
                }
            }
        }
    }

    /**
     * Resamples a single thermometer while it is dragged or just added, leaving the chart range as
     * it is. It returns before layout, when a zero view size would make the scale factors
     * infinite.
     */
    private void updateThermometer(Thermometer thermometer) {
        if (getWidth() <= 0 || getHeight() <= 0)
            return;
        thermometer.clearData();
        float fx = frameWidth / (float) getWidth();
        float fy = frameHeight / (float) getHeight();
        float deltaT = getDuration() / (float) frameCount;
        for (int frame = 0; frame < frameCount; frame++) {
            int x = Math.round(thermometer.getX() * fx);
            int y = Math.round(thermometer.getY() * fy);
            int index = frameWidth * y + x;
            if (index < 0 || index >= thermalData[frame].length)
                continue;
            thermometer.append(Math.round(frame * deltaT), ThermalCameraActivity.toCelsius(thermalData[frame][index]));
        }
    }

    /**
     * Like updateAllThermometers, but fills one series per measure point of each ruler; resetGraph
     * likewise refits the Y range with 10% padding over every reading seen.
     */
    @Override
    void updateAllThermorulers(boolean resetGraph) {
        if (!thermorulers.isEmpty()) {
            float fx = frameWidth / (float) getWidth();
            float fy = frameHeight / (float) getHeight();
            float deltaT = getDuration() / (float) frameCount;
            if (resetGraph) {
                float tMin = Float.MAX_VALUE;
                float tMax = -Float.MAX_VALUE;
                for (Thermoruler thermoruler : thermorulers) {
                    thermoruler.clearData();
                    for (int frame = 0; frame < frameCount; frame++) {
                        // Each measure point i has its own position along the ruler and its own
                        // series in the ruler, appended frame by frame.
                        for (int i = 0; i < thermoruler.measurePoints(); i++) {
                            int x = Math.round(thermoruler.getX(i) * fx);
                            int y = Math.round(thermoruler.getY(i) * fy);
                            int index = x + y * frameWidth;
                            // An index past either end is pulled back to the last or first pixel
                            // of the frame, so every measure point gets one sample per frame.
                            if (index >= thermalData[frame].length)
                                index = thermalData[frame].length - 1;
                            else if (index < 0)
                                index = 0;
                            int tt = thermalData[frame][index];
                            float t = ThermalCameraActivity.toCelsius(tt);
                            if (tMin > t)
                                tMin = t;
                            if (tMax < t)
                                tMax = t;
                            thermoruler.append(i, Math.round(frame * deltaT), t);
                        }
                    }
                }
                float dt = Math.max(0.1f, tMax - tMin);
                lineChart.setMinimumY(tMin - 0.1f * dt);
                lineChart.setMaximumY(tMax + 0.1f * dt);
            } else {
                for (Thermoruler thermoruler : thermorulers) {
                    thermoruler.clearData();
                    for (int frame = 0; frame < frameCount; frame++) {
                        for (int i = 0; i < thermoruler.measurePoints(); i++) {
                            int x = Math.round(thermoruler.getX(i) * fx);
                            int y = Math.round(thermoruler.getY(i) * fy);
                            int index = x + y * frameWidth;
                            if (index >= thermalData[frame].length)
                                index = thermalData[frame].length - 1;
                            else if (index < 0)
                                index = 0;
                            int tt = thermalData[frame][index];
                            float t = ThermalCameraActivity.toCelsius(tt);
                            thermoruler.append(i, Math.round(frame * deltaT), t);
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike updateAllThermorulers, this skips measure points that lie outside the view or map
     * outside the frame data instead of clamping them. Such a point's series gets no samples for
     * those frames, so it can be shorter than the others.
     */
    private void updateThermoruler(Thermoruler thermoruler) {
        if (getWidth() <= 0 || getHeight() <= 0)
            return;
        thermoruler.clearData();
        float fx = frameWidth / (float) getWidth();
        float fy = frameHeight / (float) getHeight();
        float deltaT = getDuration() / (float) frameCount;
        for (int frame = 0; frame < frameCount; frame++) {
            for (int i = 0; i < thermoruler.measurePoints(); i++) {
                float xx = thermoruler.getX(i);
                float yy = thermoruler.getY(i);
                if (xx < 0 || xx >= getWidth() || yy < 0 || yy >= getHeight())
                    continue;
                int x = Math.round(xx * fx);
                int y = Math.round(yy * fy);
                int index = frameWidth * y + x;
                if (index < 0 || index >= thermalData[frame].length)
                    continue;
                thermoruler.append(i, Math.round(frame * deltaT), ThermalCameraActivity.toCelsius(thermalData[frame][index]));
            }
        }
    }

    /**
     * Draws in layer order: isotherms, chart, thermometers, rulers, trash can, text and colour
     * bar, so each later item paints over the earlier ones. Without thermal data none of the
     * overlay is drawn, not even the clock.
     */
    @Override
    void drawExtra(Canvas canvas) {
        if (thermalData == null)
            return;
        if (showIsotherms)
            contourMap.draw(canvas);
        if (lineChart.getType() != LineChart.NONE)
            lineChart.draw(canvas);
        if (!thermometers.isEmpty()) {
            drawThermometers(canvas);
        }
        if (!thermorulers.isEmpty()) {
            drawThermorulers(canvas);
        }
        if (movingThermometer || movingThermoruler) {
            // A 192x192 box at the top right, drawn only during a drag. ACTION_UP tests drops
            // against this rectangle, so its position comes from the most recent frame drawn.
            trashCan.set(getWidth() - 192, 20, getWidth(), 212);
            deleteDrawable.setBounds(trashCan);
            deleteDrawable.draw(canvas);
        }
        int pos = getCurrentPosition();
        // Wall-clock time is the playback position in milliseconds added to the base time, with
        // lastModifiedTime taking precedence over videoTimestamp when it is set.
        videoDate.setTime(pos + (lastModifiedTime == -1 ? videoTimestamp : lastModifiedTime));
        drawText(canvas, dateFormat.format(videoDate), getWidth() - 20, 30, true);
        if (!Float.isNaN(latitude) && !Float.isNaN(longitude)) {
            String deg = "\u00B0";
            drawText(canvas, "(" + MyActivity.fractionDigit5Format.format(latitude) + deg + ", " + MyActivity.fractionDigit5Format.format(longitude) + deg + ")", getWidth() - 20, 80, true);
        }
        int hh, mm, ss;
        // Rounds the position to whole seconds and adds an hours field only from one hour up.
        // Example: 3725 s prints 1:02:05 and 125 s prints 02:05.
        int tval = Math.round(1e-3f * pos);
        String tstr;
        if (tval >= 3600) {
            hh = tval / 3600;
            mm = tval % 3600 / 60;
            ss = tval % 60;
            tstr = String.format("%d:%02d:%02d", hh, mm, ss);
        } else {
            mm = tval / 60;
            ss = tval % 60;
            tstr = String.format("%02d:%02d", mm, ss);
        }
        drawText(canvas, tstr, 20, getHeight() - 30, false);

        // The total duration uses the same format and is drawn right-aligned in the bottom corner,
        // opposite the position.
        tval = Math.round(1e-3f * getDuration());
        if (tval >= 3600) {
            hh = tval / 3600;
            mm = tval % 3600 / 60;
            ss = tval % 60;
            tstr = String.format("%d:%02d:%02d", hh, mm, ss);
        } else {
            mm = tval / 60;
            ss = tval % 60;
            tstr = String.format("%02d:%02d", mm, ss);
        }
        drawText(canvas, tstr, getWidth() - 20, getHeight() - 30, true);

        drawGradientBar(canvas);
    }

    /**
     * Draws a 50-pixel-wide bar gradientBarX0 pixels from the right edge, with the frame minimum
     * labelled under its bottom (Y0 + 50) and the maximum above its top (Y1 - 30). tmin and tmax
     * come from setCurrentFrame.
     */
    private void drawGradientBar(Canvas canvas) {
        if (showHeatmapScale && gradientPaint != null) {
            float cx0 = canvas.getWidth() - gradientBarX0;
            float cx1 = canvas.getWidth() - gradientBarX0 - 50;
            canvas.drawRect(cx0, gradientBarY0, cx1, gradientBarY1, gradientPaint);
            canvas.drawRect(cx0, gradientBarY0, cx1, gradientBarY1, gradientBorderLinePaint);

            // The foreground paint is shared with every other label, so its size is lowered to 24
            // here and restored to 36 at the end.
            textForegroundPaint.setTextSize(24);
            String str = MainActivity.formatTemperatureOneDecimal(tmin);
            float labelWidth = textForegroundPaint.measureText(str);
            float labelX = ((cx0 + cx1) - labelWidth) / 2;
            float labelY = gradientBarY0 + 50;
            if (labelBackground)
                canvas.drawRect(labelX - 2, labelY - 40, labelX + labelWidth + 2, labelY + 20, textBackgroundPaint);
            canvas.drawText(str, labelX, labelY, textForegroundPaint);

            str = MainActivity.formatTemperatureOneDecimal(tmax);
            labelWidth = textForegroundPaint.measureText(str);
            labelX = ((cx0 + cx1) - labelWidth) / 2;
            labelY = gradientBarY1 - 30;
            if (labelBackground)
                canvas.drawRect(labelX - 2, labelY - 40, labelX + labelWidth + 2, labelY + 20, textBackgroundPaint);
            canvas.drawText(str, labelX, labelY, textForegroundPaint);
            textForegroundPaint.setTextSize(36);
        }
    }

    /**
     * Looks up the palette by its lower-case name. Because gradientBarX0 equals gradientBarX1 the
     * gradient runs purely vertically, from the first colour at the bottom to the last at the top,
     * so the bar's horizontal placement does not change its colours. Null positions spread the
     * colours evenly, and CLAMP repeats the end colours beyond the bar.
     */
    void setGradientPaint() {
        int[] colors = Palettes.map.get(palette.toLowerCase());
        if (colors != null) {
            gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            gradientPaint.setShader(new LinearGradient(gradientBarX0, gradientBarY0, gradientBarX1, gradientBarY1, colors, null, Shader.TileMode.CLAMP));
        } else
            gradientPaint = null;
    }

    /**
     * Labels each thermometer T1, T2 and so on by its 1-based list position, and adds a reading
     * only when its series has an entry at currentFrame, since skipped frames make a series
     * shorter.
     */
    private void drawThermometers(Canvas canvas) {
        for (Thermometer thermometer : thermometers) {
            thermometerDrawable.setBounds(thermometer.getX() - thermometerHalfWidth, thermometer.getY() - thermometerHalfHeight, thermometer.getX() + thermometerHalfWidth, thermometer.getY() + thermometerHalfHeight);
            thermometerDrawable.draw(canvas);

            String str = "T" + (thermometers.indexOf(thermometer) + 1);
            if (currentFrame >= 0 && currentFrame < thermometer.size())
                str += ": " + MainActivity.formatTemperatureTwoDecimal(thermometer.getValue(currentFrame));
            float labelWidth = textForegroundPaint.measureText(str);
            float labelX = thermometer.getX() - labelWidth / 2;
            // The label baseline sits one full drawable height below the marker's centre, so the
            // text clears the icon.
            float labelY = thermometer.getY() + thermometerHalfHeight * 2;
            if (labelBackground)
                canvas.drawRect(labelX - 2, labelY - 40, labelX + labelWidth + 2, labelY + 20, textBackgroundPaint);
            canvas.drawText(str, labelX, labelY, textForegroundPaint);
        }
    }

    /**
     * Draws each ruler as a band 25 pixels to either side of the segment along its normal. Ticks
     * sit on both long edges and holes on the centre line at each interior step. Example: length
     * 400 with 40 measure points gives a 10-pixel step and 39 stations, with long ticks (10 px) at
     * i = 5, 10, ..., 35 and short ticks (5 px) elsewhere.
     */
    private void drawThermorulers(Canvas canvas) {
        for (Thermoruler thermoruler : thermorulers) {
            rulerPath.reset();
            float segmentLength = (float) thermoruler.getLength();
            Vector2f normal = thermoruler.getNormal();
            float rulerWidth = 25;
            float dx1 = normal.x * rulerWidth, dy1 = normal.y * rulerWidth;
            rulerPath.moveTo(thermoruler.getX1() - dx1, thermoruler.getY1() - dy1);
            rulerPath.lineTo(thermoruler.getX2() - dx1, thermoruler.getY2() - dy1);
            rulerPath.lineTo(thermoruler.getX2() + dx1, thermoruler.getY2() + dy1);
            rulerPath.lineTo(thermoruler.getX1() + dx1, thermoruler.getY1() + dy1);
            rulerPath.close();

            canvas.drawPath(rulerPath, rulerPaint);
            canvas.drawPath(rulerPath, rulerEdgePaint);

            float stepSize = segmentLength / thermoruler.measurePoints();
            // fx and fy form the unit direction from end 1 to end 2; each station starts on the
            // minus-normal edge and moves along it.
            float fx = (thermoruler.getX2() - thermoruler.getX1()) / segmentLength;
            float fy = (thermoruler.getY2() - thermoruler.getY1()) / segmentLength;
            float rulerHeight = rulerWidth;
            for (int i = 1, indent = 5; i < thermoruler.measurePoints(); i++) {
                float x = thermoruler.getX1() - dx1 + i * stepSize * fx;
                float y = thermoruler.getY1() - dy1 + i * stepSize * fy;
                int indexMod = i % indent;
                if (indexMod == 0) {
                    float delta = 2 * indent;
                    canvas.drawLine(x, y, x + delta * normal.x, y + delta * normal.y, holeEdgePaint);
                } else {
                    float delta = indent;
                    canvas.drawLine(x, y, x + delta * normal.x, y + delta * normal.y, holeEdgePaint);
                }

                // Two moves of 25 along the normal take the point from the edge to the centre line
                // for the hole, then on to the opposite edge, where the tick points back inward.
                x += rulerHeight * normal.x;
                y += rulerHeight * normal.y;
                float holeRadius = 3;
                canvas.drawOval(x - holeRadius, y - holeRadius, x + holeRadius, y + holeRadius, holePaint);
                canvas.drawOval(x - holeRadius, y - holeRadius, x + holeRadius, y + holeRadius, holeEdgePaint);

                x += rulerHeight * normal.x;
                y += rulerHeight * normal.y;
                if (indexMod == 0) {
                    canvas.drawLine(x, y, x - 2 * indent * normal.x, y - 2 * indent * normal.y, holeEdgePaint);
                } else {
                    canvas.drawLine(x, y, x - indent * normal.x, y - indent * normal.y, holeEdgePaint);
                }
            }

            String str = "L" + (thermorulers.indexOf(thermoruler) + 1);
            float labelWidth = textForegroundPaint.measureText(str);
            float labelX = thermoruler.getXCenter() - labelWidth / 2;
            float labelY = thermoruler.getYCenter();
            float fontHeight = 25;
            if (labelBackground)
                canvas.drawRect(labelX - 2, labelY - fontHeight - 2, labelX + labelWidth + 2, labelY + fontHeight + 2, textBackgroundPaint);
            // ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down and centres the text vertically on the ruler's midpoint.
            labelY -= (textForegroundPaint.descent() + textForegroundPaint.ascent()) / 2;
            canvas.drawText(str, labelX, labelY, textForegroundPaint);
        }
    }

    /**
     * For right alignment x is the text's right end. The background box is 40 pixels tall, centred
     * on y and padded 10 pixels at each side, and the baseline sits 10 pixels below y so the text
     * falls inside the box.
     */
    private void drawText(Canvas canvas, String str, float x, float y, boolean rightAligned) {
        float strWidth = textForegroundPaint.measureText(str);
        float labelX = rightAligned ? x - strWidth : x;
        float labelY = y;
        if (labelBackground)
            canvas.drawRect(labelX - 10, labelY - 20, labelX + strWidth + 10, labelY + 20, textBackgroundPaint);
        canvas.drawText(str, labelX, labelY + 10, textForegroundPaint);
    }

    /**
     * The parameter shadows the field, so after super has run the code reads this.currentFrame,
     * the value kept by the superclass, for both the chart's selected point and the pixel scan.
     */
    @Override
    void setCurrentFrame(float currentFrame) {
        super.setCurrentFrame(currentFrame);
        if (frameCount > 0) {
            lineChart.setSelectedPointIndex(this.currentFrame);
        }

        // Scans the raw values of the current frame for its extremes, converts them to Celsius for
        // the colour bar labels and rebuilds the gradient paint. The scan runs only while the
        // scale is shown.
        if (showHeatmapScale && thermalData != null) {
            int tmax = -Integer.MAX_VALUE;
            int tmin = Integer.MAX_VALUE;
            for (int i = 0; i < thermalData[this.currentFrame].length; i++) {
                if (tmax < thermalData[this.currentFrame][i])
                    tmax = thermalData[this.currentFrame][i];
                if (tmin > thermalData[this.currentFrame][i])
                    tmin = thermalData[this.currentFrame][i];
            }
            this.tmin = MainActivity.toCelsius(tmin);
            this.tmax = MainActivity.toCelsius(tmax);
            setGradientPaint();
        }
    }

    /**
     * Always returns true, so the view consumes every touch stream. Coordinates are truncated to
     * int and stored on every event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = (int) event.getX();
        touchY = (int) event.getY();
        boolean touchUp = false;
        boolean touchDownOnGraphXAxis = false;
        boolean touchDownOnGraphYAxis = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = touchX;
                touchDownY = touchY;
                maxX = lineChart.getTimeWindow();
                minY = lineChart.getMinimumY();
                maxY = lineChart.getMaximumY();
                if (!thermometers.isEmpty()) {
                    for (Thermometer thermometer : thermometers) {
                        int x = thermometer.getX() - touchX;
                        int y = thermometer.getY() - touchY;
                        // The squared distance test accepts touches within 2 *
                        // thermometerHalfWidth of the centre; example: half-width 30 gives a
                        // 60-pixel grab radius. The first marker in list order that matches wins.
                        if (x * x + y * y < thermometerHalfWidth * 4 * thermometerHalfWidth) {
                            selectedThermometer = thermometer;
                            movingThermometer = true;
                            touchDx = x;
                            touchDy = y;
                            break;
                        }
                    }
                }
                // A grabbed thermometer takes precedence: the rulers stay unselected.
                if (!thermorulers.isEmpty() && selectedThermometer == null) {
                    for (Thermoruler thermoruler : thermorulers) {
                        // Each ruler is tested at its centre, then end 1, then end 2. A centre hit
                        // drags the whole ruler, and an end hit moves only that end.
                        float x, y;
                        x = thermoruler.getXCenter() - touchX;
                        y = thermoruler.getYCenter() - touchY;
                        if (x * x + y * y < thermometerHalfWidth * 4 * thermometerHalfWidth) {
                            selectedThermoruler = thermoruler;
                            movingThermoruler = true;
                            touchDx = x;
                            touchDy = y;
                            break;
                        }
                        x = thermoruler.getX1() - touchX;
                        y = thermoruler.getY1() - touchY;
                        if (x * x + y * y < thermometerHalfWidth * 4 * thermometerHalfWidth) {
                            selectedThermoruler = thermoruler;
                            movingThermorulerEnd1 = true;
                            touchDx = x;
                            touchDy = y;
                            break;
                        }
                        x = thermoruler.getX2() - touchX;
                        y = thermoruler.getY2() - touchY;
                        if (x * x + y * y < thermometerHalfWidth * 4 * thermometerHalfWidth) {
                            selectedThermoruler = thermoruler;
                            movingThermorulerEnd2 = true;
                            touchDx = x;
                            touchDy = y;
                            break;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (selectedThermometer != null) {
                    // The finger is clamped to the view before the grab offset is added, so the
                    // marker's centre can still sit up to that offset outside the view.
                    if (touchX < 0)
                        touchX = 0;
                    else if (touchX > getWidth())
                        touchX = getWidth();
                    if (touchY < 0)
                        touchY = 0;
                    else if (touchY > getHeight())
                        touchY = getHeight();
                    selectedThermometer.setX((int) (touchX + touchDx));
                    selectedThermometer.setY((int) (touchY + touchDy));
                    updateThermometer(selectedThermometer);
                    // Isotherm highlighting follows the dragged thermometer's current reading; a
                    // NaN reading leaves it unchanged.
                    float t = selectedThermometer.getCurrentReading();
                    if (!Float.isNaN(t))
                        contourMap.selectIsotherm(t);
                    invalidate();
                } else if (selectedThermoruler != null) {
                    float cx = touchX + touchDx;
                    float cy = touchY + touchDy;
                    // Computes the endpoints' extents relative to the centre and sorts them, then
                    // clamps the centre so both ends stay inside the view. Example: width 1000 and
                    // ends at the centre plus or minus 200 horizontally allow centre x from 200 to
                    // 800.
                    if (movingThermoruler) {
                        float left = 0, top = 0, right = getWidth(), bottom = getHeight();
                        float xc = selectedThermoruler.getXCenter();
                        float yc = selectedThermoruler.getYCenter();
                        float rulerXMin = selectedThermoruler.getX1() - xc;
                        float rulerYMin = selectedThermoruler.getY1() - yc;
                        float rulerXMax = selectedThermoruler.getX2() - xc;
                        float rulerYMax = selectedThermoruler.getY2() - yc;
                        if (rulerXMin > rulerXMax) {
                            float t = rulerXMin;
                            rulerXMin = rulerXMax;
                            rulerXMax = t;
                        }
                        if (rulerYMin > rulerYMax) {
                            float t = rulerYMin;
                            rulerYMin = rulerYMax;
                            rulerYMax = t;
                        }
                        float xMin = left - rulerXMin;
                        float xMax = right - rulerXMax;
                        float yMin = top - rulerYMin;
                        float yMax = bottom - rulerYMax;
                        if (cx < xMin)
                            cx = xMin;
                        else if (cx > xMax)
                            cx = xMax;
                        if (cy < yMin)
                            cy = yMin;
                        else if (cy > yMax)
                            cy = yMax;
                        selectedThermoruler.setXCenter(cx);
                        selectedThermoruler.setYCenter(cy);
                        updateThermoruler(selectedThermoruler);
                    } else if (movingThermorulerEnd1) {
                        if (cx < 0)
                            cx = 0;
                        else if (cx > getWidth())
                            cx = getWidth();
                        if (cy < 0)
                            cy = 0;
                        else if (cy > getHeight())
                            cy = getHeight();
                        selectedThermoruler.setX1Y1((int) cx, (int) cy);
                        updateThermoruler(selectedThermoruler);
                    } else if (movingThermorulerEnd2) {
                        if (cx < 0)
                            cx = 0;
                        else if (cx > getWidth())
                            cx = getWidth();
                        if (cy < 0)
                            cy = 0;
                        else if (cy > getHeight())
                            cy = getHeight();
                        selectedThermoruler.setX2Y2((int) cx, (int) cy);
                        updateThermoruler(selectedThermoruler);
                    }
                    invalidate();
                } else {
                    // near the left edge pans the Y axis, near the bottom the X axis
                    touchDownOnGraphYAxis = touchX < lineChart.getMarginLeft() + 20;
                    // The Y-axis test uses the current touch point, not the down point. Example
                    // for the X-axis zone: height 1000 and graph height 600 make touches below y =
                    // 780 pan the time axis.
                    touchDownOnGraphXAxis = !touchDownOnGraphYAxis && touchY > (getHeight() + lineChart.getGraphHeight()) / 2 - 20;
                }
                break;
            case MotionEvent.ACTION_UP:
                // The index is logged before removal, because afterwards indexOf would return -1.
                if (selectedThermometer != null) {
                    if (movingThermometer) {
                        int dx = trashCan.centerX() - touchX;
                        int dy = trashCan.centerY() - touchY;
                        if (dx * dx + dy * dy < thermometerHalfWidth * 4 * thermometerHalfWidth) {
                            activity.startLogGroup();
                            activity.logProperty("Name", "Video");
                            activity.logSeparator();
                            activity.logProperty("Action", "Remove Thermometer");
                            activity.logSeparator();
                            activity.logProperty("Index", thermometers.indexOf(selectedThermometer));
                            activity.finishLogGroup();
                            removeThermometer(selectedThermometer);
                        } else {
                            activity.startLogGroup();
                            activity.logProperty("Name", "Video");
                            activity.logSeparator();
                            activity.logProperty("Action", "Move Thermometer");
                            activity.logSeparator();
                            activity.logProperty("Index", thermometers.indexOf(selectedThermometer));
                            activity.logSeparator();
                            activity.logProperty("x", touchX);
                            activity.logSeparator();
                            activity.logProperty("y", touchY);
                            activity.finishLogGroup();
                        }
                    }
                    selectedThermometer = null;
                    invalidate();
                } else if (selectedThermoruler != null) {
                    if (movingThermoruler) {
                        int dx = trashCan.centerX() - touchX;
                        int dy = trashCan.centerY() - touchY;
                        if (dx * dx + dy * dy < thermometerHalfWidth * 4 * thermometerHalfWidth) {
                            activity.startLogGroup();
                            activity.logProperty("Name", "Video");
                            activity.logSeparator();
                            activity.logProperty("Action", "Remove Thermoruler");
                            activity.logSeparator();
                            activity.logProperty("Index", thermorulers.indexOf(selectedThermoruler));
                            activity.finishLogGroup();
                            removeThermoruler(selectedThermoruler);
                        } else {
                            activity.startLogGroup();
                            activity.logProperty("Name", "Video");
                            activity.logSeparator();
                            activity.logProperty("Action", "Move Thermoruler");
                            activity.logSeparator();
                            activity.logProperty("Index", thermorulers.indexOf(selectedThermoruler));
                            activity.logSeparator();
                            activity.logProperty("x", touchX);
                            activity.logSeparator();
                            activity.logProperty("y", touchY);
                            activity.finishLogGroup();
                        }
                    }
                    selectedThermoruler = null;
                    invalidate();
                } else {
                    touchUp = true;
                    touchDownOnGraphYAxis = touchX < lineChart.getMarginLeft() + 20;
                    touchDownOnGraphXAxis = !touchDownOnGraphYAxis && touchY > (getHeight() + lineChart.getGraphHeight()) / 2 - 20;
                }

                // Contour bounds go back to their defaults after every release, and they are
                // rescaled only when isotherms are visible.
                movingThermometer = false;
                movingThermoruler = false;
                movingThermorulerEnd1 = false;
                movingThermorulerEnd2 = false;
                contourMap.restoreDefaultBounds();
                if (showIsotherms)
                    contourMap.rescale();
                break;
        }

        // During a marker drag events stop here, so the gesture detector cannot turn a slow drag
        // into a long press. The flags are already cleared by the time it sees the release.
        if (movingThermometer || movingThermoruler) {
            return true;
        }

        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        // Y-axis pan: the finger's travel as a fraction of the graph height shifts the whole
        // range. Example: graph height 500 and a 100-pixel drag down give 0.2, so 20 to 40 becomes
        // 24 to 44. After clamping to the camera limits the span is kept at least one degree wide
        // by raising the maximum.
        if (lineChart.getType() != LineChart.NONE) {
            if (touchDownOnGraphYAxis) {
                float graphHeight = lineChart.getGraphHeight();
                float dy = (touchY - touchDownY) / graphHeight;
                float tdelta = maxY - minY;
                float mintmp = minY + dy * tdelta;
                float maxtmp = maxY + dy * tdelta;
                mintmp = Math.max(mintmp, ThermalCameraActivity.getMinimumTemperature());
                maxtmp = Math.min(maxtmp, ThermalCameraActivity.getMaximumTemperature());
                if (Math.abs(maxtmp - mintmp) < 1) {
                    maxtmp = mintmp + 1;
                }
                lineChart.setMinimumY(mintmp);
                lineChart.setMaximumY(maxtmp);
                if (touchUp) {
                    activity.startLogGroup();
                    activity.logProperty("Name", "Video");
                    activity.logSeparator();
                    activity.logProperty("Action", "Pan Graph");
                    activity.logSeparator();
                    activity.logProperty("Axis", "Y");
                    activity.logSeparator();
                    activity.logProperty("Minimum", lineChart.getMinimumY());
                    activity.logSeparator();
                    activity.logProperty("Maximum", lineChart.getMaximumY());
                    activity.finishLogGroup();
                }
            } else if (touchDownOnGraphXAxis) {
                // Time-axis pan: dragging right by a fraction dx of the graph width shrinks the
                // window to maxX * (1 - dx), capped at 1200 and floored at 3. Example: a 60 window
                // dragged a quarter of the width to the right becomes 45.
                if (lineChart.getType() == LineChart.TEMPERATURE_VS_TIME) {
                    float graphWidth = lineChart.getGraphWidth();
                    float dx = (touchX - touchDownX) / graphWidth;
                    float dt = Math.min(maxX - dx * maxX, 3600 / 3f);
                    lineChart.setTimeWindow(Math.max(3, (int) dt));
                    if (touchUp) {
                        activity.startLogGroup();
                        activity.logProperty("Name", "Video");
                        activity.logSeparator();
                        activity.logProperty("Action", "Pan Graph");
                        activity.logSeparator();
                        activity.logProperty("Axis", "X");
                        activity.logSeparator();
                        activity.logProperty("Maximum", lineChart.getTimeWindow());
                        activity.finishLogGroup();
                    }
                }
            } else {
                // Pinch zoom gets events only while a chart is shown and the touch is outside both
                // axis zones.
                scaleGestureDetector.onTouchEvent(event);
            }
        } else {
            // Without a chart the only effect of a tap or drag is a log entry with the down and up
            // positions.
            if (touchUp) {
                activity.startLogGroup();
                activity.logProperty("Name", "Video");
                activity.logSeparator();
                activity.logProperty("Action", "Touch");
                activity.logSeparator();
                activity.logProperty("xUp", touchX);
                activity.logSeparator();
                activity.logProperty("yUp", touchY);
                activity.logSeparator();
                activity.logProperty("xDn", touchDownX);
                activity.logSeparator();
                activity.logProperty("yDn", touchDownY);
                activity.finishLogGroup();
            }
        }
        invalidate();
        return true;
    }

    /**
     * Adds, registers, samples and then refits the chart window; sampling must come before
     * fitWindow so that the fit sees the new series.
     */
    void addThermometer(int x, int y) {
        Thermometer thermometer = new Thermometer(x, y);
        thermometers.add(thermometer);
        lineChart.addThermometer(thermometer);
        updateThermometer(thermometer);
        lineChart.fitWindow();
        invalidate();
    }

    private void addThermometer() {
        addThermometer(touchX, touchY);
    }

    /**
     * Unlike the coordinate version, this neither samples the thermal data nor refits the chart;
     * the marker keeps whatever series it already holds until an updateAllThermometers call
     * refills it.
     */
    public void addThermometer(Thermometer thermometer) {
        thermometers.add(thermometer);
        lineChart.addThermometer(thermometer);
        invalidate();
    }

    /**
     * Does nothing on null. Unlike removeAllThermometers it never sets the chart type to NONE,
     * even when this was the last marker.
     */
    public void removeThermometer(Thermometer thermometer) {
        if (thermometer != null) {
            thermometer.clearData();
            thermometers.remove(thermometer);
            lineChart.removeThermometer(thermometer);
            lineChart.fitWindow();
            invalidate();
        }
    }

    /**
     * Clears each series and unregisters it before emptying the list, so the chart holds no stale
     * traces.
     */
    @Override
    void removeAllThermometers() {
        for (Thermometer thermometer : thermometers) {
            thermometer.clearData();
            lineChart.removeThermometer(thermometer);
        }
        thermometers.clear();
        // The graph is hidden (NONE) only when no marker of either kind remains.
        if (thermorulers.isEmpty())
            lineChart.setType(LineChart.NONE);
        invalidate();
    }

    /**
     * Creates a horizontal ruler 400 pixels long centred on the point. Example: (500,300) gives
     * ends (300,300) and (700,300). Ends placed off-view are allowed, and updateThermoruler then
     * skips the measure points outside the view.
     */
    void addThermoruler(int x, int y) {
        int dx = 200;
        Thermoruler thermoruler = new Thermoruler(x - dx, y, x + dx, y);
        thermorulers.add(thermoruler);
        lineChart.addThermoruler(thermoruler);
        updateThermoruler(thermoruler);
        lineChart.fitWindow();
        invalidate();
    }

    private void addThermoruler() {
        addThermoruler(touchX, touchY);
    }

    /**
     * Like the Thermometer overload, this registers the ruler without sampling it or refitting the
     * chart.
     */
    public void addThermoruler(Thermoruler thermoruler) {
        thermorulers.add(thermoruler);
        lineChart.addThermoruler(thermoruler);
        invalidate();
    }

    /**
     * Does nothing on null; the chart window is refitted over the remaining series.
     */
    public void removeThermoruler(Thermoruler thermoruler) {
        if (thermoruler != null) {
            thermoruler.clearData();
            thermorulers.remove(thermoruler);
            lineChart.removeThermoruler(thermoruler);
            lineChart.fitWindow();
            invalidate();
        }
    }

    /**
     * Mirrors removeAllThermometers: the graph is hidden only when no thermometers remain either.
     */
    @Override
    void removeAllThermorulers() {
        for (Thermoruler thermoruler : thermorulers) {
            thermoruler.clearData();
            lineChart.removeThermoruler(thermoruler);
        }
        thermorulers.clear();
        if (thermometers.isEmpty())
            lineChart.setType(LineChart.NONE);
        invalidate();
    }

    @Override
    public void setLabelBackground(boolean labelBackground) {
        // The chart draws its own labels, so the setting is passed on to keep its labels
        // consistent with the overlay's.
        super.setLabelBackground(labelBackground);
        lineChart.setLabelBackground(labelBackground);
    }

    /**
     * Serialises the view state into a JSON string. The playback position is stored as a fraction
     * of the frame count and marker positions as fractions of the view size, so a restore at
     * another size scales them. JSONObject rejects NaN and infinite numbers with JSONException;
     * the catch then returns only the keys put before the failure, so with frameCount 0 (0/0) the
     * result is an empty object.
     */
    String stateToJson() {
        JSONObject json = new JSONObject();
        try {
            float percent = currentFrame / (float) frameCount;
            json.put("CurrentPercent", percent);

            json.put("GraphType", lineChart.getType());
            json.put("SpaceGraphTraces", lineChart.getSpaceGraphTraces());
            json.put("LineWidth", lineChart.getLineWidth());
            json.put("LineColor", lineChart.getLineColor());
            json.put("SymbolRadius", lineChart.getSymbolRadius());
            json.put("SymbolSpacing", lineChart.getSymbolSpacing());
            json.put("MinimumY", lineChart.getMinimumY());
            json.put("MaximumY", lineChart.getMaximumY());

            json.put("ShowHeatMapScale", showHeatmapScale);

            json.put("ShowIsotherms", showIsotherms);
            json.put("IsothermStep", contourMap.getStep());
            json.put("IsothermColor", contourMap.getLineColor());

            json.put("LabelBackground", labelBackground);

            // thermometer properties
            if (!thermometers.isEmpty()) {
                json.put("ThermometerCount", thermometers.size());
                for (int i = 0; i < thermometers.size(); ++i) {
                    Thermometer thermometer = thermometers.get(i);
                    json.put("Thermometer" + i + ".x", thermometer.getX() / (double) getWidth());
                    json.put("Thermometer" + i + ".y", thermometer.getY() / (double) getHeight());
                    // Per-marker chart styling is stored under keys built from the marker's list
                    // index, so list order defines the numbering.
                    json.put("Thermometer" + i + ".color", lineChart.getLineColor(thermometer));
                    json.put("Thermometer" + i + ".width", lineChart.getLineWidth(thermometer));
                    json.put("Thermometer" + i + ".symbol", lineChart.getSymbol(thermometer));
                }
            }

            // thermoruler properties
            if (!thermorulers.isEmpty()) {
                json.put("ThermorulerCount", thermorulers.size());
                for (int i = 0; i < thermorulers.size(); ++i) {
                    Thermoruler thermoruler = thermorulers.get(i);
                    json.put("Thermoruler" + i + ".x1", thermoruler.getX1() / (double) getWidth());
                    json.put("Thermoruler" + i + ".y1", thermoruler.getY1() / (double) getHeight());
                    json.put("Thermoruler" + i + ".x2", thermoruler.getX2() / (double) getWidth());
                    json.put("Thermoruler" + i + ".y2", thermoruler.getY2() / (double) getHeight());

                    json.put("Thermoruler" + i + ".color", lineChart.getLineColor(thermoruler));
                    json.put("Thermoruler" + i + ".width", lineChart.getLineWidth(thermoruler));
                    json.put("Thermoruler" + i + ".symbol", lineChart.getSymbol(thermoruler));
                }
            }
            // The key is written only when an override is set, matching the -1 default described
            // for the field.
            if (lastModifiedTime != -1)
                json.put("LastModifiedTime", lastModifiedTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Also tells the host activity to show or hide its info pane, so the view flag and the
     * activity's layout stay in step.
     */
    @Override
    public void setShowInfoPane(boolean showInfoPane) {
        super.setShowInfoPane(showInfoPane);
        activity.setInfoPaneVisibility(showInfoPane);
    }
}
