// Stand-in for the Google Maps utility library's
// com.google.maps.android.clustering.view.DefaultClusterRenderer: one marker per cluster.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {

    private final GoogleMap map;
    private final Map<Marker, Cluster<T>> markers = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    /**
     * Called before the marker of a single item is added; the options already hold its position.
     */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /**
     * Replaces the markers shown before with one per cluster: a single item's marker goes through
     * onBeforeClusterItemRendered, a cluster of several is a plain marker titled with its size.
     */
    public void show(Collection<Cluster<T>> clusters) {
        for (Marker marker : markers.keySet())
            marker.remove();
        markers.clear();

        for (Cluster<T> cluster : clusters) {
            MarkerOptions markerOptions = new MarkerOptions().position(cluster.getPosition());
            if (cluster.getSize() == 1)
                onBeforeClusterItemRendered(cluster.getItems().iterator().next(), markerOptions);
            else
                markerOptions.title(String.valueOf(cluster.getSize()));
            markers.put(map.addMarker(markerOptions), cluster);
        }
    }

    /**
     * @return the cluster whose marker this is, or null
     */
    public Cluster<T> getCluster(Marker marker) {
        return markers.get(marker);
    }
}
