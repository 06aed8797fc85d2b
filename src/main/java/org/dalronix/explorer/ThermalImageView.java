/*
 * Draws overlays on top of a thermal image and turns touches into edits of those overlays. onDraw
 * stacks them in a fixed order: a palette scale bar, blob, isotherm, histogram and line-chart
 * layers, user-placed thermometers and rulers, a trash icon while dragging, status text, and
 * location-based geotags. Connection state, geotags, orientation and logging come from the hosting
 * MainActivity. onTouchEvent picks a thermometer or ruler on touch down and drags it within the
 * image band, removing it if dropped on the trash icon; otherwise the touch pans or pinch-scales
 * the line chart. The image band is actualHeight tall and centered vertically, so setActualHeight
 * must be called after layout for the offsets to be right.
 */
package org.dalronix.explorer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.ArrayList;

import org.dalronix.explorer.math.Vector2f;
import org.dalronix.explorer.math.Vector3f;

/*--------------------------------------------------------------------------------------------------
    ThermalImageView
    Provide the visualization for thermal images
 --------------------------------------------------------------------------------------------------*/
public class ThermalImageView extends AppCompatImageView
{
    /**
     * Set from the view's Context in init, so the view only works inside a MainActivity. It is
     * read on every draw and touch for the connection state, geotags, orientation, menus and
     * logging.
     */
    private MainActivity activity;      // MainActivity have common data sources

    /*--------------------------------------------------------------------------------------------------
        Members
     --------------------------------------------------------------------------------------------------*/
    private int         gradientBarX0           = 50;
    /**
     * Corners of the palette scale bar in view pixels. init replaces the x values from the screen
     * width, and setGradientBarY replaces the y values, so these initial numbers only last until
     * then.
     */
    private int         gradientBarX1           = 850;
    private int         gradientBarY0           = 200;
    private int         gradientBarY1           = 250;
    private Paint       gradientBorderLinePaint;
    private Paint       gradientPaint;
    /**
     * The temperature range printed at the two ends of the scale bar. In this class the values are
     * only formatted as labels; they do not affect any shader or layer.
     */
    private float       tmin                    = 0.0f;
    private float       tmax                    = 100.0f;
    private Paint       textForegroundPaint;
    private Paint       textBackgroundPaint;
    private Paint       smallTextPaint;
    /**
     * Visibility switches checked at the start of each overlay's block in onDraw. labelBackground
     * also decides whether thermometer, ruler and scale labels get a dark rectangle behind them.
     */
    private boolean     showHeatmapScale        = true;
    private boolean     labelBackground         = true;
    private boolean     showGeotags             = true;

    private Paint geotagFillPaint;
    private Paint geotagLinePaint;

    /**
     * The thermometer icon is drawn in a box of twice these half sizes around its point.
     * thermometerHalfWidth also sets every touch hit radius in onTouchEvent.
     */
    private Drawable    thermometerDrawable;
    private int         thermometerHalfWidth;
    private int         thermometerHalfHeight;
    private Drawable    deleteDrawable;
    private ArrayList<Thermometer> thermometers;

    private ArrayList<Thermoruler> thermorulers;
    private Path        rulerPath;
    private Paint       rulerPaint;
    private Paint       rulerEdgePaint;
    private Paint       holePaint;
    private Paint       holeEdgePaint;

    /**
     * Bounds of the trash icon. onDraw recomputes them while something is being dragged, and
     * ACTION_UP measures the drop distance from their center.
     */
    private Rect        trashCan;

    private ContourMap  contourMap;
    private Histogram   histogram;
    private boolean     showIsotherms;
    private boolean     showHistogram;
    private BlobDetector blobDetector;
    private boolean     detectBlobs;
    /**
     * Drag state set on ACTION_DOWN and cleared on ACTION_UP. While any of these flags is set,
     * onTouchEvent consumes the event before the gesture detectors see it. movingThermoruler means
     * the whole ruler moves; End1 and End2 mean a single endpoint moves.
     */
    private boolean     movingThermometer;
    private boolean     movingThermoruler, movingThermorulerEnd1, movingThermorulerEnd2;
    private Thermometer selectedThermometer;
    private Thermoruler selectedThermoruler;
    /**
     * Package-visible so other classes in the package can feed and configure the chart. Its type
     * decides whether chart panning and scaling are active at all.
     */
    LineChart           lineChart;
    boolean             showRecordedTime;
    /**
     * The last touch position seen by onTouchEvent. The no-argument addThermometer and
     * addThermoruler place new items here.
     */
    int                 touchX, touchY;
    private int         touchDownX, touchDownY;
    /**
     * Snapshot of the chart's time window and Y range, taken on touch down. Pans are computed from
     * these values, so a drag never builds on the partly panned range of the previous move event.
     */
    private float       maxX, minY, maxY;
    /**
     * Offset from the finger to the grabbed point. It is added back on every move so the item
     * keeps its position relative to the finger instead of jumping under it.
     */
    private float       touchDx, touchDy;

    private GestureDetector         gestureDetector;
    private ScaleGestureDetector    scaleGestureDetector;
    /**
     * Height of the image band inside the view, set by setActualHeight. Vertical offsets, clamps,
     * the FPS line and geotag visibility are all measured against it.
     */
    private int actualHeight;

