/*
 * Draws a horizontal bar with two round thumbs over a numeric range and lets the user drag either
 * thumb to pick a sub-range. Values are held as doubles in the absolute and selected fields.
 * valueToScreen and screenToValue map them to and from x positions between left() and right(), and
 * both onDraw and trackTouch use that mapping. A touch down picks a thumb into pressedThumb, and
 * each later move or up event goes through trackTouch, which updates the selected value, redraws
 * and calls the listener. The Number type callers see comes from numberType, which the setters set
 * and toNumber applies.
 */
package org.dalronix.explorer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.dalronix.explorer.R;

/**
 * A bar with two thumbs that select a range between an absolute minimum and maximum, given in
 * the layout as app:absoluteMinValue and app:absoluteMaxValue (0 and 100 when absent). The
 * values come back as the type of Number last given to setSelectedMinValue or
 * setSelectedMaxValue, Integer until then; Integers are rounded to the nearest whole number.
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * Told of every change the user makes by dragging a thumb.
     */
    public interface OnRangeSeekBarChangeListener<T extends Number> {
        /**
         * Values arrive already converted by toNumber, so their runtime type follows the last
         * setter call, or Integer before any.
         */
        void onRangeSeekBarValuesChanged(RangeSeekBar<T> bar, T minValue, T maxValue);
    }

    /**
     * Values of pressedThumb; 0 means no thumb is held, and trackTouch then does nothing.
     */
    private static final int MIN_THUMB = 1, MAX_THUMB = 2;

    /**
     * Defaults kept when the view is built in code without attributes; init overwrites them from
     * the layout otherwise.
     */
    private double absoluteMinValue = 0, absoluteMaxValue = 100;
    /**
     * Given absoluteMinValue <= absoluteMaxValue, the setters and trackTouch keep absoluteMin <=
     * selectedMin <= selectedMax <= absoluteMax.
     */
    private double selectedMinValue, selectedMaxValue;
    /**
     * Set by each setter to the class of its argument and read by toNumber; Integer until a setter
     * runs.
     */
    private Class<?> numberType = Integer.class;

    private OnRangeSeekBarChangeListener<T> listener;
    private int pressedThumb;

    /**
     * 10 dp in pixels, e.g. 20 px at density 2; it sets the thumb size, the bar's inset at each
     * end and the view's height.
     */
    private float thumbRadius;
    private Paint linePaint, rangePaint, thumbPaint, thumbEdgePaint, textPaint;

    public RangeSeekBar(Context context) {
        super(context);
        init(null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            // Reads both bounds as floats; an attribute left out keeps the 0 or 100 default, and
            // the array is recycled once read.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RangeSeekBar);
            absoluteMinValue = a.getFloat(R.styleable.RangeSeekBar_absoluteMinValue, 0);
            absoluteMaxValue = a.getFloat(R.styleable.RangeSeekBar_absoluteMaxValue, 100);
            a.recycle();
        }
        // Both thumbs start at the ends, so the whole range is selected.
        selectedMinValue = absoluteMinValue;
        selectedMaxValue = absoluteMaxValue;

        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(3 * density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setColor(Color.GRAY);

        // Copies linePaint's stroke width, round cap and antialiasing, so the selected span lies
        // exactly over the bar and differs only in colour.
        rangePaint = new Paint(linePaint);
        rangePaint.setColor(getResources().getColor(R.color.amber, null));

        thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(Color.WHITE);

        thumbEdgePaint = new Paint();
        thumbEdgePaint.setAntiAlias(true);
        thumbEdgePaint.setStyle(Paint.Style.STROKE);
        thumbEdgePaint.setStrokeWidth(2 * density);
        thumbEdgePaint.setColor(getResources().getColor(R.color.amber, null));

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.GRAY);
    }

    public T getSelectedMinValue() {
        return toNumber(selectedMinValue);
    }

    public T getSelectedMaxValue() {
        return toNumber(selectedMaxValue);
    }

    /**
     * Kept between the absolute minimum and the selected maximum.
     */
    public void setSelectedMinValue(T value) {
        // value must not be null, since getClass is called on it. Its class becomes the type every
        // getter and listener call returns.
        numberType = value.getClass();
        // Clamped first to the selected maximum, then to the absolute minimum: with bounds 0 to
        // 100 and a maximum of 60, 75 gives 60 and -5 gives 0.
        selectedMinValue = Math.max(absoluteMinValue, Math.min(value.doubleValue(), selectedMaxValue));
        invalidate();
    }

    /**
     * Kept between the selected minimum and the absolute maximum.
     */
    public void setSelectedMaxValue(T value) {
        numberType = value.getClass();
        // Mirror of the minimum: with the minimum at 30 and bounds 0 to 100, 10 gives 30 and 120
        // gives 100.
        selectedMaxValue = Math.min(absoluteMaxValue, Math.max(value.doubleValue(), selectedMinValue));
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    private T toNumber(double value) {
        // Integer and Long round half up through Math.round, so 42.5 reads as 43. Float narrows
        // the value, and any other type comes back as Double.
        if (numberType == Integer.class)
            return (T) Integer.valueOf((int) Math.round(value));
        if (numberType == Long.class)
            return (T) Long.valueOf(Math.round(value));
        if (numberType == Float.class)
            return (T) Float.valueOf((float) value);
        return (T) Double.valueOf(value);
    }

    // The bar runs between the thumbs' centres at either end.
    private float left() {
        return getPaddingLeft() + thumbRadius;
    }

    private float right() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    /**
     * Linear map from value to x. With no padding, a width of 420 px and a 20 px thumb radius,
     * left is 20 and right 400, so 25 on a 0 to 100 bar lands at 20 + 0.25 * 380 = 115. A zero
     * span puts every value at the left end instead of dividing by zero.
     */
    private float valueToScreen(double value) {
        double span = absoluteMaxValue - absoluteMinValue;
        double fraction = span == 0 ? 0 : (value - absoluteMinValue) / span;
        return (float) (left() + fraction * (right() - left()));
    }

    /**
     * Inverse of valueToScreen, clamped to the ends, so a finger past either end gives the
     * absolute minimum or maximum. Before layout the width can be zero or negative, and every x
     * then maps to the minimum.
     */
    private double screenToValue(float x) {
        float width = right() - left();
        double fraction = width <= 0 ? 0 : Math.max(0, Math.min(1, (x - left()) / width));
        return absoluteMinValue + fraction * (absoluteMaxValue - absoluteMinValue);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit the bar asks for 200 dp; otherwise it takes the given size, whether
        // exact or at most.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ?
                Math.round(200 * getResources().getDisplayMetrics().density) : MeasureSpec.getSize(widthMeasureSpec);
        // Room for the value labels above the thumbs.
        int height = Math.round(2 * thumbRadius + textPaint.getTextSize() * 1.5f) + getPaddingTop() + getPaddingBottom();
        // Only an exact height replaces the computed one. At density 2 the computed height is 40
        // px of thumb plus 36 px of label room, plus padding.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
            height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The thumbs sit on the bottom edge inside the padding, with 2 px to spare, which leaves
        // the space above them for the labels.
        float centerY = getHeight() - getPaddingBottom() - thumbRadius - 2;
        float minX = valueToScreen(selectedMinValue);
        float maxX = valueToScreen(selectedMaxValue);

        // The grey full bar is drawn first, then the amber selected span over it, then the thumbs,
        // which cover the span's rounded ends.
        canvas.drawLine(left(), centerY, right(), centerY, linePaint);
        canvas.drawLine(minX, centerY, maxX, centerY, rangePaint);

        // Each thumb is a white fill with an amber ring drawn after it; the max thumb is drawn
        // last and covers the min thumb when they meet.
        canvas.drawCircle(minX, centerY, thumbRadius, thumbPaint);
        canvas.drawCircle(minX, centerY, thumbRadius, thumbEdgePaint);
        canvas.drawCircle(maxX, centerY, thumbRadius, thumbPaint);
        canvas.drawCircle(maxX, centerY, thumbRadius, thumbEdgePaint);

        // Labels are centred over each thumb a little above its top. They show the converted
        // values, so an Integer bar prints whole numbers.
        float textY = centerY - thumbRadius - textPaint.getTextSize() * 0.4f;
        canvas.drawText(String.valueOf(getSelectedMinValue()), minX, textY, textPaint);
        canvas.drawText(String.valueOf(getSelectedMaxValue()), maxX, textY, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled leaves the touch unconsumed for the parent.
        if (!isEnabled())
            return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; when both sit at the same place, the one that can
                // still move toward the touch.
                float minDistance = Math.abs(event.getX() - valueToScreen(selectedMinValue));
                float maxDistance = Math.abs(event.getX() - valueToScreen(selectedMaxValue));
                // Equal distances also occur midway between the thumbs: with thumbs at x 100 and
                // 200 and a touch at 150, both distances are 50, and since 150 is not left of 100
                // the max thumb is taken.
                if (minDistance < maxDistance)
                    pressedThumb = MIN_THUMB;
                else if (maxDistance < minDistance)
                    pressedThumb = MAX_THUMB;
                else
                    pressedThumb = event.getX() < valueToScreen(selectedMinValue) ? MIN_THUMB : MAX_THUMB;
                setPressed(true);
                // A scrolling parent must not take the drag away.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                // The chosen thumb jumps to the touch point at once, not only on the first move.
                trackTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                return true;
            case MotionEvent.ACTION_UP:
                // The last position is applied before the thumb is let go.
                trackTouch(event);
                pressedThumb = 0;
                setPressed(false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel releases the thumb without applying the event's position.
                pressedThumb = 0;
                setPressed(false);
                return true;
        }
        // Other actions, such as a second finger, are consumed with no effect.
        return true;
    }

    /**
     * A disabled bar is drawn faded and ignores touches.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1 : 0.5f);
    }

    private void trackTouch(MotionEvent event) {
        // Events that arrive while no thumb is held are ignored.
        if (pressedThumb == 0)
            return;
        double value = screenToValue(event.getX());
        // A thumb cannot pass the other: dragging the min thumb beyond the max stops it at the
        // max.
        if (pressedThumb == MIN_THUMB)
            selectedMinValue = Math.min(value, selectedMaxValue);
        else
            selectedMaxValue = Math.max(value, selectedMinValue);
        invalidate();
        // Called on every tracked event, even when the value did not change, with both values
        // converted by toNumber.
        if (listener != null)
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
    }

}
