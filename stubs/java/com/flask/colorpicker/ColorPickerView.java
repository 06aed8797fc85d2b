// Stand-in for the colour picker library's com.flask.colorpicker.ColorPickerView: a preview of the
// selected colour above rows of round swatches offered around the initial colour.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.widget.LinearLayout;

public class ColorPickerView extends LinearLayout {

    /** Only the flower exists here: round swatches. */
    public enum WHEEL_TYPE {
        FLOWER
    }

    /** Saturation and value of the hue rows. */
    private static final float[][] LEVELS = {{1, 1}, {0.5f, 1}, {1, 0.5f}};

    private int selectedColor;
    private OnColorSelectedListener onColorSelectedListener;
    private View preview;

    public ColorPickerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(dp(16), dp(8), dp(16), dp(8));
    }

    /**
     * Offers density hues in each row, the first at the initial colour's hue and the rest around
     * the colour wheel from it, at full and half saturation and at half value, then a row of
     * density grays from white to black. The initial colour stays selected until a swatch is
     * clicked. Each swatch's content description is its colour as "#AARRGGBB".
     */
    public void setColors(int initialColor, int density) {
        removeAllViews();
        selectedColor = initialColor;

        preview = new View(getContext());
        preview.setBackgroundColor(initialColor);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, dp(32)));

        float[] hsv = new float[3];
        Color.colorToHSV(initialColor, hsv);
        for (float[] level : LEVELS) {
            LinearLayout row = addRow();
            for (int i = 0; i < density; i++) {
                float hue = (hsv[0] + 360f * i / density) % 360;
                addSwatch(row, Color.HSVToColor(new float[]{hue, level[0], level[1]}));
            }
        }
        LinearLayout row = addRow();
        for (int i = 0; i < density; i++) {
            addSwatch(row, Color.HSVToColor(new float[]{0, 0, 1 - i / (float) (density - 1)}));
        }
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        onColorSelectedListener = listener;
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(4);
        addView(row, params);
        return row;
    }

    private void addSwatch(LinearLayout row, final int color) {
        ShapeDrawable petal = new ShapeDrawable(new OvalShape());
        petal.getPaint().setColor(color);

        View swatch = new View(getContext());
        swatch.setBackground(petal);
        swatch.setContentDescription(String.format("#%08X", color));
        swatch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedColor = color;
                preview.setBackgroundColor(color);
                if (onColorSelectedListener != null)
                    onColorSelectedListener.onColorSelected(color);
            }
        });

        LayoutParams params = new LayoutParams(0, dp(24), 1);
        params.leftMargin = dp(2);
        params.rightMargin = dp(2);
        row.addView(swatch, params);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
