package org.dalronix.explorer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

/**
 * An ImageButton that the user drags to a new place, kept as the view's translation. The down
 * action runs when a finger touches the button and the up action when it leaves. A tap that does
 * not move farther than the touch slop is a click; a drag is not.
 */
public class MovableImageButton extends ImageButton {

    private Runnable downAction;
    private Runnable upAction;

    private float downRawX, downRawY;
    private float downTranslationX, downTranslationY;
    private boolean dragging;

    public MovableImageButton(Context context) {
        super(context);
    }

    public MovableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovableImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDownAction(Runnable downAction) {
        this.downAction = downAction;
    }

    public void setUpAction(Runnable upAction) {
        this.upAction = upAction;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downTranslationX = getTranslationX();
                downTranslationY = getTranslationY();
                dragging = false;
                if (downAction != null)
                    downAction.run();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                if (!dragging && Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    // The button's own handling is cancelled, so the drag is neither a click nor
                    // a long press.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    setTranslationX(downTranslationX + dx);
                    setTranslationY(downTranslationY + dy);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (upAction != null)
                    upAction.run();
                break;
        }
        if (!dragging)
            super.onTouchEvent(event);
        return true;
    }

}
