/*
 * Draws a compass overlay on an image view and shows how far a turning video collection has got.
 * On each draw it reads the azimuth and pitch from the hosting activity and converts degrees to
 * pixels using the field of view. It then draws the compass lines, 2-degree tickmarks, a pitch
 * line, a centre marker and a bar for each stored frame azimuth. While running, it also draws the
 * start line and a turn hint based on a smoothed heading, and it calls the finish task once the
 * heading comes back to the start. Callers set the start azimuth, running flag, finish task, wait
 * state and stored azimuths, and onDraw reads them.
 */
package org.dalronix.explorer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link AppCompatImageView} to draw the compass and offer collecting videos.
 */
public class VideoCollector extends AppCompatImageView {
    // Smoothed heading from the previous frames.
    private double previousAzimuth;

    // Azimuth at which the collection started, wound to [0, 360).
    private double startingAzimuth;

    // Whether a collection is in progress.
    private volatile boolean running;

    // The default message.
    private String instruction;

    // MainActivity
    private MainActivity activity;

    // hfov and vfov are always in horizontal direction and vertical directions, respectively.
    private float hfov, vfov;

    // The Paint objects for drawing stuff
    private Paint dottedLinePaint;
    private Paint dashedLinePaint;
    private Paint startLinePaint;
    private Paint finishFillPaint;
    private Paint tickmarkPaint;
    private Paint tickmarkKnobPaint;
    private Paint textPaint;
    private Paint textBackgroundPaint;

    // The Path objects for drawing some other stuff
    private Path triangleUpPath;
    private Path triangleDownPath;

    // The view boundary.
    private int viewWidth, viewHeight;

    // Center of view.
    private int xCenter, yCenter;

    // Pixels per degree in both directions
    private double dx, dy;

    // Bounding box of the measured text
    private Rect textBounds = new Rect();

    /**
     * Called from onDraw when a running collection returns to its starting heading; while it is
     * null, reaching the start does nothing.
     */
    private Runnable finishTask;

    // Azimuths of the collected frames
    private List<Double> storedAzimuth;

    // Wait
    private boolean waitState;
    /**
     * Drawn in large text at the centre whenever waitState is set.
     */
    private String waitMessage;

    /**
     * Sets the width of each progress bar: half-width is 180 * dx / 72 = 2.5 degrees of pixels, so
     * each bar spans 5 degrees and 72 bars cover 360.
     */
    private int desirableFrames = 72;

    private long startingTimeMillis; // finishing is allowed once System.currentTimeMillis() - startingTimeMillis > 10000

    /*
     * Constructors.
     */
    public VideoCollector(Context context) {
        super(context);
        init();
    }

    public VideoCollector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoCollector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Adds 360 once, so any input in (-360, 0) lands in [0, 360), for example -30 becomes 330.
     * Recording the time here starts the 10-second guard before finishing is allowed.
     */
    void setStartingAzimuth(double startingAzimuth) {
        this.startingAzimuth = startingAzimuth < 0 ? startingAzimuth + 360 : startingAzimuth;
        this.startingTimeMillis = System.currentTimeMillis();
    }

    boolean isRunning() {
        return running;
    }

    /**
     * Zero serves as the unset marker for previousAzimuth, so the next onDraw reseeds the smoothed
     * heading from the live one instead of easing in from 0.
     */
    void setRunning(boolean running) {
        this.running = running;
        if (running) {
            // Reset for a fresh start.
            previousAzimuth = 0;
        }
    }

