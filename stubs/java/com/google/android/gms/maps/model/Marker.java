// Stand-in for the Google Maps client's com.google.android.gms.maps.model.Marker: one marker on
// a map, made by GoogleMap.addMarker from its options.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import java.util.Collection;

public final class Marker {

    private final LatLng position;
    private final BitmapDescriptor icon;
    private final String title;
    private final Collection<Marker> owner;

    /**
     * @param owner the map's markers, which this marker leaves on remove()
     */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        position = options.position;
        icon = options.icon;
        title = options.title;
        this.owner = owner;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Stand-in only: the marker's image, or null for a plain marker.
     */
    public Bitmap getIconBitmap() {
        return icon == null ? null : icon.bitmap;
    }

    public void remove() {
        owner.remove(this);
    }
}
