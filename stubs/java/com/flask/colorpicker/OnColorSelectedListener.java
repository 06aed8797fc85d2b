// Stand-in for the colour picker library's com.flask.colorpicker.OnColorSelectedListener (no
// registry serves the library). Written from ColorChooser's calls.
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
