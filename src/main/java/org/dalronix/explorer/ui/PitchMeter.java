package org.dalronix.explorer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.dalronix.explorer.R;

/**
 * Pitch gauge seen from the side: a dial with a horizon line and ticks every 45 degrees, a bar
 * from the centre to the right that tilts up by angle degrees (down when negative), and the angle
 * in the centre.
 */
public class PitchMeter extends MovableImageView {

    private static final float COS45 = (float) Math.cos(Math.PI / 4);

    private Paint linePaint;
    private Paint blackPaint;
    private Paint edgeLinePaint;
    private Paint barPaint;
    private Paint textPaint;

    private float angle;

    public PitchMeter(Context context) {
        super(context);
        init();
    }

    public PitchMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PitchMeter(Context context, AttributeSet attrs, int defStyleAttr) {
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
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.GRAY);

        blackPaint = new Paint();
        blackPaint.setAntiAlias(true);
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setColor(Color.BLACK);
        blackPaint.setAlpha(100);

        barPaint = new Paint();
        barPaint.setAntiAlias(true);
        barPaint.setStrokeWidth(6);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setColor(getResources().getColor(R.color.amber, null));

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

        float radius = (float) (Math.max(halfWidth, halfHeight) * 0.8);

        float centerX = halfWidth;
        float centerY = halfHeight;

        canvas.drawCircle(centerX, centerY, radius, blackPaint);
        canvas.drawCircle(centerX, centerY, radius, edgeLinePaint);

        // Horizon marks, longer than the others, at the rim level with the centre.
        int lineLength = 10;
        canvas.drawLine(centerX + radius, centerY, centerX + radius - 2 * lineLength, centerY, linePaint);
        canvas.drawLine(centerX - radius, centerY, centerX - radius + 2 * lineLength, centerY, linePaint);
        canvas.drawLine(centerX, centerY + radius, centerX, centerY + radius - lineLength, linePaint);
        canvas.drawLine(centerX, centerY - radius, centerX, centerY - radius + lineLength, linePaint);

        float outerRadius = radius * COS45;
        float innerRadius = (radius - lineLength) * COS45;
        canvas.drawLine(centerX + outerRadius, centerY - outerRadius, centerX + innerRadius, centerY - innerRadius, linePaint);
        canvas.drawLine(centerX + outerRadius, centerY + outerRadius, centerX + innerRadius, centerY + innerRadius, linePaint);

        // canvas.rotate turns clockwise, so the bar is turned by -angle to rise for a positive
        // pitch. It starts outside the centre text.
        canvas.save();
        canvas.rotate(-angle, centerX, centerY);
        canvas.drawLine(centerX + radius * 0.4f, centerY, centerX + radius - 2 * lineLength, centerY, barPaint);
        canvas.restore();

        canvas.drawText(Math.round(angle) + "\u00b0", centerX, centerY + textPaint.getTextSize() / 3, textPaint);
    }

    public float getAngle() {
        return angle;
    }

    /**
     * Takes degrees, positive when the camera looks up.
     */
    public void setAngle(float angle) {
        this.angle = angle;
        invalidate();
    }

}
