/*
 * Draws a round dial whose inner frame turns by a stored angle in degrees. init builds the paints
 * once per instance. onDraw sizes the dial from the measured view, paints a translucent black
 * disc, a shadowed grey rim and eight inward ticks, then rotates the canvas about the centre to
 * draw a rounded frame with filled top and bottom bands. setAngle is the only setter, and it
 * requests a redraw so each new angle shows on the next draw pass.
 */
package org.dalronix.explorer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import org.dalronix.explorer.Util;

public class RollMeter extends MovableImageView {

    /**
     * Cosine of 45 degrees (about 0.7071, equal to the sine), which gives the equal x and y
     * offsets of a point on a diagonal.
     */
    private static final float COS45 = (float) Math.cos(Math.PI / 4);

    private Paint linePaint;
    private Paint blackPaint;
    private Paint edgeLinePaint;
    private Paint barPaint;

    private float angle;

    public RollMeter(Context context) {
        super(context);
        init();
    }

    public RollMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RollMeter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        edgeLinePaint = new Paint();
        edgeLinePaint.setAntiAlias(true);
        edgeLinePaint.setStrokeWidth(5f);
        edgeLinePaint.setStyle(Paint.Style.STROKE);
        edgeLinePaint.setColor(Color.GRAY);
        // Paint shadow layers on shapes other than text need software rendering on many Android
        // versions, so the view uses a software layer for the rim's shadow.
        setLayerType(View.LAYER_TYPE_SOFTWARE, edgeLinePaint);
        edgeLinePaint.setShadowLayer(10.0f, 2.0f, 2.0f, Color.BLACK);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(2);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.GRAY);

        blackPaint = new Paint();
        blackPaint.setAntiAlias(true);
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setColor(Color.BLACK);
        blackPaint.setAlpha(100);

        barPaint = new Paint();
        barPaint.setAntiAlias(true);
        barPaint.setStrokeWidth(2);
        barPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        barPaint.setColor(Color.GRAY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int halfWidth = getMeasuredWidth() / 2;
        int halfHeight = getMeasuredHeight() / 2;

        // Radius is 80% of the smaller half-dimension. A 200x100 view gives halfHeight 50 and
        // radius 40, so the gauge fits the view.
        float radius = (float) (Math.min(halfWidth, halfHeight) * 0.8);

        float centerX = halfWidth;
        float centerY = halfHeight;

        canvas.drawCircle(centerX, centerY, radius, blackPaint);
        canvas.drawCircle(centerX, centerY, radius, edgeLinePaint);
        int lineLength = 10;
        canvas.drawLine(centerX, centerY + radius, centerX, centerY + radius - lineLength, linePaint);
        canvas.drawLine(centerX, centerY - radius, centerX, centerY - radius + lineLength, linePaint);
        canvas.drawLine(centerX + radius, centerY, centerX + radius - lineLength, centerY, linePaint);
        canvas.drawLine(centerX - radius, centerY, centerX - radius + lineLength, centerY, linePaint);

        // Diagonal ticks run from the rim to 10 px inside it: with radius 40 the offsets are 40 ×
        // 0.7071 ≈ 28.3 and 30 × 0.7071 ≈ 21.2 on each axis.
        float outerRadius = radius * COS45;
        float innerRadius = (radius - lineLength) * COS45;

        canvas.drawLine(centerX - outerRadius, centerY - outerRadius, centerX - innerRadius, centerY - innerRadius, linePaint);
        canvas.drawLine(centerX + outerRadius, centerY + outerRadius, centerX + innerRadius, centerY + innerRadius, linePaint);
        canvas.drawLine(centerX - outerRadius, centerY + outerRadius, centerX - innerRadius, centerY + innerRadius, linePaint);
        canvas.drawLine(centerX + outerRadius, centerY - outerRadius, centerX + innerRadius, centerY - innerRadius, linePaint);

        // Positive angles turn the frame clockwise on screen; save and restore keep the rotation
        // from reaching anything drawn afterwards.
        canvas.save();
        canvas.rotate(angle, centerX, centerY);
        // The frame is 64 by 120 px with 5 px corners, fixed in pixels rather than scaled with the
        // radius.
        int mx = 32;
        int h = 60;
        int delta = 5;

        canvas.drawRoundRect(centerX - mx, centerY - h, centerX + mx, centerY + h, delta, delta, linePaint);
        // Filled 15 px bands along the top and bottom edges of the frame show which way it is
        // turned.
        Path path = Util.getRoundedRect(centerX - mx, centerY - h, centerX + mx, centerY - h + 15, delta, delta, true, true, false, false);
        canvas.drawPath(path, barPaint);
        path = Util.getRoundedRect(centerX - mx, centerY + h - 15, centerX + mx, centerY + h, delta, delta, false, false, true, true);
        canvas.drawPath(path, barPaint);

        canvas.restore();
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
        invalidate();
    }

}
