package org.dalronix.explorer;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * This class is just a subclass of SimpleOnGestureListener, which implements myGestureListener too.
 */
public class MyGestureListener extends GestureDetector.SimpleOnGestureListener implements MyGestureDetector.MyGestureListener {

    /**
     * Default no-op, so subclasses override onUp only when they need it.
     */
    public boolean onUp(MotionEvent e) {
        return false;
    }
}
