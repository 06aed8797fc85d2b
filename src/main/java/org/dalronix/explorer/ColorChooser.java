/*
 * Custom view that paints a rounded swatch in the selected color and, when touched, opens a
 * color-wheel picker seeded with that color. The color is held only in the fill paint, so
 * getSelectedColor and setSelectedColor read and write it there. A pick in the wheel and the Close
 * button both store the new color, redraw and run the optional selection action.
 */
package org.dalronix.explorer;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

public class ColorChooser extends View {

    /**
     * Holds the selected color, which starts as white.
     */
    private Paint fillPaint;

    /**
     * Runs after each pick. It may be null, in which case a pick only repaints.
     */
    private Runnable selectionAction;

    public ColorChooser(Context context) {
        super(context);
        init();
    }

    public ColorChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorChooser(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * All three constructors share this, so the swatch starts white whether the view is built in
     * code or inflated from XML.
     */
    private void init() {
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Insets are 20 px at the sides and 25 px at the top and bottom, with 10 px corner radii.
        // A 200 by 100 view fills the rectangle from (20, 25) to (180, 75).
        canvas.drawRoundRect(20, 25, getWidth() - 20, getHeight() - 25, 10, 10, fillPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only the initial press opens the picker, so one touch gives one dialog.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            pickColor();
        }

        return super.onTouchEvent(event);
    }

    /**
     * @return the selected color as an ARGB int
     */
    public int getSelectedColor() {
        return fillPaint.getColor();
    }

    /**
     * @param color color to display as the selected color, specified as an ARGB int
     */
    public void setSelectedColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    /**
     * @param selectionAction action to perform when a color is selected
     */
    public void setSelectionAction(Runnable selectionAction) {
        this.selectionAction = selectionAction;
    }

    private void pickColor() {
        ColorPickerDialogBuilder.with(getContext(), R.style.Theme_AppCompat_Dialog_Alert)
                .setTitle("Choose Color")
                .initialColor(fillPaint.getColor())
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener(new OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int selectedColor) {
                        // Fires on each selection made in the wheel, so the action can run several
                        // times before Close is pressed.
                        setSelectedColor(selectedColor);
                        if(selectionAction != null) {
                            selectionAction.run();
                        }
                    }
                })
                .setPositiveButton("Close", new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allSelectedColors) {
                        // Close stores the final color again and runs the action once more.
                        setSelectedColor(selectedColor);
                        if(selectionAction != null)
                            selectionAction.run();
                    }
                })
                .build()
                .show();
    }
}