    /*--------------------------------------------------------------------------------------------------
        Constructor:ThermalImageView
        Returns: n/a
        Arguments: context (Context)
                   attrs (AttributeSet)
                   defStyleAttr (int)
     --------------------------------------------------------------------------------------------------*/
    public ThermalImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        // The two shorter constructors delegate here, so init runs once per instance whichever
        // constructor is used.
        super(context, attrs, defStyleAttr);
        init();
    }

    /*--------------------------------------------------------------------------------------------------
        Constructor:ThermalImageView
        Returns: n/a
        Arguments: context (Context)
                   attrs (AttributeSet)
     --------------------------------------------------------------------------------------------------*/
    public ThermalImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /*--------------------------------------------------------------------------------------------------
        Constructor:ThermalImageView
        Returns: n/a
        Arguments: context (Context)
     --------------------------------------------------------------------------------------------------*/
    public ThermalImageView(Context context)
    {
        this(context, null);
    }

    /*--------------------------------------------------------------------------------------------------
        Method:init
        Purpose: initialize all members
        Returns: nothing
     --------------------------------------------------------------------------------------------------*/
    private void init() {
        // The lists must exist before any add, draw or touch call, because onDraw and onTouchEvent
        // iterate them without null checks.
        thermometers = new ArrayList<>();
        thermorulers = new ArrayList<>();

        activity = (MainActivity)getContext();
        // Centers a 720-pixel bar on the screen. For a 1080-pixel-wide screen the bar spans x 180
        // to 900.
        gradientBarX0 = MyActivity.screenWidth / 2 - 360;
        gradientBarX1 = MyActivity.screenWidth / 2 + 360;

        textForegroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Size 36 is the default label size. onDraw raises it to 48 for the timer and the username
        // and then puts it back.
        textForegroundPaint.setTextSize(36);
        textForegroundPaint.setColor(Color.LTGRAY);

        textBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textBackgroundPaint.setStyle(Paint.Style.FILL);
        // Semi-transparent black. drawGeotags temporarily recolours this paint for the heart icon
        // and restores exactly this value afterwards.
        textBackgroundPaint.setColor(0xaa000000);
        textBackgroundPaint.setTextSize(50.0f);

        smallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        smallTextPaint.setColor(Color.WHITE);
        smallTextPaint.setTextSize(30.0f);

        geotagFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        geotagFillPaint.setStyle(Paint.Style.FILL);
        geotagFillPaint.setColor(Color.YELLOW);

        geotagLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        geotagLinePaint.setStyle(Paint.Style.STROKE);
        geotagLinePaint.setColor(Color.GRAY);
        geotagLinePaint.setStrokeWidth(5.0f);
        // Shadow layers on shapes are drawn with a software layer, so the whole view is switched
        // to one. This also covers the shadow on rulerPaint.
        setLayerType(LAYER_TYPE_SOFTWARE, geotagLinePaint);
        geotagLinePaint.setShadowLayer(10.0f, 2.0f, 2.0f, Color.BLACK);

        gradientBorderLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientBorderLinePaint.setStyle(Paint.Style.STROKE);
        gradientBorderLinePaint.setStrokeWidth(2.0f);
        gradientBorderLinePaint.setColor(Color.WHITE);

        // THERMOMETERS
        thermometerDrawable = getResources().getDrawable(R.drawable.ic_thermometer, null);
        // A 100 × 100 pixel icon box. The same 50 sets the touch radius: four times its square is
        // 10000, which is a 100-pixel circle.
        thermometerHalfWidth = 50;
        thermometerHalfHeight = 50;

        deleteDrawable = getResources().getDrawable(R.drawable.ic_delete, null);
        trashCan = new Rect();

        // These helpers draw their own layers on the canvas passed to them. The data for them
        // arrives through the setDataFor methods further down.
        contourMap = new ContourMap();
        histogram = new Histogram();
        blobDetector = new BlobDetector();
        lineChart = new LineChart(this);

        // RULERS
        rulerPath = new Path();
        rulerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rulerPaint.setStyle(Paint.Style.FILL);
        // A translucent white band with a drop shadow. It is drawn first, and rulerEdgePaint then
        // outlines the same path.
        rulerPaint.setColor(0x55ffffff);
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

        // Only a long press has an effect: it opens the activity's main popup menu. onDoubleTap
        // just returns the default listener result. onTouchEvent only forwards events here when
        // nothing is being dragged.
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return super.onDoubleTap(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                activity.showMainPopupMenu();
            }
        });

        scaleGestureDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zooms the chart's Y range around its midpoint. Half the span is reduced by
                // (scaleFactor − 1) times itself. For a range of 20 to 40 the half span is 10; a
                // scale factor of 1.2 gives 10 − 2 = 8, so the new range is 22 to 38. Spreading
                // the fingers therefore narrows the range.
                float minimum = lineChart.getMinimumY();
                float maximum = lineChart.getMaximumY();
                float delta = 0.5f * (maximum - minimum);
                delta -= (detector.getScaleFactor() - 1.0f) * delta;
                // A half span of at least 0.5 keeps the visible range at least one degree wide,
                // even after many pinch-out steps.
                if(delta < 0.5)
                    delta = 0.5f;
                float mid = 0.5f * (minimum + maximum);
                minimum = mid - delta;
                maximum = mid + delta;
                // Clamps the range to the camera's limits. Near a limit this can leave the range
                // narrower than the 1-degree floor above.
                minimum = Math.max(minimum, ThermalCameraActivity.getMinimumTemperature());
                maximum = Math.min(maximum, ThermalCameraActivity.getMaximumTemperature());
                lineChart.setMinimumY(minimum);
                lineChart.setMaximumY(maximum);
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Logs only the final range, once per pinch gesture, rather than one entry for
                // each onScale step.
                activity.startLogGroup();
                activity.logProperty("Name", "Graph");
                activity.logSeparator();
                activity.logProperty("Action", "Scale");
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
     * Top margin of the image band. For a 1920-pixel-tall view with actualHeight 810, this is
     * (1920 − 810) / 2 = 555.
     */
    int getVerticalOffset() {
        return (getHeight() - actualHeight) / 2;
    }

    /*--------------------------------------------------------------------------------------------------
        Methods:getActualHeight, setActualHeight
        Property methods for actualHeight
     --------------------------------------------------------------------------------------------------*/
    int getActualHeight() {
        return actualHeight;
    }

    /**
     * Derives the band height from the current view width, so it only gives a real value after
     * layout. Width 1080 with aspect 0.75 gives 810.
     */
    void setActualHeight(float targetAspect) {
        actualHeight = (int)(getWidth() * targetAspect);
    }

    /*--------------------------------------------------------------------------------------------------
        Method:setGradientBarY (package-level)
        Purpose: set the position of the heatmap scale
        Arguments: y (int) - y coordinate of the bar
        Returns: n/a
     --------------------------------------------------------------------------------------------------*/
    void setGradientBarY(int y) {
        // Fixes the bar height at 30 pixels. The gradient shader is built from these coordinates,
        // so setGradientPaint must run again after a move.
        gradientBarY0 = y;
        gradientBarY1 = y + 30;
    }

    /*--------------------------------------------------------------------------------------------------
        Method:getMinimumTemperature (package-level)
        Purpose: provide the minimum value for the temperature range
        Returns: (float)
     --------------------------------------------------------------------------------------------------*/
    float getMinimumTemperature() {
        return tmin;
    }

    /*--------------------------------------------------------------------------------------------------
        Method:setMinimumTemperature (package-level)
        Purpose: set the minimum value for the temperature range
        Arguments: min (float) - minimum temperature
        Returns: n/a
     --------------------------------------------------------------------------------------------------*/
    void setMinimumTemperature(float min) {
        tmin = min;
    }

    /*--------------------------------------------------------------------------------------------------
        Method:getMaximumTemperature (package-level)
        Purpose: provide the maximum value for the temperature range
        Returns: (float)
     --------------------------------------------------------------------------------------------------*/
    float getMaximumTemperature() {
        return tmax;
    }

    /*--------------------------------------------------------------------------------------------------
        Method:setMaximumTemperature (package-level)
        Purpose: set the maximum value for the temperature range
        Arguments: max (float) - maximum temperature
        Returns: n/a
     --------------------------------------------------------------------------------------------------*/
    void setMaximumTemperature(float max) {
        tmax = max;
    }

    /*--------------------------------------------------------------------------------------------------
        Method:setGradientPaint (package-level)
        Purpose: set the paint for the heatmap scale
        Returns: n/a
     --------------------------------------------------------------------------------------------------*/
    void setGradientPaint() {
        // Looks the palette up by the activity's selected palette name in lower case. If no entry
        // matches, gradientPaint becomes null and onDraw skips the whole scale bar and its labels.
        int[] colors = Palettes.map.get(activity.selectedPalette.toLowerCase());
        if(colors != null) {
            gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The gradient runs along the bar's diagonal from its first corner to its second.
            // CLAMP keeps the end colours outside that span.
            gradientPaint.setShader(new LinearGradient(gradientBarX0, gradientBarY0, gradientBarX1, gradientBarY1, colors, null, Shader.TileMode.CLAMP));
        }
        else
            gradientPaint = null;
    }

    /*--------------------------------------------------------------------------------------------------
        Method:onDraw
        Purpose: repaint the image
        Arguments: canvas (Canvas)
        Returns: n/a
     --------------------------------------------------------------------------------------------------*/
    @Override
    public void onDraw(Canvas canvas) {
        // Each layer below is drawn over the ones before it, so the order matters. The image from
        // the superclass is at the bottom, the thermometers and rulers above the analysis layers,
        // and text and geotags on top.
        super.onDraw(canvas);
        // With no device connected only the plain image is drawn.
        if(!activity.isDeviceConnected())
            return;
        if(showHeatmapScale) {
            // draw the heatmap scale if all necessary data have been set
            if (gradientPaint != null) {
                canvas.drawRect(gradientBarX0, gradientBarY0, gradientBarX1, gradientBarY1, gradientPaint);
                canvas.drawRect(gradientBarX0, gradientBarY0, gradientBarX1, gradientBarY1, gradientBorderLinePaint);
                // The minimum label ends 10 pixels left of the bar and the maximum label starts 10
                // pixels right of it. Both baselines sit 10 pixels below the bar's vertical
                // middle, and the background box spans 40 pixels above to 20 below that baseline.
                String temp = MainActivity.formatTemperatureOneDecimal(tmin);
                float textWidth = textForegroundPaint.measureText(temp);
                float x = gradientBarX0 - textWidth - 10;
                float y = (gradientBarY0 + gradientBarY1) * 0.5f + 10;
                if(labelBackground)
                    canvas.drawRect(x, y - 40, x + textWidth + 2, y + 20, textBackgroundPaint);
                canvas.drawText(temp, x, y, textForegroundPaint);
                temp = MainActivity.formatTemperatureOneDecimal(tmax);
                textWidth = textForegroundPaint.measureText(temp);
                x = gradientBarX1 + 10;
                if(labelBackground)
                    canvas.drawRect(x, y - 40, x + textWidth + 2, y + 20, textBackgroundPaint);
                canvas.drawText(temp, x, y, textForegroundPaint);
            }
        }

        if(detectBlobs) {
            blobDetector.draw(canvas);
        }

        if(showIsotherms)
            contourMap.draw(canvas);

        if(showHistogram)
            histogram.draw(canvas);

        if(lineChart.getType() != LineChart.NONE)
            lineChart.draw(canvas);

        if(!thermometers.isEmpty())
            drawThermometers(canvas);

        if(!thermorulers.isEmpty())
            drawThermorulers(canvas);

        if(movingThermometer || movingThermoruler) {
            // A 192-pixel square, horizontally centered, from y 200 to 392. It is only set here
            // during a drag, so the drop test in ACTION_UP depends on a draw having happened while
            // the item was moving.
            trashCan.set(getWidth() / 2 - 96, 200, getWidth() / 2 + 96, 392);
            deleteDrawable.setBounds(trashCan);
            deleteDrawable.draw(canvas);
        }

        if(activity.getShowFpsMeter() && activity.fps > 0.0f) {
            String info = "FPS: " + MyActivity.fractionDigit1Format.format(activity.fps);
            // Right-aligned 20 pixels from the edge, with its baseline 50 pixels below the top of
            // the image band.
            canvas.drawText(info, getWidth() - smallTextPaint.measureText(info) - 20, (getHeight() - actualHeight) / 2f + 50, smallTextPaint);
        }

        // The sensor text is also shown while screencasting, even when the meter option is off.
        if(activity.getShowSensorMeter() || activity.isScreencasting()) {
            String text = activity.getSensorInfo();
            if(text != null) {
                String[] lines = text.split("\n");
                // The first baseline is 120 pixels above the bottom of the image band, and each
                // further line is one text height plus 10 pixels lower. The dark box is sized to
                // the widest line plus margins.
                float y = getHeight() - (getHeight() - actualHeight) / 2 - 120;
                float dy = (smallTextPaint.descent() - smallTextPaint.ascent()) + 10;
                float height = lines.length * dy;
                float width = 0.0f;
                for(String info : lines) {
                    float l = smallTextPaint.measureText(info);
                    if(l > width)
                        width = l;
                }
                canvas.drawRect(20, y - dy, 40 + width, y + height - dy + 15, textBackgroundPaint);
                for(String info : lines) {
                    canvas.drawText(info, 30, y, smallTextPaint);
                    y += dy;
                }
            }
        }

        if(showGeotags)
            drawGeotags(canvas);

        if(showRecordedTime) {
            // Rounds elapsed milliseconds to whole seconds. 3725 seconds show as 1:02:05; 125
            // seconds show as 02:05, without an hours field.
            long elapsed = Math.round(0.001 * (System.currentTimeMillis() - activity.recordedTimestamp));
            String text;
            if(elapsed >= 3600) {
                int hours = (int)(elapsed / 3600);
                int mins = (int)((elapsed % 3600) / 60);
                int secs = (int)(elapsed % 60);
                text = String.format("%d:%02d:%02d", hours, mins, secs);
            }
            else {
                int mins = (int)(elapsed / 60);
                int secs = (int)(elapsed % 60);
                text = String.format("%02d:%02d", mins, secs);
            }
            float textSize = textForegroundPaint.getTextSize();
            // The size is raised to 48 only for this text and then restored, so labels drawn later
            // still use the default 36.
            textForegroundPaint.setTextSize(48.0f);
            float width = textForegroundPaint.measureText(text);
            canvas.drawText(text, getWidth() - width - 80, (getHeight() + actualHeight) / 2f - 20, textForegroundPaint);
            textForegroundPaint.setTextSize(textSize);
        }

        String username = MyActivity.myUsername;
        // The username is drawn centered 60 pixels below the top of the image band unless it
        // equals the first entry of LoginWindow.usernames.
        if(!username.equals(LoginWindow.usernames[0])) {
            float textSize = textForegroundPaint.getTextSize();
            textForegroundPaint.setTextSize(48.0f);
            float width = textForegroundPaint.measureText(username);
            canvas.drawText(username, (getWidth() - width) / 2, getVerticalOffset() + 60, textForegroundPaint);
            textForegroundPaint.setTextSize(textSize);
        }
    }

    /*--------------------------------------------------------------------------------------------------
        Method:drawThermometers
        Purpose: draw all currently setup thermometers
        Arguments: canvas (Canvas)
        Returns: n/a
     --------------------------------------------------------------------------------------------------*/
    private void drawThermometers(Canvas canvas) {
        for(Thermometer t : thermometers) {
            // One shared drawable is reused for every thermometer by moving its bounds before each
            // draw.
            thermometerDrawable.setBounds(t.getX() - thermometerHalfWidth, t.getY() - thermometerHalfHeight, t.getX() + thermometerHalfWidth, t.getY() + thermometerHalfHeight);
            thermometerDrawable.draw(canvas);
            // Labels are numbered from 1 by list position, so removing a thermometer renumbers all
            // the ones after it. The latest reading is appended only when the thermometer holds
            // data.
            String temp = "T" + (thermometers.indexOf(t) + 1);
            if(t.size() > 0)
                temp +=  ": " + MainActivity.formatTemperatureTwoDecimal(t.getValue(t.size() - 1));
            float textWidth = textForegroundPaint.measureText(temp);
            float x = t.getX() - textWidth / 2;
            // The label baseline sits 100 pixels below the thermometer point, just under the
            // 100-pixel icon box.
            float y = t.getY() + 2 * thermometerHalfHeight;
            if(labelBackground)
                canvas.drawRect(x - 2, y - 40, x + textWidth + 2, y + 20, textBackgroundPaint);
            canvas.drawText(temp, x, y, textForegroundPaint);
        }
    }

    /*--------------------------------------------------------------------------------------------------
        Method:drawThermorulers
        Purpose: draw all currently setup rulers
        Arguments: canvas (Canvas)
        Returns: n/a
     --------------------------------------------------------------------------------------------------*/
    private void drawThermorulers(Canvas canvas) {
        for(Thermoruler r : thermorulers) {
            // Builds a closed band around the segment from end 1 to end 2, shifted 25 times the
            // normal to each side, then fills it and outlines it.
            rulerPath.reset();
            float length = (float)r.getLength();
            Vector2f n = r.getNormal();
            float xShift = 25 * n.x;
            float yShift = 25 * n.y;
            rulerPath.moveTo(r.getX1() - xShift, r.getY1() - yShift);
            rulerPath.lineTo(r.getX2() - xShift, r.getY2() - yShift);
            rulerPath.lineTo(r.getX2() + xShift, r.getY2() + yShift);
            rulerPath.lineTo(r.getX1() + xShift, r.getY1() + yShift);
            rulerPath.close();
            canvas.drawPath(rulerPath, rulerPaint);
            canvas.drawPath(rulerPath, rulerEdgePaint);

            // Divides the length into measurePoints() equal steps and marks each inner division.
            // With a length of 400 and 20 points, the step is 20 and there are 19 marks. Marks 5,
            // 10 and 15 get long ticks.
            float delta = length / r.measurePoints();
            // Unit direction along the ruler from end 1 to end 2. Each mark starts on the band's
            // lower edge and moves along this direction.
            float nx = (r.getX2() - r.getX1()) / length, ny = (r.getY2() - r.getY1()) / length;
            int markers = 1;
            for(int i = 1; i < r.measurePoints(); i++, markers++) {
                float px = r.getX1() - xShift + i * delta * nx, py = r.getY1() - yShift + i * delta * ny;
                if(markers % 5 == 0)
                    canvas.drawLine(px, py, px + 10 * n.x, py + 10 * n.y, holeEdgePaint);
                else
                    canvas.drawLine(px, py, px + 5 * n.x, py + 5 * n.y, holeEdgePaint);
                // Moves 25 units along the normal to the center line of the band for the hole,
                // then another 25 to the opposite edge for the mirrored tick.
                px += 25 * n.x;
                py += 25 * n.y;
                canvas.drawOval(px - 3, py - 3, px + 3, py + 3, holePaint);
                canvas.drawOval(px - 3, py - 3, px + 3, py + 3, holeEdgePaint);
                px += 25 * n.x;
                py += 25 * n.y;
                if(markers % 5 == 0)
                    canvas.drawLine(px, py, px - 10 * n.x, py - 10 * n.y, holeEdgePaint);
                else
                    canvas.drawLine(px, py, px - 5 * n.x, py - 5 * n.y, holeEdgePaint);
            }
            // Rulers are labelled L1, L2 and so on by list position, at the ruler center.
            String temp = "L" + (thermorulers.indexOf(r) + 1);
            float textWidth = textForegroundPaint.measureText(temp);
            float x = r.getXCenter() - textWidth / 2;
            float y = r.getYCenter();
            if(labelBackground)
                canvas.drawRect(x - 2, y - 25 - 2, x + textWidth + 2, y + 25 + 2, textBackgroundPaint);
            // Subtracting half of descent plus ascent moves the baseline so the text is vertically
            // centered on the ruler center.
            canvas.drawText(temp, x, y - (textForegroundPaint.descent() + textForegroundPaint.ascent()) / 2, textForegroundPaint);
        }
    }

    private void drawGeotags(Canvas canvas) {
        // Draws nothing without geotags or without a current orientation.
        ArrayList<Geotag> geotags = activity.getGeotags();
        if(geotags == null || geotags.isEmpty())
            return;
        Vector3f heading = activity.getCurrentOrientationVertical();
        if(heading == null)
            return;
        // Builds the rotation that turns the device heading onto +Z. The angle comes from the dot
        // product and the axis from the cross product, so each tag direction can be brought into a
        // camera frame looking along +Z.
        float angle = (float)Math.acos(heading.dot(Vector3f.UNIT_Z));
        Vector3f axis = heading.cross(Vector3f.UNIT_Z).normalize();
        // A focal length in pixels, derived from the horizontal field of view. It scales the
        // projected offsets below.
        float f = activity.getFocalLengthFromHfov();
        float screenTop = (getHeight() - actualHeight) / 2f, screenBottom = (getHeight() + actualHeight) / 2f;

        int centerY = getHeight() / 2;
        int centerX = getWidth() / 2;
        for(Geotag geotag : geotags) {
            // Without a location fix no tag counts as in range, so nothing is drawn.
            Location location = activity.getCurrentLocation();
            boolean inRange = false;
            if(location != null) {
                // Flat-Earth distance: the longitude difference is scaled by the cosine of the
                // mean latitude, and the result is multiplied by a 6371000-metre Earth radius.
                // Only tags closer than Geotag.getSpotRadius() in those metres are drawn.
                double longDiff = Math.toRadians(geotag.getLongitude()) - Math.toRadians(location.getLongitude());
                double latDiff = Math.toRadians(geotag.getLatitude()) - Math.toRadians(location.getLatitude());
                double latAve = 0.5 * (Math.toRadians(location.getLatitude()) + Math.toRadians(geotag.getLatitude()));
                double x = longDiff * Math.cos(latAve);
                double y = latDiff;
                double distance = 6371000 * Math.hypot(x, y);
                inRange = distance < Geotag.getSpotRadius();
            }
            if(inRange) {
                // Rotates the tag direction into the camera frame.
                Vector3f trans = geotag.getDirectionVertical().rotate(axis, angle);
                // A non-positive z means the tag is beside or behind the camera, where the
                // projection would flip or divide by zero.
                if(Vector3f.UNIT_Z.dot(trans) <= 0.0f)
                    continue;
                // offset from the screen center
                float dx = (-trans.y * f) / trans.z;
                // Perspective projection: camera x maps to screen y and camera −y to screen x,
                // each scaled by f / z.
                float dy = (trans.x * f) / trans.z;
                float screenX = centerX + dx;
                float screenY = centerY + dy;
                // Only markers whose center falls inside the image band and the view width are
                // drawn. A 100-pixel yellow disc is drawn with a shadowed grey ring.
                if(screenY > screenTop && screenY < screenBottom && screenX > 0.0f && screenX < getWidth()) {
                    canvas.drawOval(screenX - 50, screenY - 50, screenX + 50, screenY + 50, geotagFillPaint);
                    canvas.drawOval(screenX - 50, screenY - 50, screenX + 50, screenY + 50, geotagLinePaint);
                    if(geotag.isPersonal()) {
                        // Personal tags show a number: list position plus 1 minus the system tag
                        // count. With system tags listed first, personal tags count from 1.
                        String text = "" + (geotags.indexOf(geotag) + 1 - activity.getSystemTagCount());
                        canvas.drawText(text, screenX - textBackgroundPaint.measureText(text) / 2, screenY + 15, textBackgroundPaint);
                    }
                    else {
                        // Icon 1 draws a star shifted and turned 54 degrees; icon 2 draws a red
                        // heart in a 60-pixel box. Any other value draws only the disc. save and
                        // restore undo the translation and rotation before the next tag.
                        switch(geotag.getIcon()) {
                            case 1:
                                canvas.save();
                                canvas.translate(screenX + 9, screenY - 38);
                                canvas.rotate(54.0f);
                                Path star = IconFactory.getStar(60.0f, 5);
                                canvas.drawPath(star, textBackgroundPaint);
                                canvas.restore();
                                break;
                            case 2:
                                canvas.save();
                                canvas.translate(screenX - 30, screenY - 30);
                                Path heart = IconFactory.getHeart(60.0f, 60.0f);
                                // The heart borrows the label background paint, so its colour must
                                // be set back to the value from init before other text backgrounds
                                // are drawn.
                                textBackgroundPaint.setColor(Color.RED);
                                canvas.drawPath(heart, textBackgroundPaint);
                                textBackgroundPaint.setColor(0xaa000000);
                                canvas.restore();
                                break;
                            default:
                                break;
                        }
                        // The message box appears only while the marker is within 50 pixels of the
                        // screen center, since 2500 is 50 squared.
                        if(dx * dx + dy * dy < 2500) {
                            canvas.drawRoundRect(screenX - 250, screenY + 100, screenX + 250, screenY + 200, 20.0f, 20.0f, textBackgroundPaint);
                            String text = geotag.getMessage();
                            canvas.drawText(text, screenX - textForegroundPaint.measureText(text) / 2, screenY + 160, textForegroundPaint);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false without a device leaves the touch to other views, and no overlay can be
        // changed.
        if(!activity.isDeviceConnected())
            return false;
        // Stored on every event, so the add methods later use the last touch position.
        touchX = (int)ev.getX();
        touchY = (int)ev.getY();
        // These flags select a chart action after the switch. singleTap is set only on a release
        // with nothing selected, and it is used to log the final chart state once per gesture.
        boolean singleTapX = false, singleTapY = false, singleTap = false;
        switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = touchX;
                touchDownY = touchY;
                // Takes the chart snapshot on every touch down, so a pan in progress always starts
                // from the range shown when the finger landed.
                maxX = lineChart.getTimeWindow();
                minY = lineChart.getMinimumY();
                maxY = lineChart.getMaximumY();
                // The hit radius is 2 × thermometerHalfWidth, so 100 px: 4·hw² equals (2·hw)². The
                // first thermometer within reach is selected, and then takes precedence: the
                // rulers stay unselected.
                for(Thermometer t : thermometers) {
                    int dx = t.getX() - touchX, dy = t.getY() - touchY;
                    if(dx * dx + dy * dy < 4 * thermometerHalfWidth * thermometerHalfWidth) {
                        selectedThermometer = t;
                        movingThermometer = true;
                        touchDx = dx;
                        touchDy = dy;
                        break;
                    }
                }
                // For each ruler the center is tested before the ends, so a short ruler whose ends
                // lie within 100 pixels of its center is grabbed as a whole. The first ruler that
                // matches wins.
                for(Thermoruler r : thermorulers) {
                    if(selectedThermometer != null)
                        break;
                    float dx = r.getXCenter() - touchX, dy = r.getYCenter() - touchY;
                    if(dx * dx + dy * dy < 4 * thermometerHalfWidth * thermometerHalfWidth) {
                        selectedThermoruler = r;
                        movingThermoruler = true;
                        touchDx = dx;
                        touchDy = dy;
                        break;
                    }
                    dx = r.getX1() - touchX;
                    dy = r.getY1() - touchY;
                    if(dx * dx + dy * dy < 4 * thermometerHalfWidth * thermometerHalfWidth) {
                        selectedThermoruler = r;
                        movingThermorulerEnd1 = true;
                        touchDx = dx;
                        touchDy = dy;
                        break;
                    }
                    dx = r.getX2() - touchX;
                    dy = r.getY2() - touchY;
                    if(dx * dx + dy * dy < 4 * thermometerHalfWidth * thermometerHalfWidth) {
                        selectedThermoruler = r;
                        movingThermorulerEnd2 = true;
                        touchDx = dx;
                        touchDy = dy;
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(selectedThermometer != null) {
                    // keep the thermometer's point inside the image area
                    int x = (int)(touchX + touchDx), y = (int)(touchY + touchDy);
                    // Clamps x to 0 … width − 1 and y to the image band. With offset 555 and
                    // actualHeight 810, y is held between 555 and 1364.
                    if(x < 0)
                        x = 0;
                    else if(x > getWidth() - 1)
                        x = getWidth() - 1;
                    if(y < getVerticalOffset())
                        y = getVerticalOffset();
                    else if(y > getVerticalOffset() + getActualHeight() - 1)
                        y = getVerticalOffset() + getActualHeight() - 1;
                    selectedThermometer.setX(x);
                    selectedThermometer.setY(y);
                    // Notifies the activity of the new position, then points the isotherm
                    // highlight at the thermometer's current reading. A NaN reading means there is
                    // no value to select.
                    activity.updateThermometer(selectedThermometer);
                    movingThermometer = true;
                    float value = selectedThermometer.getCurrentReading();
                    if(!Float.isNaN(value))
                        contourMap.selectIsotherm(value);
                    invalidate();
                }
                else if(selectedThermoruler != null) {
                    float x = touchX + touchDx;
                    float y = touchY + touchDy;
                    // Moves the whole ruler by placing its center, clamped so both ends stay in x
                    // 0 … width and y within the image band.
                    if(movingThermoruler) {
                        float minX = 0;
                        float maxX = getWidth();
                        float minY = getVerticalOffset();
                        float maxY = getHeight() - minY;
                        float xCenter = selectedThermoruler.getXCenter();
                        float yCenter = selectedThermoruler.getYCenter();
                        float x1 = selectedThermoruler.getX1() - xCenter;
                        float y1 = selectedThermoruler.getY1() - yCenter;
                        float x2 = selectedThermoruler.getX2() - xCenter;
                        float y2 = selectedThermoruler.getY2() - yCenter;
                        // After these swaps, x1 and y1 are the smaller offsets from the center
                        // whichever end is which, so the domains below stay correct for rulers in
                        // any direction.
                        if(x1 > x2) {
                            float t = x1;
                            x1 = x2;
                            x2 = t;
                        }
                        if(y1 > y2) {
                            float t = y1;
                            y1 = y2;
                            y2 = t;
                        }
                        // The center can range from the left edge minus the smaller x offset to
                        // the right edge minus the larger one. For ends at center ±200 on a
                        // 1080-pixel view, the center stays between 200 and 880.
                        float xDomainMin = minX - x1;
                        float xDomainMax = maxX - x2;
                        if(x < xDomainMin)
                            x = xDomainMin;
                        else if(x > xDomainMax)
                            x = xDomainMax;
                        float yDomainMin = minY - y1;
                        float yDomainMax = maxY - y2;
                        if(y < yDomainMin)
                            y = yDomainMin;
                        else if(y > yDomainMax)
                            y = yDomainMax;
                        selectedThermoruler.setXCenter(x);
                        selectedThermoruler.setYCenter(y);
                        activity.updateThermoruler(selectedThermoruler);
                    }
                    else if(movingThermorulerEnd1) {
                        // A dragged end may lie on the outer edge itself (x equal to the width, y
                        // equal to the band bottom), while a thermometer is kept one pixel inside.
                        if(x < 0)
                            x = 0;
                        else if(x > getWidth())
                            x = getWidth();
                        if(y < getVerticalOffset())
                            y = getVerticalOffset();
                        else if(y > getHeight() - getVerticalOffset())
                            y = getHeight() - getVerticalOffset();
                        selectedThermoruler.setX1Y1((int)x, (int)y);
                        activity.updateThermoruler(selectedThermoruler);
                    }
                    else if(movingThermorulerEnd2) {
                        if(x < 0)
                            x = 0;
                        else if(x > getWidth())
                            x = getWidth();
                        if(y < getVerticalOffset())
                            y = getVerticalOffset();
                        else if(y > getHeight() - getVerticalOffset())
                            y = getHeight() - getVerticalOffset();
                        selectedThermoruler.setX2Y2((int)x, (int)y);
                        activity.updateThermoruler(selectedThermoruler);
                    }
                    invalidate();
                }
                else if(touchX < lineChart.getMarginLeft() + 20) {
                    singleTapY = true;
                }
                else if(touchY > (getHeight() + lineChart.getGraphHeight()) / 2 - 20) {
                    singleTapX = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if(selectedThermometer != null) {
                    if(movingThermometer) {
                        // Dropping within 100 pixels of the trash icon center removes the
                        // thermometer. The index is logged first, because removal changes the
                        // list.
                        int dx = trashCan.centerX() - touchX, dy = trashCan.centerY() - touchY;
                        if(dx * dx + dy * dy < 4 * thermometerHalfWidth * thermometerHalfWidth) {
                            activity.startLogGroup();
                            activity.logProperty("Name", "View");
                            activity.logSeparator();
                            activity.logProperty("Action", "Remove Thermometer");
                            activity.logSeparator();
                            activity.logProperty("Index", thermometers.indexOf(selectedThermometer));
                            activity.finishLogGroup();
                            removeThermometer(selectedThermometer);
                        }
                        else {
                            activity.startLogGroup();
                            activity.logProperty("Name", "View");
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
                }
                else if(selectedThermoruler != null) {
                    // Only whole-ruler drags can be trashed or logged. Releasing an endpoint just
                    // clears the selection.
                    if(movingThermoruler) {
                        int dx = trashCan.centerX() - touchX, dy = trashCan.centerY() - touchY;
                        if(dx * dx + dy * dy < 4 * thermometerHalfWidth * thermometerHalfWidth) {
                            activity.startLogGroup();
                            activity.logProperty("Name", "View");
                            activity.logSeparator();
                            activity.logProperty("Action", "Remove Thermoruler");
                            activity.logSeparator();
                            activity.logProperty("Index", thermorulers.indexOf(selectedThermoruler));
                            activity.finishLogGroup();
                            removeThermoruler(selectedThermoruler);
                        }
                        else {
                            activity.startLogGroup();
                            activity.logProperty("Name", "View");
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
                }
                else {
                    // A release with nothing selected repeats the edge-band test, so the pan is
                    // applied and then logged.
                    if(touchX < lineChart.getMarginLeft() + 20)
                        singleTapY = true;
                    else if(touchY > (getHeight() + lineChart.getGraphHeight()) / 2 - 20)
                        singleTapX = true;
                    singleTap = true;
                }
                // All drag flags are cleared on every release, before the checks below, so a
                // finished drag no longer consumes events.
                movingThermometer = false;
                movingThermoruler = false;
                movingThermorulerEnd1 = false;
                movingThermorulerEnd2 = false;
                // Undoes any isotherm highlight that the thermometer drag selected.
                contourMap.restoreDefaultBounds();
                break;
        }
        // While an item is being dragged, the gesture detectors are skipped, so dragging neither
        // opens the menu nor moves the chart.
        if(movingThermometer || movingThermoruler || movingThermorulerEnd1 || movingThermorulerEnd2)
            return true;
        // If the gesture detector reports the event as handled, the chart logic below does not
        // run.
        if(gestureDetector.onTouchEvent(ev))
            return true;
        if(lineChart.getType() != LineChart.NONE) {
            if(singleTapY) {
                // pan relative to the range captured at touch down
                float deltaY = maxY - minY;
                // Shifts the snapshot range by the drag as a fraction of the graph height. For a
                // range of 20 to 40 on a 400-pixel graph, dragging 100 pixels down gives 0.25 × 20
                // = 5, so the range becomes 25 to 45 and is then clamped to the camera limits.
                float diff = touchY - touchDownY;
                float ry = diff / lineChart.getGraphHeight();
                float newMinY = Math.max(minY + ry * deltaY, ThermalCameraActivity.getMinimumTemperature());
                float newMaxY = Math.min(maxY + ry * deltaY, ThermalCameraActivity.getMaximumTemperature());
                // Keeps at least a one-degree span when clamping squeezes the range.
                if(Math.abs(newMaxY - newMinY) < 1)
                    newMaxY = newMinY + 1;
                lineChart.setMinimumY(newMinY);
                lineChart.setMaximumY(newMaxY);
                // Each move event updates the chart, but only the release event writes a log
                // entry.
                if(singleTap) {
                    activity.startLogGroup();
                    activity.logProperty("Name", "Graph");
                    activity.logSeparator();
                    activity.logProperty("Action", "Pan");
                    activity.logSeparator();
                    activity.logProperty("Axis", "Y");
                    activity.logSeparator();
                    activity.logProperty("Minimum", lineChart.getMinimumY());
                    activity.logSeparator();
                    activity.logProperty("Maximum", lineChart.getMaximumY());
                    activity.finishLogGroup();
                }
            }
            else if(singleTapX) {
                // X panning only applies to temperature-versus-time charts. Other chart types
                // ignore the bottom band. Events outside both bands go to the pinch detector
                // instead.
                if(lineChart.getType() == LineChart.TEMPERATURE_VS_TIME) {
                    // Dragging right shortens the window and dragging left lengthens it. A
                    // 300-second window dragged 200 pixels right on an 800-pixel graph becomes 300
                    // − 0.25 × 300 = 225 seconds.
                    int diff = touchX - touchDownX;
                    float rx = diff / (float)lineChart.getGraphWidth();
                    float timeWindow = maxX - rx * maxX;
                    // Limits the time window to between 30 and 1200 seconds.
                    if(timeWindow > 1200)
                        timeWindow = 1200;
                    lineChart.setTimeWindow(Math.max(30, (int)timeWindow));
                    if(singleTap) {
                        activity.startLogGroup();
                        activity.logProperty("Name", "Graph");
                        activity.logSeparator();
                        activity.logProperty("Action", "Pan");
                        activity.logSeparator();
                        activity.logProperty("Axis", "X");
                        activity.logSeparator();
                        activity.logProperty("Maximum", lineChart.getTimeWindow());
                        activity.finishLogGroup();
                    }
                }
            }
            else
                scaleGestureDetector.onTouchEvent(ev);
        }
        else {
            // With no chart shown, a release with nothing selected is only logged, with its down
            // and up positions.
            if(singleTap) {
                activity.startLogGroup();
                activity.logProperty("Name", "View");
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
        // After the connection check, every event is consumed, so this view receives the whole
        // gesture.
        return true;
    }

    /*--------------------------------------------------------------------------------------------------
        Method:clearGraph
        Purpose: clear all data queued for graphing
        Returns: n/a
     --------------------------------------------------------------------------------------------------*/
    public void clearGraph() {
        // Clears the series held by each thermometer and ruler, then resets the chart. The items
        // stay in place.
        for(Thermometer t : thermometers)
            t.clearData();
        for(Thermoruler r : thermorulers)
            r.clearData();
        lineChart.reset();
    }

    /*--------------------------------------------------------------------------------------------------
        Method:addThermometer
        Purpose: add a thermometer at the current touch point
        Returns: n/a
     --------------------------------------------------------------------------------------------------*/
    public void addThermometer() {
        // Places the new thermometer at the last touch point stored by onTouchEvent.
        Thermometer t = new Thermometer(touchX, touchY);
        thermometers.add(t);
        invalidate();
    }

    /*--------------------------------------------------------------------------------------------------
        Method:addThermometer
        Purpose: add a thermometer instance provided
        Arguments: thermometer (Thermometer) - thermometer instance to add
        Returns: n/a
     --------------------------------------------------------------------------------------------------*/
    public void addThermometer(Thermometer thermometer) {
        // Duplicates are not checked. The same instance added twice would be drawn twice, with
        // both copies labelled by its first index.
        thermometers.add(thermometer);
        invalidate();
    }

    /*--------------------------------------------------------------------------------------------------
        Method:getSelectedThermometer
        Purpose: provide the selected thermometer
        Returns: (Thermometer) - selected thermometer
     --------------------------------------------------------------------------------------------------*/
    public Thermometer getSelectedThermometer() {
        return selectedThermometer;
    }

    /*--------------------------------------------------------------------------------------------------
        Method:removeThermometer
        Purpose: remove a thermometer instance provided
        Arguments: thermometer (Thermometer) - thermometer instance to remove
        Returns: n/a
     --------------------------------------------------------------------------------------------------*/
    public void removeThermometer(Thermometer thermometer) {
        // Clears the thermometer's data before it leaves the list. A null argument is ignored.
        if(thermometer != null) {
            thermometer.clearData();
            thermometers.remove(thermometer);
            invalidate();
        }
    }

    /*--------------------------------------------------------------------------------------------------
        Method:clearThermometers
        Purpose: remove all thermometer instances
        Returns: n/a
     --------------------------------------------------------------------------------------------------*/
    public void clearThermometers() {
        // Clears each thermometer's data, then empties the list and redraws.
        for(Thermometer t : thermometers)
            t.clearData();
        thermometers.clear();
        invalidate();
    }

    /*--------------------------------------------------------------------------------------------------
        Method:getThermometers
        Purpose: provide the list of thermometer instances
        Returns: (ArrayList<Thermometer>)
     --------------------------------------------------------------------------------------------------*/
    public ArrayList<Thermometer> getThermometers() {
        // Returns the view's own list, so changes a caller makes to it show up in the next draw
        // and hit test.
        return thermometers;
    }

    /*--------------------------------------------------------------------------------------------------
        Method:addThermoruler
        Purpose: add a thermoruler at the current touch point
        Returns: n/a
     --------------------------------------------------------------------------------------------------*/
    public void addThermoruler() {
        // A new ruler is horizontal and 400 pixels long, centered on the last touch point.
        Thermoruler r = new Thermoruler(touchX - 200, touchY, touchX + 200, touchY);
        thermorulers.add(r);
        invalidate();
    }

    /*--------------------------------------------------------------------------------------------------
        Method:addThermoruler
        Purpose: add a thermoruler instance provided
        Arguments: thermoruler (Thermoruler) - thermoruler instance to add
        Returns: n/a
     --------------------------------------------------------------------------------------------------*/
    public void addThermoruler(Thermoruler thermoruler) {
        // Like the thermometer variant, this neither copies nor checks for duplicates.
        thermorulers.add(thermoruler);
        invalidate();
    }

    /*--------------------------------------------------------------------------------------------------
        Method:getSelectedThermoruler
        Purpose: provide the selected thermoruler
        Returns: (Thermoruler) - selected thermoruler
     --------------------------------------------------------------------------------------------------*/
    public Thermoruler getSelectedThermoruler() {
        return selectedThermoruler;
    }

    /*--------------------------------------------------------------------------------------------------
        Method:removeThermoruler
        Purpose: remove the thermoruler provided
        Arguments: thermoruler (Thermoruler) - thermoruler to remove
        Returns: n/a
     --------------------------------------------------------------------------------------------------*/
    public void removeThermoruler(Thermoruler thermoruler) {
        // Clears the ruler's data before it leaves the list. A null argument is ignored.
        if(thermoruler != null) {
            thermoruler.clearData();
            thermorulers.remove(thermoruler);
            invalidate();
        }
    }

    /*--------------------------------------------------------------------------------------------------
        Method:clearThermorulers
        Purpose: remove all thermoruler instances
        Returns: n/a
     --------------------------------------------------------------------------------------------------*/
    public void clearThermorulers() {
        // Clears each ruler's data, then empties the list and redraws.
        for(Thermoruler r : thermorulers)
            r.clearData();
        thermorulers.clear();
        invalidate();
    }

    /*--------------------------------------------------------------------------------------------------
        Method:getThermorulers
        Purpose: provide the list of thermoruler instances
        Returns: (ArrayList<Thermoruler>)
     --------------------------------------------------------------------------------------------------*/
    public ArrayList<Thermoruler> getThermorulers() {
        // Returns the live list, shared with drawing and hit testing.
        return thermorulers;
    }

    /*--------------------------------------------------------------------------------------------------
        Methods:getLabelBackground, setLabelBackground
        Property methods for the background flag for text items
     --------------------------------------------------------------------------------------------------*/
    public boolean getLabelBackground() {
        return labelBackground;
    }

    public void setLabelBackground(boolean bg) {
        // Passes the flag on so the chart's labels match the view's own labels.
        labelBackground = bg;
        lineChart.setLabelBackground(bg);
    }

    /*--------------------------------------------------------------------------------------------------
        Methods:getShowHeatmapScale, setShowHeatmapScale
        Property methods for the heatmap scale visibility
     --------------------------------------------------------------------------------------------------*/
    public boolean getShowHeatmapScale() {
        return showHeatmapScale;
    }

    public void setShowHeatmapScale(boolean isShown) {
        // The scale bar also needs a non-null gradientPaint before it is drawn.
        this.showHeatmapScale = isShown;
    }

    /*--------------------------------------------------------------------------------------------------
        Methods:getShowIsotherms, setShowIsotherms
        Property methods for the isotherm visibility
     --------------------------------------------------------------------------------------------------*/
    public boolean getShowIsotherms() {
        return showIsotherms;
    }

    public void setShowIsotherms(boolean isShown) {
        // Changes only the flag; isotherm data comes from setDataForIsotherms.
        this.showIsotherms = isShown;
    }

    /*--------------------------------------------------------------------------------------------------
        Method:setDataForIsotherms
        Purpose: provide the image data from which isotherms will be created
        Arguments: data (int[]) - image values
                   w (int) - image width
                   h (int) - image height
        Returns: n/a
     --------------------------------------------------------------------------------------------------*/
    public void setDataForIsotherms(int[] data, int w, int h) {
        // Passes the raw image values to the contour map, which the isotherm layer then draws when
        // enabled.
        contourMap.setData(data, w, h);
    }

    /*--------------------------------------------------------------------------------------------------
        Methods:getIsothermResolution, setIsothermResolution
        Property methods for the distance between isotherm values
     --------------------------------------------------------------------------------------------------*/
    public float getIsothermResolution() {
        // Read from the contour map alone, although the setter below also sets the histogram.
        return contourMap.getStep();
    }

    public void setIsothermResolution(float dt) {
        // Sets the same step on the isotherms and the histogram, so their levels and bins stay in
        // step.
        contourMap.setStep(dt);
        histogram.setStep(dt);
    }

    /*--------------------------------------------------------------------------------------------------
        Methods:getShowHistogram, setShowHistogram
        Property methods for the histogram visibility
     --------------------------------------------------------------------------------------------------*/
    public boolean getShowHistogram() {
        return showHistogram;
    }

    public void setShowHistogram(boolean isShown) {
        // Changes only the flag; histogram data comes from setDataForHistogram.
        showHistogram = isShown;
    }

    /*--------------------------------------------------------------------------------------------------
        Method:setDataForHistogram
        Purpose: provide the image data for which a histogram will be computed
        Arguments: data (int[]) - image values
                   w (int) - image width
                   h (int) - image height
        Returns: n/a
     --------------------------------------------------------------------------------------------------*/
    public void setDataForHistogram(int[] data, int w, int h) {
        // Passes the raw image values to the histogram for the next draw.
        histogram.setData(data, w, h);
    }

    /*--------------------------------------------------------------------------------------------------
        Methods:getShowGeotags, setShowGeotags
        Property methods for the geotag visibility
     --------------------------------------------------------------------------------------------------*/
    public boolean getShowGeotags() {
        return showGeotags;
    }

    public void setShowGeotags(boolean isShown) {
        // Even with this flag on, geotags also need a location fix, an orientation and a tag in
        // range.
        this.showGeotags = isShown;
    }

    /*--------------------------------------------------------------------------------------------------
        Methods:getDetectBlobs, setDetectBlobs
        Property methods for the blob detection visibility
     --------------------------------------------------------------------------------------------------*/
    public boolean getDetectBlobs() {
        return detectBlobs;
    }

    public void setDetectBlobs(boolean detect) {
        // Only switches the blob layer on or off in onDraw; the data still comes through
        // setDataForBlobDetector.
        detectBlobs = detect;
    }

    /*--------------------------------------------------------------------------------------------------
        Methods:isInnermostBlob, setInnermostBlob
        Property methods for the isInnermost flag
     --------------------------------------------------------------------------------------------------*/
    public boolean isInnermostBlob() {
        // This and the blob methods below hold no state of their own and read or write the blob
        // detector directly.
        return blobDetector.isInnerMost();
    }

    public void setInnermostBlob(boolean innermost) {
        blobDetector.setInnerMost(innermost);
    }

    /*--------------------------------------------------------------------------------------------------
        Method:setDataForBlobDetector
        Purpose: provide the image data in which blobs will be detected
        Arguments: data (int[]) - image values
                   w (int) - image width
                   h (int) - image height
        Returns: n/a
     --------------------------------------------------------------------------------------------------*/
    public void setDataForBlobDetector(int[] data, int w, int h) {
        // Passes the raw image values to the blob detector.
        blobDetector.setData(data, w, h);
    }

    /*--------------------------------------------------------------------------------------------------
        Methods:getBlobStep, setBlobStep
        Property methods for the blob detection step
     --------------------------------------------------------------------------------------------------*/
    public float getBlobStep() {
        return blobDetector.getStep();
    }

    public void setBlobStep(float dt) {
        // Passes the step straight to the blob detector.
        blobDetector.setStep(dt);
    }

    /*--------------------------------------------------------------------------------------------------
        Methods:getBlobAutofit, setBlobAutofit
        Property methods for the flag value
     --------------------------------------------------------------------------------------------------*/
    public boolean getBlobAutofit() {
        return blobDetector.getAutofit();
    }

    public void setBlobAutofit(boolean newValue) {
        // Passes the autofit flag straight to the blob detector.
        blobDetector.setAutofit(newValue);
    }

    /*--------------------------------------------------------------------------------------------------
        Methods:getBlobLowerBound, setBlobLowerBound
        Property methods for the lower bound
     --------------------------------------------------------------------------------------------------*/
    public float getBlobLowerBound() {
        return blobDetector.getLowerBound();
    }

    public void setBlobLowerBound(float value) {
        // Passes the lower bound straight to the blob detector.
        blobDetector.setLowerBound(value);
    }

    /*--------------------------------------------------------------------------------------------------
        Methods:getBlobUpperBound, setBlobUpperBound
        Property methods for the upper bound
     --------------------------------------------------------------------------------------------------*/
    public float getBlobUpperBound() {
        return blobDetector.getUpperBound();
    }

    public void setBlobUpperBound(float value) {
        // Passes the upper bound straight to the blob detector.
        blobDetector.setUpperBound(value);
    }
}
