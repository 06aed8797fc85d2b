/*
 * Callback interface for a long press on an item, given its view and position.
 */
package org.dalronix.explorer;

import android.view.View;

public interface ItemLongPressListener {

    void onItemLongPressed(View view, int position);
}
