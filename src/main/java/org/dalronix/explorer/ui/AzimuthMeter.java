/*
 * Draws an azimuth gauge: a translucent black disc with a shadowed grey rim, four ticks and
 * letters, a needle turned by the stored angle about the centre, and the wrapped angle as text.
 * Each constructor calls init once, so onDraw only reads the paints built there. setAngle stores
 * the value and invalidates, and the next onDraw draws with it. The superclass draws first, so the
 * dial lies over its drawing.
 */
package org.dalronix.explorer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.dalronix.explorer.R;

/**
 * Azimuth gauge: a fixed dial with N/E/S/W, a needle that points at angle degrees clockwise from
 * north, and the angle as a whole number of degrees from 0 to 359 in the centre.
 */
public class AzimuthMeter extends MovableImageView {

    private Paint linePaint;
    private Paint blackPaint;
    private Paint edgeLinePaint;
    private Paint needlePaint;
    private Paint textPaint;

    /**
     * Degrees, not wrapped; the needle rotates by the raw value, and only the text is reduced to 0
     * to 359.
     */
    private float angle;

    public AzimuthMeter(Context context) {
        super(context);
        // The paints must exist before the first onDraw, so every constructor builds them.
        init();
    }

    public AzimuthMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AzimuthMeter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        edgeLinePaint = new Paint();
        edgeLinePaint.setAntiAlias(true);
        edgeLinePaint.setStrokeWidth(5f);
        edgeLinePaint.setStyle(Paint.Style.STROKE);
        edgeLinePaint.setColor(Color.GRAY);
        // The edge shadow needs a software layer, as in the other dial views.
        setLayerType(View.LAYER_TYPE_SOFTWARE, edgeLinePaint);
        edgeLinePaint.setShadowLayer(10.0f, 2.0f, 2.0f, Color.BLACK);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(2);
        linePaint.setTextSize(20);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.LTGRAY);

        blackPaint = new Paint();
        blackPaint.setAntiAlias(true);
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setColor(Color.BLACK);
        blackPaint.setAlpha(100);

        needlePaint = new Paint();
        needlePaint.setAntiAlias(true);
        needlePaint.setStrokeWidth(4);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
        needlePaint.setStyle(Paint.Style.STROKE);
        // The two-argument getColor reads the colour without a theme.
        needlePaint.setColor(getResources().getColor(R.color.amber, null));

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(30);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.LTGRAY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int halfWidth = getMeasuredWidth() / 2;
        int halfHeight = getMeasuredHeight() / 2;

        // The radius is 80% of the larger half-size: a 200 by 200 view has halves of 100 and a
        // radius of 80.
        float radius = (float) (Math.max(halfWidth, halfHeight) * 0.8);

        float centerX = halfWidth;
        float centerY = halfHeight;

        canvas.drawCircle(centerX, centerY, radius, blackPaint);
        canvas.drawCircle(centerX, centerY, radius, edgeLinePaint);

        int lineLength = 10;
        // Ticks run 10 pixels inward from the rim at south, north, east and west.
        canvas.drawLine(centerX, centerY + radius, centerX, centerY + radius - lineLength, linePaint);
        canvas.drawLine(centerX, centerY - radius, centerX, centerY - radius + lineLength, linePaint);
        canvas.drawLine(centerX + radius, centerY, centerX + radius - lineLength, centerY, linePaint);
        canvas.drawLine(centerX - radius, centerY, centerX - radius + lineLength, centerY, linePaint);

        // Letters placed as in AzimuthDistribution.
        int space = 5;
        canvas.drawText("N", centerX - space, centerY - radius + 30, linePaint);
        canvas.drawText("S", centerX - space, centerY + radius - 20f, linePaint);
        canvas.drawText("E", centerX + radius - 30, centerY + space, linePaint);
        canvas.drawText("W", centerX - radius + 18f, centerY + space, linePaint);

        // The needle runs from the centre ring to just inside the letters.
        float inner = radius * 0.35f;
        // With a radius of 80, the needle runs from 28 to 45 pixels above the centre before
        // rotation.
        float outer = radius - 35;
        canvas.save();
        // The line is drawn straight up and the canvas is turned clockwise about the centre, so an
        // angle of 90 points the needle east.
        canvas.rotate(angle, centerX, centerY);
        canvas.drawLine(centerX, centerY - inner, centerX, centerY - outer, needlePaint);
        canvas.restore();

        // -10 becomes 350.
        int degrees = ((Math.round(angle) % 360) + 360) % 360;
        // The baseline sits a third of the text size (10 pixels at size 30) below the centre, so
        // the digits look vertically centred.
        canvas.drawText(degrees + "\u00b0", centerX, centerY + textPaint.getTextSize() / 3, textPaint);
    }

    public float getAngle() {
        return angle;
    }

    /**
     * Takes degrees clockwise from north.
     */
    public void setAngle(float angle) {
        this.angle = angle;
        // invalidate only schedules the redraw, and it must be called on the UI thread.
        invalidate();
    }

}
