/*
 * Draws a circular bubble level whose bubble moves off centre in proportion to pitch and roll in
 * degrees. init builds four paints, two of them amber from the colour resources. onDraw draws a
 * translucent amber disc with a shadowed rim, crosshairs, an inner ring and four diagonal ticks,
 * then places the bubble from the stored angles. Every setter stores and invalidates; setPitch and
 * setRoll keep absolute values while setAngles keeps signs, so only setAngles can move the bubble
 * left or down.
 */
package org.dalronix.explorer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.dalronix.explorer.R;

public class SpiritLevel extends MovableImageView {

    private static final float COS45 = (float) Math.cos(Math.PI / 4);

    /**
     * Tilt at which the bubble reaches the rim; larger tilts are clamped there.
     */
    private static final float MAXIMUM_DEGREES = 45;

    private Paint markLinePaint;
    private Paint containerPaint;
    private Paint edgeLinePaint;
    private Paint bubblePaint;

    private float pitch;
    private float roll;

    private boolean animated;

    public SpiritLevel(Context context) {
        super(context);
        init();
    }

    public SpiritLevel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpiritLevel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        edgeLinePaint = new Paint();
        edgeLinePaint.setAntiAlias(true);
        edgeLinePaint.setStrokeWidth(5f);
        edgeLinePaint.setStyle(Paint.Style.STROKE);
        edgeLinePaint.setColor(Color.GRAY);
        setLayerType(View.LAYER_TYPE_SOFTWARE, edgeLinePaint);
        edgeLinePaint.setShadowLayer(10.0f, 2.0f, 2.0f, Color.BLACK);

        markLinePaint = new Paint();
        markLinePaint.setAntiAlias(true);
        markLinePaint.setStrokeWidth(1);
        markLinePaint.setStyle(Paint.Style.STROKE);
        markLinePaint.setColor(Color.LTGRAY);

        bubblePaint = new Paint();
        bubblePaint.setAntiAlias(true);
        bubblePaint.setStrokeWidth(2);
        bubblePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        bubblePaint.setColor(getResources().getColor(R.color.amber, null));
        bubblePaint.setAlpha(120);

        containerPaint = new Paint();
        containerPaint.setAntiAlias(true);
        containerPaint.setStrokeWidth(2);
        containerPaint.setStyle(Paint.Style.FILL);
        containerPaint.setColor(getResources().getColor(R.color.amber, null));
        containerPaint.setAlpha(80);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int halfWidth = getMeasuredWidth() / 2;
        int halfHeight = getMeasuredHeight() / 2;

        float radius = (float) (Math.min(halfWidth, halfHeight) * 0.8);

        float centerX = halfWidth;
        float centerY = halfHeight;

        canvas.drawCircle(centerX, centerY, radius, containerPaint);
        canvas.drawCircle(centerX, centerY, radius, edgeLinePaint);
        canvas.drawLine(centerX, centerY - radius, centerX, centerY + radius, markLinePaint);
        canvas.drawLine(centerX - radius, centerY, centerX + radius, centerY, markLinePaint);

        // Ring at 0.4 of the radius; a centred bubble, at 0.3 of the radius, fits inside it.
        canvas.drawCircle(centerX, centerY, radius * 0.4f, markLinePaint);

        float gap = radius * COS45;
        float innerGap = (radius - 10) * COS45;
        canvas.drawLine(centerX - gap, centerY - gap, centerX - innerGap, centerY - innerGap, markLinePaint);
        canvas.drawLine(centerX + gap, centerY + gap, centerX + innerGap, centerY + innerGap, markLinePaint);
        canvas.drawLine(centerX - gap, centerY + gap, centerX - innerGap, centerY + innerGap, markLinePaint);
        canvas.drawLine(centerX + gap, centerY - gap, centerX + innerGap, centerY - innerGap, markLinePaint);

        // Bubble radius; its centre travels at most radius - r from the dial centre, so the bubble
        // stays inside the rim.
        float r = radius * 0.3f;

        // Angles above 90 fold back, so 120 becomes 60. The folded value is written back to the
        // field, which getRoll and getPitch then return. Values below -90 are left as they are.
        if (roll > 90) {
            roll = 180 - roll;
        }
        if (pitch > 90) {
            pitch = 180 - pitch;
        }

        // Direction comes from the unit vector (roll, pitch)/p and distance from p/45 capped at 1.
        // With radius 100 (r 30), roll 40 and pitch 30 give p 50, m 1 and lp 70, so the bubble
        // sits 56 px right and 42 px up.
        float p = (float) Math.hypot(roll, pitch);
        // A level device keeps the bubble in the centre
        float cros = p == 0 ? 0 : roll / p;
        float sins = p == 0 ? 0 : pitch / p;
        float m = Math.min(p / MAXIMUM_DEGREES, 1);
        float lp = m * (radius - r);
        // Screen y grows downward, so the pitch term is subtracted to move the bubble up for
        // positive pitch.
        canvas.drawCircle(centerX + lp * cros, centerY - lp * sins, r, bubblePaint);
    }

    public boolean isAnimated() {
        return animated;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public void setAngles(float pitch, float roll) {
        this.pitch = pitch;
        this.roll = roll;
        invalidate();
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = Math.abs(pitch);
        invalidate();
    }

    public float getRoll() {
        return roll;
    }

    public void setRoll(float roll) {
        this.roll = Math.abs(roll);
        invalidate();
    }

}
