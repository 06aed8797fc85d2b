package org.dalronix.explorer;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.dalronix.explorer.ui.VideoThumbnail;

/**
 * Adapter class for the videos Recycler view.
 * 
 */
class MyVideosRecyclerViewAdapter extends
        RecyclerView.Adapter<MyVideosRecyclerViewAdapter.ViewHolder> {

    /** Parent activity */
    private MyVideosActivity   activity;

    /** List of video paths */
    private List<String>       videoPaths;

    /** Internal */
    private LayoutInflater     inflater;

    /** Callback that gets called when an item is single tapped. */
    private ItemSingleTapListener   itemSingleTapListener;

    /** Callback that gets called when an item is long pressed. */
    private ItemLongPressListener   itemLongPressListener;


    /**
     * Constructor.
     *
     * @param activity the parent activity.
     */
    MyVideosRecyclerViewAdapter(MyVideosActivity activity) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
    }


    /** Set the video paths to be used for the adapter. */
    void setVideoPaths(List<String> videoPaths) {
        this.videoPaths = videoPaths;
    }


    /** Display the first image of the video  */
    private void displayFirstImage(final VideoThumbnail view, final String path) {

        // Runs on the scheduler thread. The metadata read and frame extraction both block until
        // done.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
        } catch (RuntimeException e) {
            // A file that cannot be opened gets no thumbnail; the retriever is still released.
            e.printStackTrace();
            try { retriever.release(); } catch (java.io.IOException x) { x.printStackTrace(); }
            return;
        }
        // The duration metadata is a string holding milliseconds. A video without it gets no
        // label.
        String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        long duration = durationText != null ? Long.parseLong(durationText) : 0;

        // Example: 125000 ms is 2 minutes plus 125 - 120 = 5 s, giving "2:05". Minutes do not roll
        // into hours: 3700000 ms gives "61:40".
        final String timeString = durationText == null ? null : String.format("%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(duration),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));

        // Asking for time 1 microsecond with OPTION_CLOSEST_SYNC picks the sync frame nearest the
        // start of the clip.
        final Bitmap  bitmap = retriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        // The retriever is released once the frame is taken, before the UI update is posted.
        // release() declares IOException on API 33 and later.
        try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }

        // View calls must run on the UI thread. Selection is read when this posts. A job that
        // finishes after the cell was bound to another video leaves the cell alone.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!path.equals(view.getTag())) {
                    return;
                }
                view.setLabel(timeString);
                view.setSelectable(activity.selectable);
                view.setImageBitmap(bitmap);
                view.setSelected(activity.selectedVideos.contains(path));
                view.invalidate();
            }
        });
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.videos_cell_view, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null path schedules no work, so the cell keeps its previous thumbnail.
        final String uri = videoPaths.get(position);

        if (uri != null) {
            // The cell is tagged with its video, which the job's result must match.
            holder.myView.setTag(uri);
            activity.scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    // The whole thumbnail job, including file and metadata access, runs at
                    // background priority.
                    displayFirstImage(holder.myView, uri);
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        // Until setVideoPaths is called the list is null, and the adapter reports no items.
        if (videoPaths == null)
            return 0;
        return videoPaths.size();
    }


    /** Gets the video path at a given position. */
    String getItem(int position) {
        return videoPaths.get(position);
    }


    /**
     * May be null; single taps are then not forwarded.
     */
    void setSingleTapListener(ItemSingleTapListener itemSingleTapListener) {
        this.itemSingleTapListener = itemSingleTapListener;
    }


    /**
     * May be null; long presses are then ignored.
     */
    void setLongPressListener(ItemLongPressListener itemLongPressListener) {
        this.itemLongPressListener = itemLongPressListener;
    }


    /* ViewHolder class */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
        private VideoThumbnail myView;
        private GestureDetector     gestureDetector;

        ViewHolder(View view) {
            super(view);
            myView = (VideoThumbnail) view.findViewById(R.id.videos_cell);
            // Each holder owns its own GestureDetector, so gesture state is kept per cell.
            gestureDetector = new GestureDetector(activity, new GestureListener(myView, this));
            myView.setOnTouchListener(this);
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    }


    /* Gesture listener */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /** View */
        private View view;

        /** Holder */
        private ViewHolder holder;

        GestureListener(View view, ViewHolder holder) {
            super();
            this.view = view;
            this.holder = holder;
        }


        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown keeps the rest of the gesture flowing. Without it, tap
            // and long-press callbacks would not fire.
            return true;
        }


        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // A double tap is consumed with no action.
            return true;
        }


        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // A cell whose item is being removed or rebound has no position, and the tap is
            // dropped.
            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION)
                return true;
            // The instanceof check is needed because the view is held as a plain View; the bounds
            // accessors exist only on VideoThumbnail.
            if (activity.selectable && view instanceof VideoThumbnail) {

                VideoThumbnail videoCell = (VideoThumbnail) view;

                float x = event.getX();
                float y = event.getY();

                // Toggle selection only when the tap falls within the check box.
                if (x > videoCell.getX1() && x < videoCell.getX2() && y > videoCell.getY1() && y < videoCell.getY2()) {

                    // The position is read at tap time because the holder may now show a different
                    // video.
                    int position = holder.getAdapterPosition();
                    String item = videoPaths.get(position);

                    boolean selected;
                    if (activity.selectedVideos.contains(item)) {
                        activity.selectedVideos.remove(item);
                        selected =  false;
                    } else {
                        activity.selectedVideos.add(item);
                        selected = true;
                    }
                    // Only this cell is redrawn; the adapter is not notified.
                    this.view.setSelected(selected);
                    this.view.invalidate();
                    return true;
                }
            }
            // Taps that did not toggle selection are forwarded. The tap is consumed whether or not
            // a listener is set.
            if (itemSingleTapListener != null) {
                itemSingleTapListener.onItemSingleTapped(this.view, holder.getAdapterPosition());
            }
            return true;
        }


        /**
         * Fires after the long-press timeout, with the position read at that moment.
         */
        public void onLongPress(MotionEvent e) {
            if (itemLongPressListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                itemLongPressListener.onItemLongPressed(view, holder.getAdapterPosition());
            }
        }
    }
}
