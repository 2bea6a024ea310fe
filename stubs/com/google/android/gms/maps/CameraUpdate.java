// Stand-in (stubs/) for the Google Maps SDK, whose served build needs the Play services app: a camera move that shows given bounds, worked out against the map's size when applied.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
    }
}
