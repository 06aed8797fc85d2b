// Stand-in for the Google Maps utility library's com.google.maps.android.clustering.ClusterItem
// (the served library needs the Play services map client). Written from the app's calls.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
