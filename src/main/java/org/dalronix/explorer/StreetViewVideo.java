/*
 * Holds one video's coordinates, place names, address, type, URL and neighbor links, and exposes
 * its position and address through ClusterItem so map clustering can place and title it.
 */
package org.dalronix.explorer;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

class StreetViewVideo implements ClusterItem {
    double latitude;
    double longitude;

    String town;
    String state;
    String country;

    String address;
    String type;
    String url;

// Mandatory. Used for displaying a cluster item.
    @Override
    public LatLng getPosition() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public String getTitle() {
        return address;
    }

    @Override
    public String getSnippet() {
        return "";
    }

    static class Neighbor {
        double azimuth;
        String link;
    }

    /**
     * Null until assigned.
     */
    Neighbor[] neighbors;
};
