package org.dalronix.explorer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.dalronix.explorer.ui.SelectableImageView;

/**
 * Adapter class for the gallery view Recycler view.
 * 
 */
class MyGalleryRecyclerViewAdapter extends RecyclerView.Adapter<MyGalleryRecyclerViewAdapter.ViewHolder> {

    /** Parent activity */
    private MyGalleryActivity   activity;

    /** List of image paths */
    private List<String>        imagePaths;

    /** Internal */
    private LayoutInflater      inflater;

    /** Callback that gets called when an item is single tapped. */
    private ItemSingleTapListener    itemSingleTapListener;

    /** Callback that gets called when an item is long pressed. */
    private ItemLongPressListener    itemLongPressListener;


    /**
     * Constructor.
     * 
     * @param activity the parent activity.
     */
    MyGalleryRecyclerViewAdapter(MyGalleryActivity activity) {
        // The inflater is taken once from the activity and reused for every cell that
        // onCreateViewHolder creates.
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
    }


    /** Set image paths to be used for the adapter. */
    void setImagePaths(List<String> imagePaths) {
        // The list is kept by reference, not copied, and nothing here notifies the RecyclerView.
        // Callers must refresh it after changing the list.
        this.imagePaths = imagePaths;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent only supplies layout params; attachToRoot is false because RecyclerView
        // attaches the cell itself.
        View view = inflater.inflate(R.layout.gallery_cell_view, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null path schedules no decode, so the cell keeps whatever it showed before.
        final String uri = imagePaths.get(position);

        if (uri != null) {
            // The cell is tagged with its path, so a decode that finishes after the holder was
            // bound to another path leaves the cell alone.
            holder.myView.setTag(uri);
            // Decoding runs on the activity's scheduler so file reads and bitmap decoding stay off
            // the UI thread.
            activity.scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    final Bitmap bmp = BitmapFactory.decodeFile(uri);
                    // View calls must run on the UI thread. Selection state is read when this
                    // posts, not when the cell was bound.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!uri.equals(holder.myView.getTag())) {
                                return;
                            }
                            holder.myView.setSelectable(activity.selectable);
                            holder.myView.setImageBitmap(bmp);
                            holder.myView.setSelected(activity.selectedImages.contains(uri));
                            holder.myView.invalidate();
                        }
                    });
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        // Until setImagePaths is called the list is null, and the adapter reports no items instead
        // of throwing.
        if (imagePaths == null) {
            return 0;
        }
        return imagePaths.size();
    }


    /** Get the image path at a given position. */
    String getItem(int position) {
        return imagePaths.get(position);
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
        private SelectableImageView myView;
        private GestureDetector     gestureDetector;

        /**
         * Each holder owns its own GestureDetector, so gesture state is kept per cell.
         */
        ViewHolder(View view) {
            super(view);
            myView = (SelectableImageView) view.findViewById(R.id.gallery_cell);
            gestureDetector = new GestureDetector(activity, new GestureListener(myView, this));
            myView.setOnTouchListener(this);
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The touch is consumed exactly when the detector reports it handled the event.
            return gestureDetector.onTouchEvent(event);
        }
    }

    /* Gesture listener */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private SelectableImageView view;
        private ViewHolder          holder;

        /**
         * Keeps the holder rather than a position, so the current adapter position is read when
         * the gesture happens.
         */
        GestureListener(SelectableImageView view, ViewHolder holder) {
            super();
            this.view = view;
            this.holder = holder;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown keeps the rest of the gesture flowing to the detector.
            // Without it, single-tap and long-press callbacks would never fire.
            return true;
        }


        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // A double tap is consumed with no action, so it neither toggles selection nor reaches
            // the single-tap listener.
            return true;
        }


        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // In selection mode, a tap inside the check box toggles membership in
            // activity.selectedImages and is not forwarded. All other taps go to the single-tap
            // listener. A cell whose item is being removed or rebound has no position, and the
            // tap is dropped.
            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                return true;
            }
            if (activity.selectable) {
                float x = event.getX();
                float y = event.getY();

                // Toggle selection only when the tap falls within the check box.
                if (x > view.getX1() && x < view.getX2() && y > view.getY1() && y < view.getY2()) {
                    // The position is read at tap time because the holder may now show a different
                    // item than when it was created.
                    int position = holder.getAdapterPosition();
                    String item = imagePaths.get(position);

                    boolean selected;
                    if (activity.selectedImages.contains(item)) {
                        activity.selectedImages.remove(item);
                        selected =  false;
                    } else {
                        activity.selectedImages.add(item);
                        selected = true;
                    }
                    // Only this cell is redrawn; the adapter is not notified of the selection
                    // change.
                    view.setSelected(selected);
                    view.invalidate();
                    return true;
                }
            }

            if (itemSingleTapListener != null) {
                itemSingleTapListener.onItemSingleTapped(view, holder.getAdapterPosition());
            }
            // The tap is consumed even when no listener is set.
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
