package org.dalronix.explorer;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * This is just a subclass of Android's GestureDetector, which adds
 * an extra callback, onUp, for listeners implementing MyGestureListener.
 */

public class MyGestureDetector extends GestureDetector {
	/**
	 * An interface for an extra callback.
	 */
	public interface MyGestureListener {
		/**
		 * Notified when an up {@link MotionEvent} occurs.
		 *
		 * @param e The up motion event
		 * @return ignored by MyGestureDetector.
		 */
		boolean onUp(MotionEvent e);
	}
	
	/** The extra listener. */
	private MyGestureListener myGestureListener;
	
	public MyGestureDetector(Context context, GestureDetector.OnGestureListener listener) {
		super(context, listener);
		// onUp is delivered only if the listener passed in also implements MyGestureListener.
		// Otherwise the field stays null and up events get no extra callback.
		if (listener instanceof MyGestureDetector.MyGestureListener) {
			this.myGestureListener = (MyGestureListener) listener;
		}
	}

    @Override
    public boolean onTouchEvent (MotionEvent event) {
		// onUp runs before the base class handles the same ACTION_UP. Its return value is dropped,
		// and the event is still passed on.
		if (event.getAction() == MotionEvent.ACTION_UP && myGestureListener != null) {
			myGestureListener.onUp(event);
		}
		return super.onTouchEvent(event);
	}
}
