package org.dalronix.explorer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * Palette grid adapter: one ImageView cell of the given size for each palette name. The cells
 * start empty; ThermalCameraActivity.updateGridView sets a preview thumbnail into each.
 */
class ImageAdapter extends BaseAdapter {
    private Context context;
    private List<String> names;
    private int width, height;

    ImageAdapter(Context context, List<String> names, int width, int height) {
        this.context = context;
        this.names = names;
        this.width = width;
        this.height = height;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A recycled cell keeps the thumbnail already set into it, so a new layout pass does not blank
     * the previews.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView instanceof ImageView) {
            imageView = (ImageView) convertView;
        } else {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(width, height));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        imageView.setContentDescription(names.get(position));
        return imageView;
    }
}