    /**
     * The context is cast to MainActivity, so this view only works inside that activity; the
     * fields of view are read once here and not refreshed later.
     */
    private void init() {
        activity = (MainActivity) getContext();

        hfov = activity.getHfov();
        vfov = activity.getVfov();
        instruction = activity.getString(R.string.turn_slowly);
        waitMessage = activity.getString(R.string.wait);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(48);
        textPaint.setColor(Color.LTGRAY);

        textBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textBackgroundPaint.setStyle(Paint.Style.FILL);
        textBackgroundPaint.setColor(Color.DKGRAY);

        // Dotted line.
        dottedLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dottedLinePaint.setStyle(Paint.Style.STROKE);
        dottedLinePaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        dottedLinePaint.setColor(Color.WHITE);
        dottedLinePaint.setStrokeWidth(5);

        // Dashed line.
        dashedLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashedLinePaint.setStyle(Paint.Style.STROKE);
        dashedLinePaint.setColor(Color.LTGRAY);
        dashedLinePaint.setStrokeWidth(2);
        dashedLinePaint.setPathEffect(new DashPathEffect(new float[]{20, 10}, 0));

        // Start line.
        startLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        startLinePaint.setStyle(Paint.Style.STROKE);
        startLinePaint.setColor(Color.GRAY);
        startLinePaint.setStrokeWidth(10);
        setLayerType(View.LAYER_TYPE_SOFTWARE, startLinePaint);        // Required for shadow layers
        startLinePaint.setShadowLayer(10, 2, 2, Color.BLACK);

        // Finish line.
        finishFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        finishFillPaint.setStyle(Paint.Style.FILL);
        finishFillPaint.setColor(Color.LTGRAY);
        finishFillPaint.setAlpha(100);

        // Tickmarks.
        tickmarkPaint = new Paint();
        tickmarkPaint.setAntiAlias(true);
        tickmarkPaint.setStrokeWidth(4);
        tickmarkPaint.setStyle(Paint.Style.STROKE);
        tickmarkPaint.setColor(Color.LTGRAY);

        tickmarkKnobPaint = new Paint();
        tickmarkKnobPaint.setAntiAlias(true);
        tickmarkKnobPaint.setStrokeWidth(2);
        tickmarkKnobPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        tickmarkKnobPaint.setColor(Color.GRAY);
        setLayerType(View.LAYER_TYPE_SOFTWARE, tickmarkKnobPaint);      // Required for shadow layers
        tickmarkKnobPaint.setShadowLayer(10, 2, 2, Color.BLACK);

        // Up and down triangles.
        triangleUpPath = IconFactory.getTriangleUp(40, 40);
        triangleDownPath = IconFactory.getTriangleDown(40, 40);

        storedAzimuth = new ArrayList<>();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a connected device only the base image is drawn, and the smoothed heading is
        // left as it was.
        if (!activity.isDeviceConnected()) {
            return;
        }

        viewWidth = getWidth();
        viewHeight = getHeight();
        xCenter = viewWidth / 2;
        yCenter = viewHeight / 2;
        // Pixels per degree, for example a width of 1080 with hfov 60 gives 18 px per degree;
        // every degree offset below is multiplied by these.
        dx = viewWidth / hfov;
        dy = viewHeight / vfov;

        // The orientation values are in radians, with index 0 as azimuth and index 1 as pitch; a
        // negative azimuth gets 360 added.
        double azimuth = Math.toDegrees(activity.orientationAnglesVertical[0]);
        azimuth = azimuth < 0.0 ? azimuth + 360.0 : azimuth;
        double pitch = Math.toDegrees(activity.orientationAnglesVertical[1]);

        // Start the smoothed heading from the current one
        if (previousAzimuth == 0.0) {
            previousAzimuth = azimuth;
        }

        // Variables to draw progress
        if (!storedAzimuth.isEmpty()) {
            float px = (float) (180.0 * dx / desirableFrames);      // pixels for 1 image

            for (double az : storedAzimuth) {
                if (az < 0.0) {
                    az += 360.0;
                }

                // Wound to [-180, 180], so a frame at 1 degree seen from 359 lies at +2.
                double deltaAzimuth = Math.IEEEremainder(az - azimuth, 360.0);
                // Bars outside half the field of view are skipped; those shown are 60 px tall and
                // overlap the top tickmarks.
                if (Math.abs(deltaAzimuth) * 2.0 < hfov) {
                    float x = (float) (xCenter + deltaAzimuth * dx);
                    canvas.drawRect(x - px, 0, x + px, 60, finishFillPaint);
                }
            }

            // Line at y=60
            canvas.drawLine(0, 60, viewWidth, 60, tickmarkPaint);
        }


        /*
         * Draw NEWS lines.
         */

        // North.
        drawAzimuthLine(canvas, -azimuth, dottedLinePaint, "NORTH");
        // East.
        drawAzimuthLine(canvas, 90.0 - azimuth, dottedLinePaint, "EAST");
        // South.
        drawAzimuthLine(canvas, 180.0 - azimuth, dottedLinePaint, "SOUTH");
        // West.
        drawAzimuthLine(canvas, 270.0 - azimuth, dottedLinePaint, "WEST");
        // North (again).
        drawAzimuthLine(canvas, 360.0 - azimuth, dottedLinePaint, "NORTH");


        /*
         * Draw the tickmarks.
         */

        canvas.drawLine(0, 1, viewWidth, 1, tickmarkPaint);
        canvas.drawLine(0, viewHeight - 1, viewWidth, viewHeight - 1, tickmarkPaint);

        // Draw the tickmarks.
        final int l = -25;
        final int h = 205;
        // i runs from -25 to 204, giving offsets -50 to 408 degrees in 2-degree steps, so marks
        // appear on both sides of the 0/360 seam; every fifth one, each 10 degrees, is drawn long.
        for (int i = l; i < h; i++) {
            drawTickmark(canvas, i * 2.0 - azimuth, (i % 5 == 0));
        }

        // Top triangle.
        canvas.save();
        // Centres the 40 px triangle on xCenter, 10 px below the top; the bottom one starts 50 px
        // from the bottom, so it ends 10 px above it.
        canvas.translate(xCenter - 20, 10);
        canvas.drawPath(triangleUpPath, tickmarkKnobPaint);
        canvas.drawPath(triangleUpPath, tickmarkPaint);
        canvas.restore();
        // --- Bottom triangle ---
        canvas.save();
        canvas.translate(xCenter - 20, viewHeight - 50);
        canvas.drawPath(triangleDownPath, tickmarkKnobPaint);
        canvas.drawPath(triangleDownPath, tickmarkPaint);
        canvas.restore();


        /*
         * Draw pitch - horizontal orientation signal.
         */

        if (Math.abs(pitch) * 2.0 < vfov) {
            // Positive pitch moves the line down by pitch * dy; it is hidden once it would fall
            // outside half the vertical field of view.
            int y = (int) (yCenter + pitch * dy);
            canvas.drawLine(0, y, viewWidth, y, dottedLinePaint);
        }


        /*
         * Draw a marker for device orientation.
         */
        Drawable marker = getResources().getDrawable(android.R.drawable.ic_menu_mylocation, null);
        // A 100 by 100 px marker centred on the view, whose 50 px half-width the instruction text
        // offsets clear.
        marker.setBounds(xCenter - 50, yCenter - 50, xCenter + 50, yCenter + 50);
        marker.draw(canvas);


        /*
         * When in running mode, draw the following
         *      1. start line
         *      2. instruction
         */
        if (running) {
            // Draw start line
            drawAzimuthLine(canvas, startingAzimuth - azimuth, startLinePaint, null);

            // Needs more than 10000 ms since setStartingAzimuth and a plain difference under 1
            // degree, for example start 90 and heading 90.4.
            if (System.currentTimeMillis() - startingTimeMillis > 10000
                    && Math.abs(startingAzimuth - azimuth) < 1.0 && finishTask != null) {
                // Enough time has passed since the start, and collector is about to reach the starting point
                finishTask.run();
            }

            // Compares against the smoothed heading before this frame updates it; when the
            // difference is within ±0.5 degrees no hint is drawn.
            double azDiff = azimuth - previousAzimuth;
            String text = instruction + " ←";
            // Bounds are measured once on the left-arrow text and reused for both directions.
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            int textHeight = textBounds.height();
            int textWidth = textBounds.width();
            float textLeft = xCenter;

            if (azDiff < -0.5) {
                // Places the text so that its right edge is 60 px left of centre: 50 px for the
                // marker plus 10 px of gap.
                textLeft -= (textWidth + 50 + 10);
                canvas.drawRoundRect(textLeft - 20, yCenter - textHeight, textLeft + textWidth + 20, yCenter + textHeight, 20, 20, textBackgroundPaint);
                canvas.drawText("← " + instruction, textLeft, yCenter + textPaint.descent(), textPaint);
            } else if (azDiff > 0.5) {
                // Starts the text 60 px right of centre, clear of the marker.
                textLeft += (50 + 10);
                canvas.drawRoundRect(textLeft - 20, yCenter - textHeight, textLeft + textWidth + 20, yCenter + textHeight, 20, 20, textBackgroundPaint);
                canvas.drawText(instruction + " →", textLeft, yCenter + textPaint.descent(), textPaint);
            }
        }


        /*
         * If heading changed abruptly, keep up. Otherwise, draw gradually.
         */
        if (Math.abs(azimuth - previousAzimuth) > 180) {
            previousAzimuth = azimuth;
        } else {
            previousAzimuth = (previousAzimuth * 0.9) + (azimuth * 0.1);
        }


        /*
         * Draw wait message
         */
        if (waitState) {
            // The size is raised only for this message and set back to 48 afterwards, so the
            // labels and instruction on the next draw keep their size.
            textPaint.setTextSize(100);
            textPaint.getTextBounds(waitMessage, 0, waitMessage.length(), textBounds);
            int textHeight = textBounds.height();
            int textWidth = textBounds.width();
            canvas.drawRoundRect(xCenter - textWidth - 20, yCenter - textHeight - 20, xCenter + textWidth + 20, yCenter + textHeight + 20, 10, 10, textBackgroundPaint);
            canvas.drawText(waitMessage, (float) (xCenter - textWidth * 0.5), yCenter + 20, textPaint);
            textPaint.setTextSize(48);
        }
    }

