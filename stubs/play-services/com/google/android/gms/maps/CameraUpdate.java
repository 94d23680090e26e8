// Stand-in for Google Maps' CameraUpdate: describes where the camera should go (a target and zoom, a zoom, or bounds).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int width;
    final int height;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /** The target, or null when the update keeps the current one or fits bounds. */
    public LatLng getTarget() {
        return target;
    }

    /** The zoom, or NaN when the update keeps the current one or fits bounds. */
    public float getZoom() {
        return zoom;
    }

    /** The bounds to fit, or null. */
    public LatLngBounds getBounds() {
        return bounds;
    }
}
