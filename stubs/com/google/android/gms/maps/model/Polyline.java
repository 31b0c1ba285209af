/*
 * Stand-in for Google Play services (maps), which is not served in a usable form. A line on a
 * GoogleMap stand-in: takes itself off the map on remove().
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<Polyline> map;

    /** Made by GoogleMap.addPolyline; map is the map's list of polylines. */
    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }
}
