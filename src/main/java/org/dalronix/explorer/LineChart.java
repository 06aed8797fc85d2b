/*
 * Draws a temperature line chart over a parent view: a framed plot area with tick labels, axis
 * titles and an optional grid, then either temperature against time for each thermometer or
 * temperature against position (x, y or distance from the image center) for thermometers and
 * thermorulers. draw() lays out the margins and plot rectangle and stores graphWidth, graphHeight,
 * minimumY2 and maximumY2, then picks a drawing routine by type; those routines read the stored
 * fields, so they depend on draw() having set them earlier in the same pass. Each series collects
 * its screen points in the shared symbolPointStore, which drawSymbols or the highlight code reads
 * and which is cleared before the next series. Per-series color, width and symbol come from maps
 * keyed by thermometer or thermoruler, with chart defaults or the list position used when a key is
 * absent.
 */
package org.dalronix.explorer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Overrides getLineColor and setLineColor from OverlayGraph; every other member shown here is this
 * class's own.
 */
public class LineChart extends OverlayGraph {

    /**
     * Chart modes held in type. draw() treats every value from TEMPERATURE_VS_X upward as a space
     * graph when deciding whether to draw thermorulers, so the numeric order of these constants
     * matters.
     */
    final static byte NONE = 0;
    final static byte TEMPERATURE_VS_TIME = 1;
    final static byte TEMPERATURE_VS_X = 2;
    final static byte TEMPERATURE_VS_Y = 3;
    final static byte TEMPERATURE_VS_R = 4;

    /**
     * Static, so one formatter is shared by all charts; the constructor limits it to one fraction
     * digit, so a tick value of 12.34 prints as 12.3.
     */
    static DecimalFormat formatter = new DecimalFormat();

    /**
     * Starts as a time graph, and the initial x range 0 to 50 and the title "Time (s)" match that
     * mode, although the constructor never calls setType.
     */
    private byte type = TEMPERATURE_VS_TIME;

    /**
     * The add methods refuse duplicates, so each probe appears once; a probe's position in its
     * list gives its label number (T1, L2, ...) and its default symbol.
     */
    private ArrayList<Thermometer> thermometers;
    private ArrayList<Thermoruler> thermorulers;

    /**
     * Per-series color overrides; a probe with no entry is drawn in defaultLineColor.
     */
    private Map<Thermometer, Integer> thermometerLineColors;
    private Map<Thermoruler, Integer> thermorulerLineColors;

    /**
     * Per-series stroke widths; a probe with no entry is drawn with defaultLineWidth.
     */
    private Map<Thermometer, Integer> thermometerLineWidths;
    private Map<Thermoruler, Integer> thermorulerLineWidths;

    /**
     * Values select a shape in drawSymbols: 0 to 5 are filled shapes, 6 to 11 the same shapes
     * outlined. With no entry, the probe's list index is used.
     */
    private Map<Thermometer, Integer> thermometerSymbols; //index is the marker
    private Map<Thermoruler, Integer> thermorulerSymbols; //index is the marker

    /**
     * One path object reused for every series and trace; each routine resets it before building a
     * new line.
     */
    private Path path;

    /**
     * Screen coordinates of the series being drawn. The graph routines fill it, drawSymbols, the
     * labels and the highlight read it by position, and it must be cleared before the next series
     * or that series would repeat the previous one's symbols.
     */
    private ArrayList<PointF> symbolPointStore;

    private Paint textPaint;
    private Paint textBackgroundPaint;
    private Paint labelPaint;
    private Paint linePaint;
    private Paint thinLinePaint;
    private Paint tickmarkPaint;
    private Paint gridPaint;
    private Paint windowPaint;
    private Paint solidSymbolPaint;
    private Paint emptySymbolPaint;
    private Paint highlightSymbolPaint;
    private Paint highlightLinePaint;

    private View parent;

    /**
     * Index of the selected time step within a series' samples, or -1. It is not range-checked
     * when set; each drawing routine compares it with its own series size.
     */
    private int selectedPointIndex = -1; //not selected

    /**
     * Whether to display a trace for every time step on the space graph
     * or only the data points of the selected time.
     */
    private boolean spaceGraphTraces;

    /**
     * First sample index the unscrolled time graph plots; the constructor raises it to 1 when the
     * parent is a ThermalImageView, so sample 0 is skipped there.
     */
    private int firstPointIndex = 0;

    /**
     * Width of the time axis in seconds; setTimeWindow and setType keep maximumX equal to it for
     * time graphs.
     */
    private int timeWindow = 50;
    private float minimumX = 0;
    private float maximumX = 50;
    /**
     * Seconds per selected index, used only for scrolled time graphs to test whether the selected
     * step still falls inside the visible window; 0 or less means that test fails.
     */
    private float frameTimestep;
    /**
     * Temperature range of the y axis in the data's own unit; draw() converts it to
     * minimumY2/maximumY2 for display.
     */
    private float minimumY = 0;
    private float maximumY = 50;
    /**
     * Y range in the unit being displayed (Fahrenheit when MainActivity.useFahrenheit is set),
     * recomputed at the start of every draw() and used by all point mappings.
     */
    private float minimumY2;
    private float maximumY2;
    /**
     * Running extremes of plotted values, starting at opposite ends of the float range so the
     * first value replaces both; reset() restores these starting values.
     */
    private float ymax = -Float.MAX_VALUE;
    private float ymin = Float.MAX_VALUE;

    private String titleAxisX = "Time (s)";
    private String titleAxisY = "y";

    /**
     * Symbol radius in pixels; 0 turns symbols off in every routine that checks symbolRadius > 0.
     */
    private int symbolRadius = 8; //0 means no symbol, 1 is the smallest size
    /**
     * While true, every symbol draw rebuilds the cached symbol paths; only setSymbolRadius changes
     * it.
     */
    private boolean symbolRadiusChanged;
    /**
     * Draw a symbol on every nth stored point; see shouldDrawSymbol.
     */
    private int symbolSpacing = 1; //1 is the normal spacing, 2 is twice the spacing
    /**
     * Pixel width the x axis title is fitted to and centered with; setType chooses 150 for time
     * and 250 for the space modes.
     */
    private int desireTitleLength = 150;

    /**
     * When false, draw() skips both sets of grid lines.
     */
    private boolean drawGrid = true;

    /**
     * Base margins; draw() adds shiftY to the top and subtracts it from the bottom so the plot is
     * centered when the canvas is taller than the image.
     */
    private int marginTopOriginal = 100;
    private int marginTop = 100;
    private int marginBottomOriginal = 120;
    private int marginBottom = 120;
    private int marginLeft = 120;
    private int marginRight = 50;
    /**
     * Number of intervals per axis; the tick loops run from 0 to this value inclusive, giving one
     * more tick than intervals.
     */
    private int numberOfTickmarksX = 10;
    private int numberOfTickmarksY = 5;
    /**
     * When true, a black box is painted behind each T or L label so it stays readable over lines.
     */
    private boolean labelBackground = true;

    /**
     * Plot area size in pixels, set by draw() and read by every mapping from data to screen.
     */
    private int graphWidth;
    private int graphHeight;

    private int defaultLineColor = Color.WHITE;
    private int defaultLineWidth = 4;

    /**
     * Cached symbol paths built by IconFactory. The plain ones serve series symbols and legends;
     * the Lg ones are larger outlines for the highlighted time-graph point.
     */
    private Path rhombusPath;
    private Path rhombusPathLg;
    private Path triangleDownPath;
    private Path triangleDownPathLg;
    private Path triangleUpPath;
    private Path triangleUpPathLg;
    private Path starPath;
    private Path starPathLg;

    /**
     * Stores the parent view, whose size defines the x range of the space graphs, and builds empty
     * collections and the paints used by the drawing routines.
     */
    public LineChart(View parent) {
        this.parent = parent;

        // A ThermalImageView parent makes the time graph start at sample 1 instead of 0.
        if (parent instanceof ThermalImageView) {
            this.firstPointIndex = 1;
        }

        thermometers = new ArrayList<Thermometer>();
        thermorulers = new ArrayList<Thermoruler>();

        thermometerLineColors = new HashMap<Thermometer, Integer>();
        thermorulerLineColors = new HashMap<Thermoruler, Integer>();

        thermometerLineWidths = new HashMap<Thermometer, Integer>();
        thermorulerLineWidths = new HashMap<Thermoruler, Integer>();

        thermometerSymbols = new HashMap<Thermometer, Integer>();
        thermorulerSymbols = new HashMap<Thermoruler, Integer>();

        path = new Path();

        symbolPointStore = new ArrayList<PointF>();

        // Because formatter is static, this setting applies to every chart instance.
        formatter.setMaximumFractionDigits(1);

        //--------------------------------------------------
        // Setup paint brushes
        //--------------------------------------------------
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.LTGRAY);

        textBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textBackgroundPaint.setStyle(Paint.Style.FILL);
        textBackgroundPaint.setColor(Color.BLACK);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(Color.LTGRAY);
        labelPaint.setTextSize(40);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4);
        linePaint.setColor(Color.WHITE);

        // Used for older traces; setLinePaintColor gives it the series color at half opacity, and
        // its 1 px width is never changed by setLinePaintWidth.
        thinLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thinLinePaint.setStyle(Paint.Style.STROKE);
        thinLinePaint.setStrokeWidth(1);
        thinLinePaint.setColor(Color.WHITE);

        tickmarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickmarkPaint.setStyle(Paint.Style.STROKE);
        tickmarkPaint.setStrokeWidth(4);
        tickmarkPaint.setColor(Color.WHITE);

        // No stroke width is set, so the Paint default (hairline) is used for grid lines.
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(Color.DKGRAY);

        windowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        windowPaint.setStyle(Paint.Style.STROKE);
        windowPaint.setColor(Color.LTGRAY);

        solidSymbolPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        solidSymbolPaint.setStyle(Paint.Style.FILL);
        solidSymbolPaint.setColor(Color.LTGRAY);

        emptySymbolPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        emptySymbolPaint.setStyle(Paint.Style.STROKE);
        emptySymbolPaint.setStrokeWidth(4);
        emptySymbolPaint.setColor(Color.WHITE);

        // Yellow outline for the enlarged marker at the selected time-graph point.
        highlightSymbolPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightSymbolPaint.setStyle(Paint.Style.STROKE);
        highlightSymbolPaint.setStrokeWidth(4);
        highlightSymbolPaint.setColor(Color.YELLOW);

        // Yellow vertical line through the selected time-graph point, spanning the full plot
        // height.
        highlightLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightLinePaint.setStyle(Paint.Style.STROKE);
        highlightLinePaint.setColor(Color.YELLOW);
    }

    public byte getType() {
        return this.type;
    }

    /**
     * type is one of NONE, TEMPERATURE_VS_TIME,
     * TEMPERATURE_VS_X, TEMPERATURE_VS_Y or TEMPERATURE_VS_R
     *
     * @param type one of NONE, TEMPERATURE_VS_TIME, TEMPERATURE_VS_X, TEMPERATURE_VS_Y or TEMPERATURE_VS_R
     */
    public void setType(byte type) {
        this.type = type;

        // Each mode sets the x axis title and range; space modes use the parent's current size in
        // pixels, so calling setType again picks up a resized parent. NONE leaves the previous
        // title and range in place. reset() at the end clears the running y extremes in every
        // case.
        switch (this.type) {
            case NONE:
                break;
            case TEMPERATURE_VS_TIME:
                this.titleAxisX = "Time (s)";
                this.minimumX = 0;
                this.maximumX = timeWindow;
                this.desireTitleLength = 150;
                break;
            case TEMPERATURE_VS_X:
                this.titleAxisX = "X (normalized)";
                this.minimumX = 0;
                // The x range is the parent width in pixels, while draw() labels these modes'
                // ticks as fractions from 0 to 1.
                this.maximumX = this.getWidth();
                this.desireTitleLength = 250;
                break;
            case TEMPERATURE_VS_Y:
                this.titleAxisX = "Y (normalized)";
                this.minimumX = 0;
                this.maximumX = this.getHeight();
                this.desireTitleLength = 250;
                break;
            case TEMPERATURE_VS_R:
                this.titleAxisX = "R (normalized)";
                //R runs from the center to a corner of the image

                final float r = (float) Math.hypot(this.getWidth() / 2f, this.getHeight() / 2f);
                this.minimumX = 0;
                this.maximumX = r;
                this.desireTitleLength = 250;
                break;
        }
        this.reset();
    }

    boolean getSpaceGraphTraces() {
        return this.spaceGraphTraces;
    }

    /**
     * Chooses between one line for the selected step and one line for each step up to it on the
     * space graphs; read by draw() on the next pass.
     */
    void setSpaceGraphTraces(boolean traces) {
        this.spaceGraphTraces = traces;
    }

    public void setSelectedPointIndex(int selectedIndex) {
        this.selectedPointIndex = selectedIndex;
    }
    /**
     * Seconds per selected index; read only when a scrolled time graph decides whether to
     * highlight the selection.
     */
    public void setFrameTimestep(float frame_timestep) { this.frameTimestep = frame_timestep; }

    public int getTimeWindow() {
        return this.timeWindow;
    }

    public void setTimeWindow(int timeWindow) {
        // Sets maximumX right away whatever the current type, leaving minimumX as it is.
        this.timeWindow = timeWindow;
        this.maximumX = timeWindow;
    }

    public void addThermometer(Thermometer thermometer) {
        // contains() uses equals(), so adding the same probe twice leaves one entry.
        if (!this.thermometers.contains(thermometer)) {
            this.thermometers.add(thermometer);
        }
    }

    public void removeThermometer(Thermometer thermometer) {
        this.thermometers.remove(thermometer);
    }

    /**
     * Clears only the list; color, width and symbol entries for removed probes stay in their maps
     * and apply again if the probe is re-added.
     */
    public void removeAllThermometers() {
        this.thermometers.clear();
    }

    /**
     * Returns null instead of throwing when the index is outside the list.
     */
    public Thermometer getThermometer(int index) {
        if (index >= 0 && index < this.thermometers.size()) {
            return thermometers.get(index);
        }
        return null;
    }

    public void addThermoruler(Thermoruler thermoruler) {
        // Same duplicate rule as addThermometer.
        if (!this.thermorulers.contains(thermoruler)) {
            this.thermorulers.add(thermoruler);
        }
    }

    public void removeThermoruler(Thermoruler thermoruler) {
        this.thermorulers.remove(thermoruler);
    }

    public void removeAllThermorulers() {
        this.thermorulers.clear();
    }

    /**
     * Returns null for an out-of-range index.
     */
    public Thermoruler getThermoruler(int index) {
        if (index >= 0 && index < thermorulers.size()) {
            return thermorulers.get(index);
        }
        return null;
    }

    /* local getters needed when canvas height != view height */
    private int getHeight() {
        if (parent instanceof ThermalImageView) {
            return ((ThermalImageView) parent).getActualHeight();
        }
        return parent.getHeight();
    }
    /**
     * Width is taken from the parent view directly for every parent type.
     */
    private int getWidth() {
        return parent.getWidth();
    }
    /**
     * Amount subtracted from probe y coordinates in the space graphs so positions are measured
     * from the image top; 0 for other parents.
     */
    private int getVerticalOffset() {
        if (parent instanceof ThermalImageView) {
            return ((ThermalImageView) parent).getVerticalOffset();
        }
        return 0;
    }

    /**
     * Lays out the axes, then the data. Margins, graphWidth, graphHeight, minimumY2 and maximumY2
     * are written here before any data routine runs, and those routines rely on them.
     */
    protected void draw(Canvas canvas) {
        final int width = canvas.getWidth();
        final int height;
        final int shiftY;

        /* The drawing surface of ThermalImageView can be taller than the thermal image;
         * getActualHeight() returns the height of the thermal image. */
        if (parent instanceof ThermalImageView) {
            height = ((ThermalImageView) parent).getActualHeight();
            // Centers the image-height plot in a taller canvas: canvas 1200 and image 900 give
            // shiftY 150, so marginTop becomes 250 and marginBottom -30, and the plot spans y 250
            // to 930, which is the 100 to 780 band of the image moved down by 150.
            shiftY = (canvas.getHeight() - height) / 2;  //vertical center for thermal canvas
        } else {
            height = canvas.getHeight();
            shiftY = 0;
        }

        //shift the original margins to the vertical center
        marginTop = marginTopOriginal + shiftY;
        // marginBottom may go negative; height - marginBottom still gives the correct bottom edge
        // because height excludes the shift.
        marginBottom = marginBottomOriginal - shiftY;

        // Frame of the plot area drawn in windowPaint.
        canvas.drawRect(marginLeft, marginTop, width - marginRight, height - marginBottom, windowPaint);

        graphWidth = width - marginLeft - marginRight;
        graphHeight = height - marginTop - marginBottom;

        // Pixel spacing of ticks; a canvas 1080 wide gives graphWidth 910 and spacing 91 for 10
        // intervals.
        float graphOffsetX = (float) graphWidth / numberOfTickmarksX;
        float graphOffsetY = (float) graphHeight / numberOfTickmarksY;

        //paint tickmarks and label for x-axis
        for (int i = 0; i <= numberOfTickmarksX; i++) {
            canvas.drawLine(marginLeft + i * graphOffsetX, height - marginBottom - 10,
                    marginLeft + i * graphOffsetX, height - marginBottom, tickmarkPaint);

            float horizontalTickValue;
            switch (this.type) {
                case TEMPERATURE_VS_X:
                case TEMPERATURE_VS_Y:
                case TEMPERATURE_VS_R:
                    // fill as fraction of the width
                    horizontalTickValue = ((float) i / (float) this.numberOfTickmarksX);
                    break;
                default:
                    // Calculate horizontal axis tick values
                    horizontalTickValue = (minimumX + i * (maximumX - minimumX) / numberOfTickmarksX);
                    break;
            }
            final String label = formatter.format(horizontalTickValue);

            // Adjusts textPaint for the label before measureText is used to center the label under
            // its tick.
            Util.fitTextToHeight(textPaint, 20, label);
            canvas.drawText(label, marginLeft + i * graphOffsetX - textPaint.measureText(label) / 2,
                    height - marginBottom + 35, textPaint);
        }
        final String xAxisTitle = titleAxisX;
        // Centers a box of desireTitleLength pixels under the plot; the paint returned by
        // fitTextToWidth draws the title.
        canvas.drawText(xAxisTitle, marginLeft + (graphWidth - desireTitleLength) / 2.0f,
                height - marginBottom + 90, Util.fitTextToWidth(textPaint, desireTitleLength, xAxisTitle));

        //----------------------------------------
        // Paints y-axis label
        //----------------------------------------
        int labelPosX = marginLeft / 2, labelPosY = height / 2 + shiftY;
        // Rotating -90 degrees about the label point turns the text to read upward; the equal and
        // opposite rotate afterwards restores the canvas for the remaining drawing.
        canvas.rotate(-90, labelPosX, labelPosY);
        // Rebuilt on every draw so the unit follows MainActivity.useFahrenheit without a separate
        // update call.
        titleAxisY = "Temperature (°" + (MainActivity.useFahrenheit ? "F" : "C") + ")";
        canvas.drawText(titleAxisY, labelPosX - 100, labelPosY, textPaint);
        canvas.rotate(90, labelPosX, labelPosY);

        //paint tickmarks and label for y-axis
        minimumY2 = MainActivity.useFahrenheit ? Util.toFahrenheit(minimumY) : minimumY;
        maximumY2 = MainActivity.useFahrenheit ? Util.toFahrenheit(maximumY) : maximumY;
        for (int i = 0; i <= numberOfTickmarksY; i++) {
            canvas.drawLine(marginLeft, marginTop + i * graphOffsetY,
                    marginLeft + 10, marginTop + i * graphOffsetY, tickmarkPaint);

            //-----------------------------------------------
            // Calculate vertical axis tick values
            //-----------------------------------------------
            String tickValue = formatter.format(minimumY2 + (numberOfTickmarksY - i) * (maximumY2 - minimumY2) / numberOfTickmarksY);

            Util.fitTextToHeight(textPaint, 20, tickValue);
            canvas.drawText(tickValue, marginLeft - textPaint.measureText(tickValue) - 5, marginTop + i * graphOffsetY + 10, textPaint);
        }

        // Draw the vertical grid lines
        if (drawGrid) {
            // Vertical grid lines only at even interior ticks, so with 10 intervals they fall at
            // ticks 2, 4, 6 and 8.
            for (int i = 1; i < numberOfTickmarksX; i++) {
                if (i % 2 == 0) {
                    canvas.drawLine(marginLeft + i * graphOffsetX, marginTop,
                            marginLeft + i * graphOffsetX, height - marginBottom, gridPaint);
                }
            }
            // Draw the horizontal grid lines
            for (int i = 1; i < numberOfTickmarksY; i++) {
                canvas.drawLine(marginLeft, marginTop + i * graphOffsetY,
                        width - marginRight, marginTop + i * graphOffsetY, gridPaint);
            }
        }

        // Thermometer graphs are drawn only when at least one thermometer exists; the traces
        // routine reads thermometers.get(0), which this check keeps from failing.
        if (!thermometers.isEmpty()) {
            switch (this.type) {
                case NONE:
                    break;
                case TEMPERATURE_VS_TIME:
                    drawTimeGraph(canvas);
                    break;
                case TEMPERATURE_VS_X:
                case TEMPERATURE_VS_Y:
                case TEMPERATURE_VS_R:
                    if (spaceGraphTraces)
                        drawSpaceGraphForThermometersWithTraces(canvas);
                    else
                        drawSpaceGraphForThermometers(canvas);
                    break;
            }
        }

        // Thermorulers are drawn on the space graphs (T-x, T-y, T-r) only, and after the
        // thermometers so they sit on top.
        if (!thermorulers.isEmpty() && type >= TEMPERATURE_VS_X) {
            if (spaceGraphTraces) {
                drawSpaceGraphForThermorulersWithTraces(canvas);
            } else {
                drawSpaceGraphForThermorulers(canvas);
            }
        }
    }

    /**
     * Draws one temperature profile per thermoruler at a single time step: the selected step if it
     * is in range, otherwise the latest. Each measure point is placed by its position along the
     * chosen axis.
     */
    private void drawSpaceGraphForThermorulers(final Canvas canvas) {
        float fx, fy;
        int freezeIndex;
        // Re-applies the current mode so the x range follows the parent's present size; this also
        // resets ymin and ymax.
        setType(this.type);

        // Data units per pixel. For a 640 px wide image on a 910 px plot, xScale is about 0.703,
        // so a point at x = 320 lands about 455 px right of marginLeft.
        final float xScale = (maximumX - minimumX) / graphWidth;
        final float yScale = (maximumY2 - minimumY2) / graphHeight;
        final int verticalOffset = getVerticalOffset();

        for (Thermoruler thermoruler : thermorulers) {
            setLinePaintColor(getLineColor(thermoruler));
            setLinePaintWidth(getLineWidth(thermoruler));
            // Rulers with one time step or fewer are skipped entirely, including their symbols.
            if (thermoruler.size() > 1) {
                path.reset();
                final int lastIndex = thermoruler.size() - 1;
                // Out-of-range or missing selections fall back to the last step: with 10 steps, -1
                // or 12 gives 9, while 4 stays 4.
                freezeIndex = (this.selectedPointIndex == -1 || this.selectedPointIndex >= thermoruler.size()) ? lastIndex : this.selectedPointIndex;
                boolean isFirstPoint = true;

                // i index on point's in the thermoruler
                for (int i = 0; i < thermoruler.measurePoints(); i++) {
                    boolean isInBand = true;

                    // A measure point with no samples is left out of the line.
                    if (thermoruler.size(i) <= 0) {   //skip these data points
                        continue;
                    }

                    final float xPos;
                    switch (this.type) {
                        case TEMPERATURE_VS_Y:
                            // Flips y so the image top sits at the right end of the axis: with
                            // height 480 and offset 0, y = 80 maps to 400. Points at 0 or at the
                            // full height count as outside the band.
                            xPos = this.getHeight() - (thermoruler.getY(i) - verticalOffset);
                            // Check we're still in the window
                            isInBand = xPos > 0 && xPos < this.getHeight();
                            break;

                        case TEMPERATURE_VS_R:
                            // Distance from the image center, with no band check, since a point
                            // inside the image cannot be farther out than the corner distance set
                            // as maximumX.
                            xPos = (float) Math.hypot(thermoruler.getX(i) - (this.getWidth() / 2f),
                                    (thermoruler.getY(i) - verticalOffset - (this.getHeight() / 2f)));
                            break;

                        default:
                            xPos = thermoruler.getX(i);
                            // Check we're still in the window
                            isInBand = xPos > 0 && xPos < this.getWidth();
                            break;
                    }

                    // A skipped point does not start a new subpath; the next valid point is joined
                    // to the last valid one, so gaps are bridged by a straight line.
                    if(!isInBand)
                        continue;

                    float value = thermoruler.getValue(i, freezeIndex);
                    if (Float.isNaN(value)) {
                        continue;
                    }
                    if (MainActivity.useFahrenheit) {
                        value = Util.toFahrenheit(value);
                    }

                    // Maps data to pixels. With marginTop 100, graphHeight 500 and a range of 20
                    // to 30, yScale is 0.02 and a value of 25 gives fy = 100 + 500 - 250 = 350.
                    fx = marginLeft + (xPos - minimumX) / xScale;
                    fy = marginTop + graphHeight - (value - minimumY2) / yScale;

                    if (isFirstPoint) {
                        path.moveTo(fx, fy);
                        isFirstPoint = false;
                    } else {
                        path.lineTo(fx, fy);
                    }

                    //Draw symbol for each data point, e.g. circle, star, triangle
                    if (symbolRadius > 0) {
                        // Points are kept only when symbols are on; otherwise the store stays
                        // empty.
                        symbolPointStore.add(new PointF(fx, fy));
                    }
                }
                //Draw paths as lines
                canvas.drawPath(path, linePaint);

                //Draw symbol points over the lines
                if (symbolRadius > 0) {
                    final Integer symbolIndex = thermorulerSymbols.get(thermoruler);
                    // An explicit symbol choice wins; otherwise the ruler's list position picks
                    // the shape.
                    drawSymbols(canvas, (symbolIndex != null ? symbolIndex : thermorulers.indexOf(thermoruler)));
                    symbolPointStore.clear(); //prepare for next thermoruler
                }
            }
        }
        //Draw labels when there is more than 1 profile.
        if (thermorulers.size() > 1) {
            drawThermorulerLegends(canvas);
        }
    }

    /**
     * Draws, for each ruler, one profile per time step from 0 to selectedPointIndex: the selected
     * step with the full line and symbols, earlier ones with the thin half-transparent paint. With
     * no selection (-1) every step is skipped, so rulers contribute no lines, only the legend.
     */
    private void drawSpaceGraphForThermorulersWithTraces(final Canvas canvas) {
        float fx, fy;
        setType(this.type);
        final float xScale = (maximumX - minimumX) / graphWidth;
        final float yScale = (maximumY2 - minimumY2) / graphHeight;
        final int verticalOffset = getVerticalOffset();

        for (Thermoruler thermoruler : thermorulers) {
            setLinePaintColor(getLineColor(thermoruler));
            setLinePaintWidth(getLineWidth(thermoruler));
            if (thermoruler.size() > 1) {
                // one trace for every time step up to the selected one
                for (int i = 0; i < thermoruler.size(); i++) {
                    // Steps after the selection are skipped rather than ending the loop, so the
                    // loop still runs over every step.
                    if (i > this.selectedPointIndex) {
                        continue;
                    }
                    path.reset();
                    boolean isFirstPoint = true;

                    for (int k = 0; k < thermoruler.measurePoints(); k++) {
                        if (thermoruler.size(k) <= 0) {   //skip these data points
                            continue;
                        }

                        boolean isInBand = true;
                        final float xPos;
                        switch (this.type) {
                            case TEMPERATURE_VS_Y:
                                xPos = this.getHeight() - (thermoruler.getY(k) - verticalOffset);
                                isInBand = xPos > 0 && xPos < this.getHeight();
                                break;

                            case TEMPERATURE_VS_R:
                                xPos = (float) Math.hypot(thermoruler.getX(k) - (this.getWidth() / 2f),
                                        (thermoruler.getY(k) - verticalOffset - (this.getHeight() / 2f)));
                                break;

                            default:
                                xPos = thermoruler.getX(k);
                                isInBand = xPos > 0 && xPos < this.getWidth();
                                break;
                        }

                        // Check if the point position is within the graph
                        if (isInBand) {
                            // Reads measure point k at time step i, so each pass of the outer loop
                            // yields the profile for one moment.
                            float value = thermoruler.getValue(k, i);
                            if (Float.isNaN(value)) {
                                continue;
                            }

                            if (MainActivity.useFahrenheit) {
                                value = Util.toFahrenheit(value);
                            }

                            fx = marginLeft + (xPos - minimumX) / xScale;
                            fy = marginTop + graphHeight - (value - minimumY2) / yScale;

                            if (isFirstPoint) {
                                path.moveTo(fx, fy);
                                isFirstPoint = false;
                            } else {
                                path.lineTo(fx, fy);
                            }

                            //Symbols are only drawn for the selected time
                            if (symbolRadius > 0 && i == this.selectedPointIndex) {
                                symbolPointStore.add(new PointF(fx, fy));
                            }
                        }
                    }

                    //Draw paths
                    if (i == this.selectedPointIndex) {
                        canvas.drawPath(path, linePaint);

                        //Draw symbol points
                        if (symbolRadius > 0) {
                            final Integer symbolIndex = thermorulerSymbols.get(thermoruler);
                            drawSymbols(canvas, (symbolIndex != null ? symbolIndex : thermorulers.indexOf(thermoruler)));
                            symbolPointStore.clear(); //prepare for next thermoruler
                        }
                    } else {
                        // Earlier steps use thinLinePaint, whose color came from setLinePaintColor
                        // for this ruler.
                        canvas.drawPath(path, thinLinePaint);
                    }
                }
            }
        }
        //Draw labels when there is more than 1 profile.
        if (thermorulers.size() > 1) {
            drawThermorulerLegends(canvas);
        }
    }


    /**
     * Draws one trace per time step through every thermometer's position, using the sample count
     * of the first thermometer for all of them. The selected step gets the full line and large
     * symbols, other steps get thin lines and small open circles.
     */
    private void drawSpaceGraphForThermometersWithTraces(final Canvas canvas) {
        float fx, fy;
        setType(this.type);

        final int count = thermometers.get(0).size();
        if (count > 1) {
            final int verticalOffset = getVerticalOffset();
            // Small-circle radius for non-selected steps; integer division makes 8 give 4 and 3
            // give 1.
            final int R2 = symbolRadius/2;
            //paint temperature graph for each data point in monitoring time window
            final float xScale = (maximumX - minimumX) / graphWidth;
            final float yScale = (maximumY2 - minimumY2) / graphHeight;

            // i index on each line space trace
            for (int i = 0; i < count; i++) {
                path.reset();
                float prevDistance = Float.NaN;
                float prevPosition = Float.NaN;

                // j = index of thermometer in thermometers
                for (int j = 0; j < this.thermometers.size(); j++) {
                    Thermometer thermometer = this.thermometers.get(j);

                    // Color and width are set per thermometer, but the path is stroked after this
                    // loop, so each trace takes the color and width of the last thermometer in the
                    // list.
                    setLinePaintColor(getLineColor(thermometer));
                    setLinePaintWidth(getLineWidth(thermometer));

                    float value;

                    float position = thermometer.getX();
                    switch (this.type) {
                        case TEMPERATURE_VS_Y:
                            position = this.getHeight() - (thermometer.getY() - verticalOffset);
                            break;
                        case TEMPERATURE_VS_R:
                            position = (float) Math.hypot(thermometer.getX() - (this.getWidth() / 2f), (thermometer.getY() - verticalOffset - (this.getHeight() / 2f)));
                            break;
                        default:
                            break;
                    }

                    // Start a new segment when the gap to the previous thermometer is much larger than the one before
                    boolean hasMovedTooFar = !Float.isNaN(prevDistance) && Math.abs(position - prevPosition) > (prevDistance * 3);

                    value = thermometer.getValue(i); // the temperature value at time step i

                    if (MainActivity.useFahrenheit) {
                        value = Util.toFahrenheit(value);
                    }

                    // Running extremes are updated in the display unit because the value was
                    // converted above.
                    if (value > ymax) ymax = value;
                    if (value < ymin) ymin = value;
                    fx = marginLeft + (position - minimumX) / xScale;
                    fy = marginTop + graphHeight - (value - minimumY2) / yScale;

                    // The first thermometer starts each trace with moveTo, so consecutive traces
                    // are never joined.
                    if (thermometers.indexOf(thermometer) != 0 && !hasMovedTooFar) {
                        path.lineTo(fx, fy); //connect the previous point and the current point
                    } else {
                        path.moveTo(fx, fy);
                    }

                    if (symbolRadius > 0) {
                        // The selected step's points are kept for the large symbols drawn after
                        // all traces; other steps get their small circle right away.
                        if (i == selectedPointIndex) {
                            symbolPointStore.add(new PointF(fx, fy)); //only draw symbols for the chosen time
                        }
                        else canvas.drawOval(fx - R2, fy - R2, fx + R2, fy + R2, thinLinePaint); //draw a small thin circle
                    }
                    //Update position for the next thermometer
                    if (!Float.isNaN(prevPosition)) {
                        prevDistance = Math.abs(position - prevPosition);
                    }
                    prevPosition = position;
                }
                //draw the curve now for each data point
                canvas.drawPath(path, i == selectedPointIndex ? linePaint : thinLinePaint);

            }

            //Draw a filled circle for each data point at chosen timestamp
            if (symbolRadius > 0) {
                // Thermometer space graphs use a filled circle with an outline in the current line
                // color, whatever shape thermometerSymbols holds.
                for(PointF point:symbolPointStore){
                    canvas.drawOval(point.x-symbolRadius, point.y-symbolRadius, point.x+symbolRadius, point.y+symbolRadius, solidSymbolPaint);
                    canvas.drawOval(point.x-symbolRadius, point.y-symbolRadius, point.x+symbolRadius, point.y+symbolRadius, emptySymbolPaint);
                }
            }
            //Draw labels when there is more than 1 profile.
            if (thermometers.size() > 1) {
                // Smaller text for these labels; the size goes back to 40 after the loop because
                // other routines draw with labelPaint at 40.
                labelPaint.setTextSize(30);
                // The store holds one point per thermometer in list order for the selected step,
                // so the store position plus one matches the thermometer's T number; with no
                // selected step or no symbols the store is empty and no labels appear.
                for (PointF point : symbolPointStore) {
                    int index = symbolPointStore.indexOf(point);
                    String label = "T" + (index + 1);
                    //Draw a box behind the label text
                    if (labelBackground) {
                        float measure = labelPaint.measureText(label);
                        canvas.drawRect(point.x + 3, point.y - 30, point.x + measure + 7, point.y + 15, textBackgroundPaint);
                    }
                    canvas.drawText(label, point.x + 5, point.y, labelPaint);
                }
                labelPaint.setTextSize(40);
            }
            // Cleared here because this routine drew the stored points itself instead of through
            // drawSymbols.
            symbolPointStore.clear(); //clear the saved position for completion of thermometers' path drawings
        }
    }

    /**
     * Graph the value of every thermometer at the selected time
     * against its position.
     */
    private void drawSpaceGraphForThermometers(final Canvas canvas) {
        float fx, fy;
        int setIndex;
        boolean hasMovedTooFar = false;
        // A single path collects every thermometer, so it is reset once before the loop rather
        // than per series.
        path.reset();
        setType(this.type);

        final float xScale = (maximumX - minimumX) / graphWidth;
        final float yScale = (maximumY2 - minimumY2) / graphHeight;
        final int verticalOffset = getVerticalOffset();

        float prevDistance = Float.NaN;
        float prevPosition = Float.NaN;

        // Loop through all the thermometers
        for (Thermometer thermometer : thermometers) {
            setLinePaintColor(getLineColor(thermometer));
            setLinePaintWidth(getLineWidth(thermometer));
            float value;
            final int count = thermometer.size();

            // Thermometers with one sample or fewer add no point and do not update prevPosition.
            if (count > 1) {
                // The fallback is per thermometer, so thermometers with different sample counts
                // can each fall back to their own last sample.
                if (this.selectedPointIndex != -1 && this.selectedPointIndex < count) {
                    setIndex = this.selectedPointIndex;
                } else {
                    setIndex = count - 1;
                }

                // Set the x value
                float position = thermometer.getX();

                switch (this.type) {
                    case TEMPERATURE_VS_Y:
                        position = this.getHeight() - (thermometer.getY() - verticalOffset);
                        break;
                    case TEMPERATURE_VS_R:
                        position = (float) Math.hypot(thermometer.getX() - (this.getWidth() / 2f), (thermometer.getY() - verticalOffset - (this.getHeight() / 2f)));
                        break;
                    default:
                        break;
                }

                // Start a new segment when the gap to the previous thermometer is much larger than the one before
                hasMovedTooFar = false;
                if (!Float.isNaN(prevDistance)) {
                    hasMovedTooFar = Math.abs(position - prevPosition) > (prevDistance * 3);
                }

                value = thermometer.getValue(setIndex);
                if (MainActivity.useFahrenheit) {
                    value = Util.toFahrenheit(value);
                }
                if (value > ymax) {
                    ymax = value;
                }
                if (value < ymin) {
                    ymin = value;
                }

                fx = marginLeft + (position - minimumX) / xScale;
                fy = marginTop + graphHeight - (value - minimumY2) / yScale;

                if (thermometers.indexOf(thermometer) != 0 && !hasMovedTooFar) {
                    path.lineTo(fx, fy); //connect the previous point and the current point
                } else {
                    path.moveTo(fx, fy);
                }
                if (symbolRadius > 0) {
                    symbolPointStore.add(new PointF(fx, fy));
                }
                float standardDeviation = thermometer.getStandardDeviation();
                // A spread converts to Fahrenheit by the 1.8 factor alone, without the 32-degree
                // offset that applies to absolute temperatures.
                if (MainActivity.useFahrenheit) {
                    standardDeviation *= 1.8f;
                }

                // Bars are drawn only for a spread above 0.01. With yScale 0.02, a deviation of
                // 0.5 becomes 25 px above and below the point, capped by 20 px wide ends.
                if (standardDeviation > 0.01) {
                    float standardDeviationOnGraph = standardDeviation / yScale;
                    float topPoint = fy - standardDeviationOnGraph;
                    float bottom = fy + standardDeviationOnGraph;
                    canvas.drawLine(fx, topPoint, fx, bottom, linePaint);
                    canvas.drawLine(fx - 10.0f, topPoint, fx + 10.0f, topPoint, linePaint);
                    canvas.drawLine(fx - 10.0f, bottom, fx + 10.0f, bottom, linePaint);
                }

                // Labels and error bars are painted before the loop ends, so the path and symbols
                // drawn afterwards paint over them.
                if (thermometers.size() > 1) {
                    //Draw a label for each data point
                    String label = "T" + (thermometers.indexOf(thermometer) + 1);
                    if (labelBackground) {
                        canvas.drawRect(fx + 3, fy - 40, fx + labelPaint.measureText(label) + 7, fy + 20, textBackgroundPaint);
                    }
                    canvas.drawText(label, fx + 5, fy, labelPaint);
                }
                //Update position for the next thermometer
                if (!Float.isNaN(prevPosition)) {
                    prevDistance = Math.abs(position - prevPosition);
                }
                prevPosition = position;
            }
        }
        //draw the curve now for the time window
        canvas.drawPath(path, linePaint);
        if (symbolRadius > 0) {
            //Draw filled circles
            for (PointF point : symbolPointStore) {
                canvas.drawOval(point.x - symbolRadius, point.y - symbolRadius, point.x + symbolRadius, point.y + symbolRadius, solidSymbolPaint);
                canvas.drawOval(point.x - symbolRadius, point.y - symbolRadius, point.x + symbolRadius, point.y + symbolRadius, emptySymbolPaint);
            }
        }
        symbolPointStore.clear();
    }

    /**
     * Graph the selected profiles by drawing a line (path) for each thermometer on a canvas
     *
     * @param canvas Draw data onto this canvas
     */
    private void drawTimeGraph(final Canvas canvas) {
        int index;
        float value;

        final float xScale = (maximumX - minimumX) / graphWidth;
        final float yScale = (maximumY2 - minimumY2) / graphHeight;

        //paint temperature graph for each data point in monitoring time window
        for (Thermometer thermometer : thermometers) { //paint each thermometer
            path.reset();
            float labelX = 0;
            float labelY = 0;
            boolean scrolled;

            final int count = thermometer.size();
            if (count > 1) {
                // Keys are scaled by 0.001 to match the seconds shown on the axis, so a key of
                // 80000 gives 80 s.
                final float latestTime = thermometer.getKey(count - 1) * 0.001f;
                // The 0.001 tolerance keeps a last sample exactly at the window end in the
                // unscrolled branch despite float rounding.
                if (latestTime < maximumX + 0.001) { //display data for the first time window
                    index = firstPointIndex;
                    while (index < count) {
                        value = thermometer.getValue(index);
                        if (MainActivity.useFahrenheit) {
                            value = Util.toFahrenheit(value);
                        }
                        if (value > ymax) {
                            ymax = value;
                        }
                        if (value < ymin) {
                            ymin = value;
                        }

                        // With minimumX 0, maximumX 50 and graphWidth 910, xScale is about 0.0549,
                        // so a sample at 12 s lands about 218 px right of marginLeft.
                        labelX = marginLeft + ((thermometer.getKey(index) * 0.001f) - minimumX) / xScale;
                        labelY = marginTop + graphHeight - (value - minimumY2) / yScale;

                        // The path starts at firstPointIndex, so a skipped sample 0 never appears.
                        if (index == firstPointIndex) {
                            path.moveTo(labelX, labelY);
                        } else {
                            path.lineTo(labelX, labelY);
                        }

                        // Every point is stored whether or not symbols are on, because the
                        // highlight below looks up the selected point here; store position equals
                        // index - firstPointIndex.
                        symbolPointStore.add(new PointF(labelX, labelY));
                        index++;
                    }
                    scrolled = false;
                }
                else { //combined several time windows, and display data in the last time window
                    //---------------------------------------------------
                    // Choose the latest data points as the final point
                    //---------------------------------------------------
                    final float startTime = latestTime - (maximumX - minimumX);
                    float fx;
                    float fy;
                    float value2;
                    value2 = thermometer.getValue(count - 1);
                    if (MainActivity.useFahrenheit) {
                        value2 = Util.toFahrenheit(value2);
                    }
                    if (value2 > ymax) {
                        ymax = value2;
                    }
                    if (value2 < ymin) {
                        ymin = value2;
                    }
                    /*
                     * Calc from the latest point on the graph and add it to the symbolPointStore
                     */
                    labelX = marginLeft + (maximumX - minimumX) / xScale;
                    labelY = marginTop + graphHeight - (value2 - minimumY2) / yScale;
                    path.moveTo(labelX, labelY);
                    symbolPointStore.add(new PointF(labelX, labelY));

                    // Walks backward from the second-newest sample, so the store ends in reverse
                    // time order: position 0 is the newest sample and position j is sample count -
                    // 1 - j.
                    int i = count - 2;
                    while (i >= 0) {
                        float time = thermometer.getKey(i) * 0.001f;
                        // The walk stops at the first sample older than the window, so older
                        // samples are never visited.
                        if (time >= startTime - 0.001) {
                            value2 = thermometer.getValue(i);
                            if (MainActivity.useFahrenheit) {
                                value2 = Util.toFahrenheit(value2);
                            }
                            if (value2 > ymax) {
                                ymax = value2;
                            }
                            if (value2 < ymin) {
                                ymin = value2;
                            }
                            // A sample at 55 s with start 30 s lies 25 s in, about 455 px right of
                            // marginLeft at the scale above.
                            fx = marginLeft + (time - startTime) / xScale;
                            fy = marginTop + graphHeight - (value2 - minimumY2) / yScale;
                            path.lineTo(fx, fy);
                            symbolPointStore.add(new PointF(fx, fy));
                        } else {
                            break;
                        }
                        i--;
                    }
                    scrolled = true;
                }
                //Draw paths
                if (linePaint.getStrokeWidth() > 0) {
                    setLinePaintColor(getLineColor(thermometer));
                    setLinePaintWidth(getLineWidth(thermometer));
                    canvas.drawPath(path, linePaint);
                }

                // In both branches labelX/labelY end at the newest sample, so the T label marks
                // the latest reading; a label is skipped if either coordinate is exactly 0.
                if (labelX != 0 && labelY != 0 && thermometers.size() > 1) {
                    //Draw a label at the latest data point
                    String label = "T" + (thermometers.indexOf(thermometer) + 1);
                    if (labelBackground) {
                        canvas.drawRect(labelX + 3, labelY - 40, labelX + labelPaint.measureText(label) + 7, labelY + 20, textBackgroundPaint);
                    }
                    canvas.drawText(label, labelX + 5, labelY, labelPaint);
                }
                // Series symbols come from the same store, so all stored points get a symbol,
                // thinned by symbolSpacing.
                if (symbolRadius > 0) {
                    final Integer symbolIndex = thermometerSymbols.get(thermometer);
                    drawSymbols(canvas, (symbolIndex != null ? symbolIndex : thermometers.indexOf(thermometer)));
                }
                boolean showLine;
                if (scrolled) {
                    /* does this 'data' point have a frame number? */
                    if (frameTimestep > 0) {
                        // Converts the selected index to seconds: with frameTimestep 0.5, latest
                        // 80 s and a 50 s window, index 70 gives 35 s, which is past the 30 s
                        // window start, so it is highlighted.
                        showLine = (selectedPointIndex >= 0) && ((selectedPointIndex*frameTimestep) > latestTime - (maximumX - minimumX));
                    } else {
                        showLine = false;
                    }
                } else {
                    // Unscrolled, the store starts at firstPointIndex.
                    showLine = (selectedPointIndex >= firstPointIndex) && (selectedPointIndex - firstPointIndex < symbolPointStore.size());
                }
                if (showLine && selectedPointIndex < count) {
                    // After scrolling, the data points in symbolPointStore are in reverse chronological order.
                    PointF point = symbolPointStore.get(scrolled ? count - selectedPointIndex - 1 : selectedPointIndex - firstPointIndex);
                    // The highlight marker is twice the symbol radius, or 8 px when symbols are
                    // off.
                    final int radius = symbolRadius*2 == 0 ? 8 : symbolRadius*2;
                    canvas.drawLine(point.x, marginTop, point.x, marginTop + graphHeight, highlightLinePaint);
                    // The highlight shape follows the thermometer's list position, not
                    // thermometerSymbols; positions n and n + 6 share a shape, and any other
                    // position gets a circle.
                    switch (thermometers.indexOf(thermometer)) {
                        case 0: //Circle
                        case 6:
                            canvas.drawOval(point.x - radius, point.y - radius, point.x + radius, point.y + radius, highlightSymbolPaint);
                            break;
                        case 1: //Square
                        case 7:
                            canvas.drawRect(point.x - radius, point.y - radius, point.x + radius, point.y + radius, highlightSymbolPaint);
                            break;
                        case 2: //Triangle Up
                        case 8:
                            final int tri_width = (int) (radius * 1.2f);
                            // The large paths are cached like the normal ones and rebuilt only
                            // when missing or while symbolRadiusChanged is set.
                            if (triangleUpPathLg == null || symbolRadiusChanged) {
                                triangleUpPathLg = IconFactory.getTriangleUp(tri_width * 2, tri_width * 2);
                            }
                            canvas.save();
                            canvas.translate(point.x - tri_width, point.y - (tri_width * 1.25f));
                            canvas.drawPath(triangleUpPathLg, highlightSymbolPaint);
                            canvas.restore();
                            break;
                        case 3: //Triangle Down
                        case 9:
                            final int tri_d_width = (int) (radius * 1.2f);
                            if (triangleDownPathLg == null || symbolRadiusChanged) {
                                triangleDownPathLg = IconFactory.getTriangleDown(tri_d_width * 2, tri_d_width * 2);
                            }
                            canvas.save();
                            canvas.translate(point.x - tri_d_width, point.y - (tri_d_width * 0.75f));
                            canvas.drawPath(triangleDownPathLg, highlightSymbolPaint);
                            canvas.restore();
                            break;
                        case 4: //Rhombus
                        case 10:
                            final int rhombus_width = (int) (radius * 1.4f);
                            if (rhombusPathLg == null || symbolRadiusChanged) {
                                rhombusPathLg = IconFactory.getRhombus(rhombus_width * 2, rhombus_width * 2);
                            }
                            canvas.save();
                            canvas.translate(point.x - rhombus_width, point.y - rhombus_width);
                            canvas.drawPath(rhombusPathLg, highlightSymbolPaint);
                            canvas.restore();
                            break;
                        case 5: //Star
                        case 11:
                            if (starPathLg == null || symbolRadiusChanged) {
                                // Star size is six times the symbol radius, twice the normal
                                // star's factor of three.
                                starPathLg = IconFactory.getStar(symbolRadius * 6, 5);
                            }
                            canvas.save();
                            // Offsets the star's origin above the point before rotating, matching
                            // the placement used by drawStar at a larger scale.
                            canvas.translate(point.x + (radius / 8f), point.y - (radius * 2));
                            canvas.rotate(54); //rotates clockwise 54 degrees
                            canvas.drawPath(starPathLg, highlightSymbolPaint);
                            canvas.restore();
                            break;
                        default: //Circle
                            canvas.drawOval(point.x - radius, point.y - radius, point.x + radius, point.y + radius, highlightSymbolPaint);
                            break;
                    }
                }
                // Cleared per thermometer so the next series starts with an empty store.
                symbolPointStore.clear(); //prepare for the next thermometer
            }
        }
    }

    /**
     * Restores the starting extremes so the next values replace both; setType calls this on every
     * mode change.
     */
    public void reset() {
        ymin = Float.MAX_VALUE;
        ymax = -Float.MAX_VALUE;
    }

    /**
     * Sets the y range to the extremes of all thermometer and ruler data with 10% padding on each
     * side: data from 20 to 30 gives 19 to 31. The span is floored at 0.1, so flat data at 25
     * gives 24.99 to 25.01. With no series the range is left unchanged.
     */
    void fitWindow() {
        boolean auto = !thermometers.isEmpty() || !thermorulers.isEmpty();
        if (auto) {
            ymin = Float.MAX_VALUE;
            ymax = -Float.MAX_VALUE;
        }
        if (!thermometers.isEmpty()) {
            for (Thermometer thermometer : thermometers) {
                // getMinMax() is read as a two-element array, minimum first and maximum second.
                final float[] minMax = thermometer.getMinMax();
                if (minMax[0] < ymin) ymin = minMax[0];
                if (minMax[1] > ymax) ymax = minMax[1];
            }
        }
        if (!thermorulers.isEmpty()) {
            for (Thermoruler thermoruler : thermorulers) {
                final float[] minMax = thermoruler.getMinMax();
                if (minMax[0] < ymin) ymin = minMax[0];
                if (minMax[1] > ymax) ymax = minMax[1];
            }
        }
        if (auto) {
            // add a 10% margin above and below the data
            final float span = Math.max(0.1f, ymax - ymin);
            minimumY = ymin - 0.1f * span;
            maximumY = ymax + 0.1f * span;
        }
    }

    /**
     * Margin values reflect the last draw(), including the vertical centering shift.
     */
    public int getMarginTop() {
        return marginTop;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public int getGraphWidth() {
        return graphWidth;
    }

    public int getGraphHeight() {
        return graphHeight;
    }

    /**
     * Default width for series that have no entry in the width maps.
     */
    public int getLineWidth() {
        return defaultLineWidth;
    }

    public void setLineWidth(int lineWidth) {
        defaultLineWidth = lineWidth;
    }

    /**
     * Only linePaint changes; thinLinePaint keeps its 1 px width.
     */
    private void setLinePaintWidth(int lineWidth) {
        linePaint.setStrokeWidth(lineWidth);
    }

    public int getLineWidth(Thermometer thermometer) {
        Integer lineWidth = thermometerLineWidths.get(thermometer);
        return (lineWidth != null ? lineWidth : getLineWidth());
    }

    public void setLineWidth(Thermometer thermometer, int lineWidth) {
        thermometerLineWidths.put(thermometer, lineWidth);
    }

    /**
     * Applies only to thermometers present now; ones added later fall back to the default width.
     */
    public void setLineWidthForAllThermometers(int lineWidth) {
        for (Thermometer thermometer : thermometers) {
            thermometerLineWidths.put(thermometer, lineWidth);
        }
    }

    public int getLineWidth(Thermoruler thermoruler) {
        Integer lineWidth = thermorulerLineWidths.get(thermoruler);
        return (lineWidth != null ? lineWidth : getLineWidth());
    }

    public void setLineWidth(Thermoruler thermoruler, int lineWidth) {
        thermorulerLineWidths.put(thermoruler, lineWidth);
    }

    public void setLineWidthForAllThermorulers(int lineWidth) {
        for (Thermoruler thermoruler : thermorulers) {
            thermorulerLineWidths.put(thermoruler, lineWidth);
        }
    }

    @Override
    public int getLineColor() {
        return defaultLineColor;
    }

    @Override
    public void setLineColor(int lineColor) {
        defaultLineColor = lineColor;
    }

    /**
     * Colors are ARGB ints, so this keeps the red, green and blue of the color and sets alpha to
     * 0x80, about half opaque: 0xFFFF0000 gives 0x80FF0000 for the thin lines.
     */
    private void setLinePaintColor(int lineColor) {
        linePaint.setColor(lineColor);
        thinLinePaint.setColor(0x80000000 | (lineColor & 0xffffff));
        emptySymbolPaint.setColor(lineColor);
    }

    public int getLineColor(Thermometer thermometer) {
        final Integer lineColor = thermometerLineColors.get(thermometer);
        return (lineColor != null ? lineColor : getLineColor());
    }

    public void setLineColor(Thermometer thermometer, int lineColor) {
        thermometerLineColors.put(thermometer, lineColor);
    }

    /**
     * Like the width version, this covers only the current list.
     */
    public void setLineColorForAllThermometers(int lineColor) {
        for (Thermometer thermometer : thermometers) {
            thermometerLineColors.put(thermometer, lineColor);
        }
    }

    public int getLineColor(Thermoruler thermoruler) {
        Integer lineColor = thermorulerLineColors.get(thermoruler);
        return (lineColor != null ? lineColor : getLineColor());
    }

    public void setLineColor(Thermoruler thermoruler, int lineColor) {
        thermorulerLineColors.put(thermoruler, lineColor);
    }

    public void setLineColorForAllThermorulers(int lineColor) {
        for (Thermoruler thermoruler : thermorulers) {
            thermorulerLineColors.put(thermoruler, lineColor);
        }
    }

    /**
     * Without an explicit symbol this returns the list index, which is -1 for a thermometer not in
     * the list; drawSymbols draws a filled circle for -1.
     */
    public int getSymbol(Thermometer thermometer) {
        final Integer symbol = thermometerSymbols.get(thermometer);
        return (symbol != null ? symbol : thermometers.indexOf(thermometer));
    }

    public void setSymbol(Thermometer thermometer, int symbol) {
        thermometerSymbols.put(thermometer, symbol);
    }

    public int getSymbol(Thermoruler thermoruler) {
        final Integer symbol = thermorulerSymbols.get(thermoruler);
        return (symbol != null ? symbol : thermorulers.indexOf(thermoruler));
    }

    public void setSymbol(Thermoruler thermoruler, int symbol) {
        thermorulerSymbols.put(thermoruler, symbol);
    }

    public int getSymbolRadius() {
        return symbolRadius;
    }

    public void setSymbolRadius(int symbolRadius) {
        // Records whether the radius really changed, so cached symbol paths are rebuilt only after
        // a new size; setting the same radius again clears the flag.
        this.symbolRadiusChanged = this.symbolRadius != symbolRadius; //true if size changed
        this.symbolRadius = symbolRadius;
    }

    public int getSymbolSpacing() {
        return symbolSpacing;
    }

    public void setSymbolSpacing(int symbolSpacing) {
        this.symbolSpacing = symbolSpacing;
    }

    public float getMinimumY() {
        return minimumY;
    }

    public void setMinimumY(float minimumY) {
        this.minimumY = minimumY;
    }

    public float getMaximumY() {
        return maximumY;
    }

    public void setMaximumY(float maximumY) {
        this.maximumY = maximumY;
    }

    public boolean getLabelBackground() {
        return labelBackground;
    }

    public void setLabelBackground(boolean labelBackground) {
        this.labelBackground = labelBackground;
    }

    /**
     * With spacing 3 and eight stored points, positions 0, 3, 6 and 7 get symbols; the newest
     * stored point is kept even when it is not a multiple.
     */
    private boolean shouldDrawSymbol(PointF point) {
        if (symbolSpacing == 1) { //always draw symbol
            return true;
        }
        //only draw symbol for which index is multiple times of symbolSpacing
        final int index = symbolPointStore.indexOf(point);
        if (index == symbolPointStore.size() - 1) { //above logic applies except the last data point
            return true;
        } else {
            return index % symbolSpacing == 0; //multiple times of index
        }
    }

    /**
     * A filled symbol is painted twice, the light gray fill first and then the outline in the
     * series color, so the outline stays visible on top.
     */
    private void drawCircle(Canvas canvas, PointF point, float symbolRadius, boolean solid) {
        if (solid) {
            canvas.drawOval(point.x - symbolRadius, point.y - symbolRadius, point.x + symbolRadius, point.y + symbolRadius, solidSymbolPaint);
        }
        canvas.drawOval(point.x - symbolRadius, point.y - symbolRadius, point.x + symbolRadius, point.y + symbolRadius, emptySymbolPaint);
    }

    private void drawRect(Canvas canvas, PointF point, float symbolRadius, boolean solid) {
        if (solid) {
            canvas.drawRect(point.x - symbolRadius, point.y - symbolRadius, point.x + symbolRadius, point.y + symbolRadius, solidSymbolPaint);
        }
        canvas.drawRect(point.x - symbolRadius, point.y - symbolRadius, point.x + symbolRadius, point.y + symbolRadius, emptySymbolPaint);
    }

    /**
     * Shifts the origin so the cached path, built in its own local box, lands around the point;
     * save and restore undo the shift before the next symbol.
     */
    private void drawTriangleUp(Canvas canvas, PointF point, float symbolRadius, boolean solid) {
        canvas.save();
        canvas.translate(point.x - symbolRadius, point.y - (symbolRadius * 1.25f));
        if (solid) {
            canvas.drawPath(triangleUpPath, solidSymbolPaint);
        }
        canvas.drawPath(triangleUpPath, emptySymbolPaint);
        canvas.restore();
    }

    private void drawTriangleDown(Canvas canvas, PointF point, float symbolRadius, boolean solid) {
        canvas.save();
        canvas.translate(point.x - symbolRadius, point.y - (symbolRadius * 0.75f));
        if (solid) {
            canvas.drawPath(triangleDownPath, solidSymbolPaint);
        }
        canvas.drawPath(triangleDownPath, emptySymbolPaint);
        canvas.restore();
    }

    private void drawRhombus(Canvas canvas, PointF point, float symbolRadius, boolean solid) {
        canvas.save();
        canvas.translate(point.x - symbolRadius, point.y - symbolRadius);
        if (solid) {
            canvas.drawPath(rhombusPath, solidSymbolPaint);
        }
        canvas.drawPath(rhombusPath, emptySymbolPaint);
        canvas.restore();
    }

    /**
     * The star is offset above the point and rotated 54 degrees clockwise about the new origin
     * before its path is drawn.
     */
    private void drawStar(Canvas canvas, PointF point, float symbolRadius, boolean solid) {
        canvas.save();
        canvas.translate(point.x + 4f, point.y - symbolRadius - 2f);
        canvas.rotate(54); //rotates clockwise 54 degrees
        if (solid) {
            canvas.drawPath(starPath, solidSymbolPaint);
        }
        canvas.drawPath(starPath, emptySymbolPaint);
        canvas.restore();
    }

    /**
     * Draw one of the symbols:
     * Circle, Square, Triangle Up, Triangle Down, Rhombus, Star, Open Circle
     *
     * @param canvas Draw on this canvas
     * @param symbolIndex Draw the specified symbol index at every point on entire graph
     */
    private void drawSymbols(Canvas canvas, int symbolIndex) {
        switch (symbolIndex) {
            case 0:
                for (PointF point : symbolPointStore) {
                    if (shouldDrawSymbol(point)) {
                        drawCircle(canvas, point, symbolRadius, true);
                    }
                }
                break;
            case 1:
                for (PointF point : symbolPointStore) {
                    if (shouldDrawSymbol(point)) {
                        drawRect(canvas, point, symbolRadius, true);
                    }
                }
                break;
            case 2:
                final float tri_width = symbolRadius * 1.2f;
                // Only make path if it's null or if the radius has changed
                if (triangleUpPath == null || symbolRadiusChanged) {
                    triangleUpPath = IconFactory.getTriangleUp(tri_width * 2, tri_width * 2);
                }
                for (PointF point : symbolPointStore) {
                    if (shouldDrawSymbol(point)) {
                        drawTriangleUp(canvas, point, tri_width, true);
                    }
                }
                break;
            case 3:
                final int tri_d_width = (int) (symbolRadius * 1.2f);
                if (triangleDownPath == null || symbolRadiusChanged) {
                    triangleDownPath = IconFactory.getTriangleDown(tri_d_width * 2, tri_d_width * 2);
                }
                for (PointF point : symbolPointStore) {
                    if (shouldDrawSymbol(point)) {
                        drawTriangleDown(canvas, point, tri_d_width, true);
                    }
                }
                break;
            case 4:
                final int rhombus_width = (int) (symbolRadius * 1.4f);
                if (rhombusPath == null || symbolRadiusChanged) {
                    rhombusPath = IconFactory.getRhombus(rhombus_width * 2, rhombus_width * 2);
                }
                for (PointF point : symbolPointStore) {
                    if (shouldDrawSymbol(point)) {
                        drawRhombus(canvas, point, rhombus_width, true);
                    }
                }
                break;
            case 5:
                if (starPath == null || symbolRadiusChanged) {
                    // The star path's size argument is three times the radius, while its placement
                    // in drawStar uses twice the radius.
                    starPath = IconFactory.getStar(symbolRadius * 3, 5);
                }
                for (PointF point : symbolPointStore) {
                    if (shouldDrawSymbol(point)) {
                        drawStar(canvas, point, symbolRadius * 2, true);
                    }
                }
                break;
            case 6:
                for (PointF point : symbolPointStore) {
                    if (shouldDrawSymbol(point)) {
                        drawCircle(canvas, point, symbolRadius, false);
                    }
                }
                break;
            case 7:
                for (PointF point : symbolPointStore) {
                    if (shouldDrawSymbol(point)) {
                        drawRect(canvas, point, symbolRadius, false);
                    }
                }
                break;
            case 8:
                final int tri_width_2 = (int) (symbolRadius * 1.2f);
                if (triangleUpPath == null || symbolRadiusChanged) {
                    triangleUpPath = IconFactory.getTriangleUp(tri_width_2 * 2, tri_width_2 * 2);
                }
                for (PointF point : symbolPointStore) {
                    if (shouldDrawSymbol(point)) {
                        drawTriangleUp(canvas, point, tri_width_2, false);
                    }
                }
                break;
            case 9:
                final int tri_d_width_2 = (int) (symbolRadius * 1.2f);
                if (triangleDownPath == null || symbolRadiusChanged) {
                    triangleDownPath = IconFactory.getTriangleDown(tri_d_width_2 * 2, tri_d_width_2 * 2);
                }
                for (PointF point : symbolPointStore) {
                    if (shouldDrawSymbol(point)) {
                        drawTriangleDown(canvas, point, tri_d_width_2, false);
                    }
                }
                break;
            case 10:
                final int rhombus_width_2 = (int) (symbolRadius * 1.4f);
                if (rhombusPath == null || symbolRadiusChanged) {
                    rhombusPath = IconFactory.getRhombus(rhombus_width_2 * 2, rhombus_width_2 * 2);
                }
                for (PointF point : symbolPointStore) {
                    if (shouldDrawSymbol(point)) {
                        drawRhombus(canvas, point, rhombus_width_2, false);
                    }
                }
                break;
            case 11:
                if (starPath == null || symbolRadiusChanged) {
                    starPath = IconFactory.getStar(symbolRadius * 3, 5);
                }
                for (PointF point : symbolPointStore) {
                    if (shouldDrawSymbol(point)) {
                        drawStar(canvas, point, symbolRadius * 2, false);
                    }
                }
                break;
            default:
                for (PointF point : symbolPointStore) {
                    if (shouldDrawSymbol(point)) {
                        drawCircle(canvas, point, symbolRadius, true);
                    }
                }
                break;
        }
    }

    /**
     * Draw a legend entry (label, line and symbol) for each thermoruler
     *
     * @param canvas Draw on this canvas
     */
    private void drawThermorulerLegends(final Canvas canvas) {
        // Draws a legend stacked downward from the top-right corner of the plot, one row 50 px
        // apart per ruler: an "L" label, a short line in the ruler's color and width, and its
        // symbol.
        labelPaint.setTextSize(30);
        final PointF point = new PointF(canvas.getWidth() - marginRight - 50, marginTop + 50);
        for (Thermoruler thermoruler: thermorulers) {
            final int index = thermorulers.indexOf(thermoruler);
            // Sets the paints per ruler, so each legend row shows its own color and width.
            setLinePaintColor(getLineColor(thermoruler));
            setLinePaintWidth(getLineWidth(thermoruler));

            String label = "L" + (index + 1);
            if (labelBackground) {
                float measure = labelPaint.measureText(label);
                canvas.drawRect(point.x - 100, point.y - 20, point.x + measure - 93, point.y + 20, textBackgroundPaint);
            }
            canvas.drawText(label, point.x - 95, point.y + 12, labelPaint);
            //Draw line
            canvas.drawLine(point.x - 40, point.y, point.x + 40, point.y, linePaint);
            //Use same symbol type as the series.
            Integer symbolIndex = getSymbol(thermoruler);
            // getSymbol already falls back to the list index, so the value here comes from the map
            // or from the ruler's position.
            symbolIndex = (symbolIndex != null ? symbolIndex : index);

            // Uses the same shape numbering as drawSymbols; value 0 reaches the default branch,
            // which draws the same filled circle.
            switch (symbolIndex) {
                case 1:
                    drawRect(canvas, point, symbolRadius, true);
                    break;
                case 2: {
                    final float tri_width = symbolRadius * 1.2f;
                    if (triangleUpPath == null || symbolRadiusChanged) {
                        triangleUpPath = IconFactory.getTriangleUp(tri_width * 2, tri_width * 2);
                    }
                    drawTriangleUp(canvas, point, tri_width, true);
                    break;
                }
                case 3: {
                    final int tri_d_width = (int) (symbolRadius * 1.2f);
                    if (triangleDownPath == null || symbolRadiusChanged) {
                        triangleDownPath = IconFactory.getTriangleDown(tri_d_width * 2, tri_d_width * 2);
                    }
                    drawTriangleDown(canvas, point, tri_d_width, true);
                    break;
                }
                case 4: {
                    final int rhombus_width = (int) (symbolRadius * 1.4f);
                    if (rhombusPath == null || symbolRadiusChanged) {
                        rhombusPath = IconFactory.getRhombus(rhombus_width * 2, rhombus_width * 2);
                    }
                    drawRhombus(canvas, point, rhombus_width, true);
                    break;
                }
                case 5:
                    if (starPath == null || symbolRadiusChanged) {
                        starPath = IconFactory.getStar(symbolRadius * 3, 5);
                    }
                    drawStar(canvas, point, symbolRadius * 2, true);
                    break;
                case 6:
                    drawCircle(canvas, point, symbolRadius, false);
                    break;
                case 7:
                    drawRect(canvas, point, symbolRadius, false);
                    break;
                case 8: {
                    final int tri_width_2 = (int) (symbolRadius * 1.2f);
                    if (triangleUpPath == null || symbolRadiusChanged) {
                        triangleUpPath = IconFactory.getTriangleUp(tri_width_2 * 2, tri_width_2 * 2);
                    }
                    drawTriangleUp(canvas, point, tri_width_2, false);
                    break;
                }
                case 9: {
                    final int tri_d_width_2 = (int) (symbolRadius * 1.2f);
                    if (triangleDownPath == null || symbolRadiusChanged) {
                        triangleDownPath = IconFactory.getTriangleDown(tri_d_width_2 * 2, tri_d_width_2 * 2);
                    }
                    drawTriangleDown(canvas, point, tri_d_width_2, false);
                    break;
                }
                case 10: {
                    final int rhombus_width_2 = (int) (symbolRadius * 1.4f);
                    if (rhombusPath == null || symbolRadiusChanged) {
                        rhombusPath = IconFactory.getRhombus(rhombus_width_2 * 2, rhombus_width_2 * 2);
                    }
                    drawRhombus(canvas, point, rhombus_width_2, false);
                    break;
                }
                case 11:
                    if (starPath == null || symbolRadiusChanged) {
                        starPath = IconFactory.getStar(symbolRadius * 3, 5);
                    }
                    drawStar(canvas, point, symbolRadius * 2, false);
                    break;
                default:
                    drawCircle(canvas, point, symbolRadius, true);
                    break;
            }
            // Moves to the next row; nothing limits the stack to the plot height.
            point.y += 50;
        }
        // Restores the 40 px label size used elsewhere.
        labelPaint.setTextSize(40);
    }

}
