// Stand-in for the colour picker library's com.flask.colorpicker.builder.ColorPickerDialogBuilder:
// an AlertDialog around a ColorPickerView that reports the picked colour.
package com.flask.colorpicker.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;

public class ColorPickerDialogBuilder {

    private final AlertDialog.Builder builder;
    private int initialColor;
    private int density;
    private OnColorSelectedListener onColorSelectedListener;
    private CharSequence positiveButtonText;
    private ColorPickerClickListener positiveButtonListener;

    private ColorPickerDialogBuilder(Context context, int theme) {
        builder = new AlertDialog.Builder(context, theme);
    }

    public static ColorPickerDialogBuilder with(Context context, int theme) {
        return new ColorPickerDialogBuilder(context, theme);
    }

    public ColorPickerDialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public ColorPickerDialogBuilder initialColor(int color) {
        initialColor = color;
        return this;
    }

    /**
     * The swatches are always round (FLOWER, the only type here).
     */
    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE wheelType) {
        // This stub ignores the argument and always draws round swatches, while the library's
        // builder also offers a CIRCLE wheel and draws whichever type is passed.
        return this;
    }

    /**
     * @param density the number of colours in each row of the picker
     */
    public ColorPickerDialogBuilder density(int density) {
        this.density = density;
        return this;
    }

    /**
     * @param listener told of each colour clicked, while the dialog stays open
     */
    public ColorPickerDialogBuilder setOnColorSelectedListener(OnColorSelectedListener listener) {
        onColorSelectedListener = listener;
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(CharSequence text, ColorPickerClickListener listener) {
        positiveButtonText = text;
        positiveButtonListener = listener;
        return this;
    }

    public AlertDialog build() {
        final ColorPickerView colorPickerView = new ColorPickerView(builder.getContext());
        colorPickerView.setColors(initialColor, density);
        colorPickerView.setOnColorSelectedListener(onColorSelectedListener);
        builder.setView(colorPickerView);

        if (positiveButtonListener != null) {
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int selectedColor = colorPickerView.getSelectedColor();
                    // Here the array holds only the picked colour, while the library's builder
                    // fills it with all the colours its picker keeps.
                    positiveButtonListener.onClick(dialog, selectedColor, new Integer[]{selectedColor});
                }
            });
        }
        return builder.create();
    }
}
