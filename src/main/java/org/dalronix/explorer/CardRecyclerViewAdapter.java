/*
 * Binds a list of URI strings to cards that each load their URI into a WebView, and reports a
 * finger lift on a card to an optional listener together with that card's adapter position. The
 * list is held by reference, not copied, so getItem and getItemCount read whatever the caller's
 * list holds.
 */
package org.dalronix.explorer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;

public class CardRecyclerViewAdapter extends RecyclerView.Adapter<CardRecyclerViewAdapter.ViewHolder> {

    private List<String> uris;
    private LayoutInflater inflater;
    private ItemSingleTapListener itemTapListener;

    // data is passed into the constructor
    CardRecyclerViewAdapter(Context context, List<String> uris) {
        this.inflater = LayoutInflater.from(context);
        this.uris = uris;
    }

    @Override
    public CardRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.card_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CardRecyclerViewAdapter.ViewHolder holder, int position) {
        String uri = uris.get(position);
        holder.myView.loadUrl(uri);
    }

    @Override
    public int getItemCount() {
        return uris.size();
    }

    String getItem(int index) {
        return uris.get(index);
    }

    void setTapListener(ItemSingleTapListener tapListener) {
        this.itemTapListener = tapListener;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnTouchListener {

        private WebView myView;

        ViewHolder(View itemView) {
            super(itemView);
            myView = itemView.findViewById(R.id.experiment_web_view);
            // Long presses are consumed so the WebView's own long-press handling, such as text
            // selection, does not start.
            myView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });
            myView.setOnTouchListener(this);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only ACTION_UP with a listener set is consumed; every other event returns false so
            // the WebView still handles it, scrolling included. A lift after a drag also counts as
            // a tap here.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP && itemTapListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION while the adapter's data
                // is being updated.
                CardRecyclerViewAdapter.this.itemTapListener.onItemSingleTapped(view, this.getAdapterPosition());
                return true;
            }
            return false;
        }
    }

}
