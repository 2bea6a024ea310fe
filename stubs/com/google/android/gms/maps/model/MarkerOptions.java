// Stand-in (stubs/) for the Google Maps SDK, whose served build needs the Play services app: the title and position of a marker to add.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    String title;
    LatLng position;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