    /**
     * position is in degrees relative to the current heading; lines beyond half hfov are skipped,
     * and a label, when given, is centred on the line in a rounded box at the bottom edge.
     */
    private void drawAzimuthLine(Canvas canvas, double position, Paint paint, String label) {
        if (Math.abs(position) * 2.0 >= hfov) {
            return;
        }

        float x = (float) (xCenter + position * dx);
        canvas.drawLine(x, 0, x, viewHeight, paint);

        // If required, we draw the text. (null for the start line)
        if (null != label) {
            // Draw the text on a filled background.
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            final int textHeight = textBounds.height();
            final float textWidth = textBounds.width();
            float textLeft = x - textWidth / 2;

            canvas.drawRoundRect(textLeft - 20, viewHeight - textHeight - 30, textLeft + textWidth + 20, viewHeight - 2, 10, 10, textBackgroundPaint);
            canvas.drawText(label, textLeft, viewHeight - 15, textPaint);
        }
    }

    /**
     * Draws matching marks from the top and bottom edges, 20 px for long marks and 10 px
     * otherwise, skipping those outside half hfov.
     */
    private void drawTickmark(Canvas canvas, double position, boolean big) {
        if (Math.abs(position) * 2.0 >= hfov) {
            return;
        }
        float x = (float) (xCenter + position * dx);
        canvas.drawLine(x, 0, x, big ? 20 : 10, tickmarkPaint);
        canvas.drawLine(x, viewHeight, x, viewHeight - (big ? 20 : 10), tickmarkPaint);
    }

    void setFinishTask(Runnable finishTask) {
        this.finishTask = finishTask;
    }

    /**
     * Read by the next onDraw; nothing here asks for a redraw.
     */
    void setWaitState(boolean waitState) {
        this.waitState = waitState;
    }

    /**
     * Removes all progress bars; the list is drawn only while it is non-empty.
     */
    void clearAzimuth() {
        storedAzimuth.clear();
    }

    /**
     * Values are stored as given; negative ones are wrapped to [0, 360) when drawn.
     */
    void addAzimuth(double a) {
        storedAzimuth.add(a);
    }
}
