package org.dalronix.explorer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView that the user drags to a new place. The place is kept as the view's translation,
 * so getTranslationX/Y give it back for saving. The down action runs when a finger touches the
 * view and the up action when it leaves, after the move. Subclasses draw themselves in onDraw.
 */
public class MovableImageView extends ImageView {

    private Runnable downAction;
    private Runnable upAction;

    // Finger position on the screen and the view's translation at touch down. Raw coordinates
    // are used because the view itself moves under the finger.
    private float downRawX, downRawY;
    private float downTranslationX, downTranslationY;

    public MovableImageView(Context context) {
        super(context);
    }

    public MovableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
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
                if (downAction != null)
                    downAction.run();
                break;
            case MotionEvent.ACTION_MOVE:
                setTranslationX(downTranslationX + event.getRawX() - downRawX);
                setTranslationY(downTranslationY + event.getRawY() - downRawY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (upAction != null)
                    upAction.run();
                break;
        }
        // The whole gesture belongs to this view.
        return true;
    }

}
