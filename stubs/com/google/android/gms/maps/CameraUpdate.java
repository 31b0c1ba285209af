/*
 * Stand-in for Google Play services (maps), which is not served in a usable form. A camera move:
 * the target and zoom that GoogleMap.moveCamera/animateCamera take over.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
