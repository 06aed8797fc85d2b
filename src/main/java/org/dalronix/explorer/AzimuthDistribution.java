/*
 * Draws a compass dial: a translucent disc with a shadowed rim, one filled wedge per recorded
 * azimuth, the number of recorded azimuths in the centre, and ticks and letters at N, E, S and W.
 * Callers fill it through clear and addAzimuth, and setDesirableFrames sets how many equal wedges
 * make a full turn, so each wedge is 360 divided by that count wide. The list is read only in
 * onDraw, so changes show on the next redraw.
 */
package org.dalronix.explorer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.dalronix.explorer.ui.MovableImageView;

public class AzimuthDistribution extends MovableImageView {

    /**
     * Azimuths in degrees, 0 at north and growing clockwise as drawn; duplicates each get their
     * own wedge, painted over one another.
     */
    private List<Double> azimuth;
    /**
     * Wedges per full turn; the default 72 gives 5-degree wedges.
     */
    private int desirableFrames = 72;
    private Paint backgroundPaint, textPaint, edgeLinePaint, foregroundPaint, linePaint;
    private Rect bounds;

    public AzimuthDistribution(Context context) {
        super(context);
        init();
    }

    public AzimuthDistribution(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AzimuthDistribution(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(2);
        linePaint.setTextSize(20);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.LTGRAY);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.BLACK);
        backgroundPaint.setAlpha(100);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(30);
        textPaint.setColor(Color.LTGRAY);

        edgeLinePaint = new Paint();
        edgeLinePaint.setAntiAlias(true);
        edgeLinePaint.setStrokeWidth(5);
        edgeLinePaint.setStyle(Paint.Style.STROKE);
        edgeLinePaint.setColor(Color.GRAY);
        // Shadow layers on shape drawing need software rendering on older Android versions, so the
        // view switches to a software layer before the edge shadow is set.
        setLayerType(View.LAYER_TYPE_SOFTWARE, edgeLinePaint);
        edgeLinePaint.setShadowLayer(10, 2, 2, Color.BLACK);

        foregroundPaint = new Paint();
        foregroundPaint.setAntiAlias(true);
        foregroundPaint.setStyle(Paint.Style.FILL);
        foregroundPaint.setColor(getResources().getColor(R.color.gray, null));

        // Reused by onDraw to measure the centre text instead of allocating a Rect each frame.
        bounds = new Rect();
        azimuth = new ArrayList<>();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int cx = getMeasuredWidth() / 2;
        int cy = getMeasuredHeight() / 2;
        // The smaller half-dimension is used, so in a non-square view the circle fits: 400x200
        // gives cx=200, cy=100 and radius 80.
        float radius = (float) (Math.min(cx, cy) * 0.8);
        canvas.drawCircle(cx, cy, radius, backgroundPaint);
        canvas.drawCircle(cx, cy, radius, edgeLinePaint);

        float x1 = cx - radius;
        float y1 = cy - radius;
        float x2 = cx + radius;
        float y2 = cy + radius;
        if (azimuth != null) {
            // Android measures arc angles clockwise from 3 o'clock, so subtracting 90 puts 0 at
            // north and subtracting half a wedge centres it on its azimuth: with 72 frames and az
            // 90 the arc starts at -2.5 and sweeps 5, centred on east.
            float sectorAngle = 360f / desirableFrames;
            for (Double az : azimuth)
                canvas.drawArc(x1, y1, x2, y2, (float) (az - sectorAngle * 0.5 - 90f), sectorAngle, true, foregroundPaint);
            // The label is the count of azimuths, centred on the dial by its measured text bounds.
            String txt = "" + azimuth.size();
            textPaint.getTextBounds(txt, 0, txt.length(), bounds);
            canvas.drawText(txt, cx - bounds.width() * 0.5f, cy + bounds.height() * 0.5f, textPaint);
        }


        int markerSize = 10;
        canvas.drawLine(cx, y2, cx, y2 - markerSize, linePaint);
        canvas.drawLine(cx, y1, cx, y1 + markerSize, linePaint);
        canvas.drawLine(x2, cy, x2 - markerSize, cy, linePaint);
        canvas.drawLine(x1, cy, x1 + markerSize, cy, linePaint);

        // Fixed pixel nudges keep N, S, E and W inside the rim beside their ticks.
        int space = 5;
        canvas.drawText("N", cx - space, y1 + 30, linePaint);
        canvas.drawText("S", cx - space, y2 - 20f, linePaint);
        canvas.drawText("E", x2 - 30, cy + space, linePaint);
        canvas.drawText("W", x1 + 18f, cy + space, linePaint);

    }

    /**
     * Takes effect on the next draw; azimuths already added are redrawn with the new wedge width.
     */
    void setDesirableFrames(int frames) {
        desirableFrames = frames;
    }

    /**
     * Neither clear nor addAzimuth asks for a redraw; the caller must invalidate the view for the
     * change to show.
     */
    void clear() {
        azimuth.clear();
    }

    void addAzimuth(double az) {
        azimuth.add(az);
    }

}
