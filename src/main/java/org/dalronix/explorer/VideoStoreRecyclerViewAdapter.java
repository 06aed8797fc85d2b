/*
 * Binds each ThermalVideo in a given list to a row whose WebView loads the video's url with
 * JavaScript enabled. Long presses are swallowed. Lifting a finger reports the row's position to
 * the listener set by setTapListener, which the caller pairs with getItem to find the video.
 */
package org.dalronix.explorer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.List;

public class VideoStoreRecyclerViewAdapter extends RecyclerView.Adapter<VideoStoreRecyclerViewAdapter.ViewHolder> {

    private List<ThermalVideo> thermalVideos;
    private LayoutInflater inflater;

    private ItemSingleTapListener itemTapListener;

    VideoStoreRecyclerViewAdapter(Context context, List<ThermalVideo> thermalVideos) {
        this.inflater = LayoutInflater.from(context);
        // Keeps the caller's list itself, so positions match the order the caller sorted.
        this.thermalVideos = thermalVideos;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.video_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ThermalVideo thermalVideo = thermalVideos.get(position);
        // Every bind reloads the page, including when a recycled row is reused for another video.
        holder.webView.loadUrl(thermalVideo.url);
    }

    @Override
    public int getItemCount() {
        return thermalVideos.size();
    }

    ThermalVideo getItem(int position) {
        return thermalVideos.get(position);
    }

    void setTapListener(ItemSingleTapListener listener) {
        itemTapListener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener  {
        private WebView webView;

        ViewHolder(View itemView) {
            super(itemView);

            webView = (WebView) itemView.findViewById(R.id.video_web_view);
            webView.setWebChromeClient(new WebChromeClient());
            webView.getSettings().setJavaScriptEnabled(true);

            // Returning true consumes the long press, so the WebView does not start its own
            // long-press handling.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            webView.setOnTouchListener(this);
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only the finger lift is reported. When a listener is set, the event is consumed and
            // the WebView never receives it; otherwise the WebView handles the touch as usual.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (itemTapListener != null) {
                    itemTapListener.onItemSingleTapped(view, getAdapterPosition());
                    return true;
                }
            }
            return false;
        }
    }
}
