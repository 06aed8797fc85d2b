// Stand-in for the Google Maps utility library's com.google.maps.android.clustering.ClusterManager:
// groups its items on a screen grid at the map's zoom level, has the renderer put them on the map
// and passes marker clicks on to its cluster and item listeners.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem>
        implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    /** Items closer than this on screen, in pixels of a 256-pixel world tile, share a cluster. */
    private static final double CELL_SIZE = 100;

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;

    private OnClusterClickListener<T> onClusterClickListener;
    private OnClusterItemClickListener<T> onClusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.show(new ArrayList<Cluster<T>>());
        this.renderer = renderer;
    }

    public void addItems(Collection<T> items) {
        this.items.addAll(items);
    }

    /**
     * Groups the items by the grid cell they fall in on the Web Mercator world at the camera's
     * zoom level and has the renderer show the clusters.
     */
    public void cluster() {
        double worldSize = 256 * Math.pow(2, map.getCameraPosition().zoom);
        Map<String, Cluster<T>> cells = new LinkedHashMap<>();
        for (T item : items) {
            LatLng position = item.getPosition();
            double x = (position.longitude + 180) / 360;
            double sinLatitude = Math.sin(Math.toRadians(position.latitude));
            double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);
            String cell = (long) Math.floor(x * worldSize / CELL_SIZE) + "," + (long) Math.floor(y * worldSize / CELL_SIZE);
            Cluster<T> cluster = cells.get(cell);
            if (cluster == null) {
                cluster = new Cluster<>();
                cells.put(cell, cluster);
            }
            cluster.add(item);
        }
        renderer.show(new ArrayList<>(cells.values()));
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }

    /**
     * A marker of a single item goes to the item listener, a marker of several to the cluster
     * listener. Markers this manager did not make are left alone.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster == null)
            return false;
        if (cluster.getSize() == 1)
            return onClusterItemClickListener != null
                    && onClusterItemClickListener.onClusterItemClick(cluster.getItems().iterator().next());
        return onClusterClickListener != null && onClusterClickListener.onClusterClick(cluster);
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
    }
}
