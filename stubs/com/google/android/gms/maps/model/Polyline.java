/*
 * Stand-in for Google Play services (maps), which is not served in a usable form. A line on a
 * GoogleMap stand-in: keeps the points its options had when added and takes itself off the map on
 * remove().
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final List<Polyline> map;

    /** Made by GoogleMap.addPolyline; map is the map's list of polylines. */
    public Polyline(PolylineOptions options, List<Polyline> map) {
        points = new ArrayList<>(options.points);
        this.map = map;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        map.remove(this);
    }
}
