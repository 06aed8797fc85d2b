// Stand-in for the colour picker library's com.flask.colorpicker.builder.ColorPickerClickListener.
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int selectedColor, Integer[] allSelectedColors);
}
