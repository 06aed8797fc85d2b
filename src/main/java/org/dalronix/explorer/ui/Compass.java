package org.dalronix.explorer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import org.dalronix.explorer.R;

/**
 * Compass card: a dial with N/E/S/W and ticks every 45 degrees that turns about the centre by
 * angle, in degrees as canvas.rotate expects, under a fixed index at the top. Given minus the
 * azimuth, the letter under the index is the heading.
 */
public class Compass extends MovableImageView {

    private static final float COS45 = (float) Math.cos(Math.PI / 4);

    private Paint linePaint;
    private Paint blackPaint;
    private Paint edgeLinePaint;
    private Paint textPaint;
    private Paint northPaint;
    private Paint indexPaint;

    private float angle;

    public Compass(Context context) {
        super(context);
        init();
    }

    public Compass(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Compass(Context context, AttributeSet attrs, int defStyleAttr) {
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

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(24);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.LTGRAY);

        // North stands out in amber.
        northPaint = new Paint(textPaint);
        northPaint.setFakeBoldText(true);
        northPaint.setStrokeWidth(3);
        northPaint.setColor(getResources().getColor(R.color.amber, null));

        indexPaint = new Paint();
        indexPaint.setAntiAlias(true);
        indexPaint.setStyle(Paint.Style.FILL);
        indexPaint.setColor(getResources().getColor(R.color.amber, null));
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

        // The card turns; the index drawn after restore stays put.
        canvas.save();
        canvas.rotate(angle, centerX, centerY);

        int lineLength = 10;
        canvas.drawLine(centerX, centerY + radius, centerX, centerY + radius - lineLength, linePaint);
        canvas.drawLine(centerX, centerY - radius, centerX, centerY - radius + lineLength, linePaint);
        canvas.drawLine(centerX + radius, centerY, centerX + radius - lineLength, centerY, linePaint);
        canvas.drawLine(centerX - radius, centerY, centerX - radius + lineLength, centerY, linePaint);

        float outerRadius = radius * COS45;
        float innerRadius = (radius - lineLength) * COS45;
        canvas.drawLine(centerX - outerRadius, centerY - outerRadius, centerX - innerRadius, centerY - innerRadius, linePaint);
        canvas.drawLine(centerX + outerRadius, centerY + outerRadius, centerX + innerRadius, centerY + innerRadius, linePaint);
        canvas.drawLine(centerX - outerRadius, centerY + outerRadius, centerX - innerRadius, centerY + innerRadius, linePaint);
        canvas.drawLine(centerX + outerRadius, centerY - outerRadius, centerX + innerRadius, centerY - innerRadius, linePaint);

        // Letters sit inside the ticks, each turned with the card: N at 0, E at 90 degrees, and
        // so on clockwise. The text baseline is lowered by a third of the size to centre it.
        float letterRadius = radius - lineLength - textPaint.getTextSize();
        String[] letters = {"N", "E", "S", "W"};
        for (int i = 0; i < letters.length; i++) {
            canvas.drawText(letters[i], centerX, centerY - letterRadius + textPaint.getTextSize() / 3,
                    i == 0 ? northPaint : textPaint);
            canvas.rotate(90, centerX, centerY);
        }

        // Needle: amber half to the north, gray half to the south.
        canvas.drawLine(centerX, centerY, centerX, centerY - letterRadius + textPaint.getTextSize(), northPaint);
        canvas.drawLine(centerX, centerY, centerX, centerY + letterRadius - textPaint.getTextSize(), linePaint);

        canvas.restore();

        // Fixed index: a small triangle on the rim at the top, pointing inward.
        Path index = new Path();
        index.moveTo(centerX - 8, centerY - radius - 6);
        index.lineTo(centerX + 8, centerY - radius - 6);
        index.lineTo(centerX, centerY - radius + 8);
        index.close();
        canvas.drawPath(index, indexPaint);
    }

    public float getAngle() {
        return angle;
    }

    /**
     * Takes degrees, clockwise for positive values.
     */
    public void setAngle(float angle) {
        this.angle = angle;
        invalidate();
    }

}
