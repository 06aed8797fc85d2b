/*
 * Shows an image with an optional check-box overlay and darkens it while selected. The two
 * check-box drawables are static: they are loaded and tinted once and shared by all instances,
 * while each instance keeps its own overlay bounds and selectable flag. onDraw draws the image,
 * overlays the ticked or empty box when selectable is set, then sets or clears a colour filter
 * from View.isSelected.
 */
package org.dalronix.explorer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import org.dalronix.explorer.R;

public class SelectableImageView extends AppCompatImageView {

    private static Drawable unselectedIcon;
    private static Drawable selectedIcon;

    private boolean selectable;
    private int x1;
    private int y1;
    private int x2;
    private int y2;

    public SelectableImageView(Context context) {
        super(context);
        init();
    }

    public SelectableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SelectableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Package-private so a subclass can override it. The null checks mean only the first instance
     * loads the icons, and every call resets the overlay bounds.
     */
    void init() {
        // The default overlay is a 60 px square from (20, 20) to (80, 80) in view coordinates.
        x1 = 20;
        y1 = 20;
        x2 = 80;
        y2 = 80;

        if (unselectedIcon == null) {
            unselectedIcon = getResources().getDrawable(R.drawable.ic_check_box_off, null);
            unselectedIcon.setTint(Color.LTGRAY);
        }
        if (selectedIcon == null) {
            selectedIcon = getResources().getDrawable(R.drawable.ic_check_box_on, null);
            selectedIcon.setTint(Color.GREEN);
        }
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public int getX1() {
        return x1;
    }

    public void setX1(int x1) {
        this.x1 = x1;
    }

    public int getY1() {
        return y1;
    }

    public void setY1(int y1) {
        this.y1 = y1;
    }

    public int getX2() {
        return x2;
    }

    public void setX2(int x2) {
        this.x2 = x2;
    }

    public int getY2() {
        return y2;
    }

    public void setY2(int y2) {
        this.y2 = y2;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (selectable) {
            if (isSelected()) {
                selectedIcon.setBounds(x1, y1, x2, y2);
                selectedIcon.draw(canvas);
            } else {
                unselectedIcon.setBounds(x1, y1, x2, y2);
                unselectedIcon.draw(canvas);
            }
        }
        if (isSelected()) {
            // Multiplying by the gray colour resource darkens the image; null removes the filter
            // once deselected.
            setColorFilter(ContextCompat.getColor(getContext(), R.color.gray), PorterDuff.Mode.MULTIPLY);
        } else {
            setColorFilter(null);
        }
    }
}
