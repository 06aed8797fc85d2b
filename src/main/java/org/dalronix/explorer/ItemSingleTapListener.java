/*
 * Callback interface for a single tap on an item, given its view and position.
 */
package org.dalronix.explorer;

import android.view.View;

public interface ItemSingleTapListener {

    void onItemSingleTapped(View view, int position);
}
