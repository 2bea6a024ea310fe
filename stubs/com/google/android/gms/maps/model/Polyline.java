// Stand-in (stubs/) for the Google Maps SDK, whose served build needs the Play services app: a line that the map keeps.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {

    private final Collection<Polyline> map;
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final int jointType;
    private Object tag;

    /** Made by the map, which keeps it in the given collection until it is removed. */
    public Polyline(PolylineOptions options, Collection<Polyline> map) {
        this.map = map;
        this.points = new ArrayList<>(options.points);
        this.color = options.color;
        this.width = options.width;
        this.jointType = options.jointType;
        map.add(this);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        map.remove(this);
    }
}
