/*
 * Draws each clustered StreetViewVideo item on a map as a marker with a gray star icon and the
 * item's title. One ImageView is placed in an IconGenerator once, and for every item its image is
 * set and a bitmap is rendered from it just before the marker is created.
 */
package org.dalronix.explorer;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

class MarkerClusterRenderer extends DefaultClusterRenderer<StreetViewVideo> {

    /**
     * Passed to ViewGroup.LayoutParams, so it is in pixels.
     */
    private static final int MARKER_DIMENSION = 48;

    private final IconGenerator iconGenerator;
    private final ImageView markerImageView;

    public MarkerClusterRenderer(Context context, GoogleMap map, ClusterManager<StreetViewVideo> clusterManager) {
        super(context, map, clusterManager);

        iconGenerator = new IconGenerator(context);
        markerImageView = new ImageView(context);
        markerImageView.setLayoutParams(new ViewGroup.LayoutParams(MARKER_DIMENSION, MARKER_DIMENSION));
        iconGenerator.setContentView(markerImageView);
    }

    @Override
    protected void onBeforeClusterItemRendered(StreetViewVideo item, MarkerOptions markerOptions) {

        // Must be set before makeIcon, which renders the view's current content.
        markerImageView.setImageResource(R.drawable.ic_star_gray);

        Bitmap icon = iconGenerator.makeIcon();
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));

        markerOptions.title(item.getTitle());
    }
}
