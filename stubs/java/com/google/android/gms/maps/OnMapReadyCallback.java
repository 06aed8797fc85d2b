// Stand-in for the Google Maps client's com.google.android.gms.maps.OnMapReadyCallback
// (the served client only drives Google Play services). Written from the app's calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
