/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps): no registry serves it, and it
 * is a renderer backed by a tile service. A plain map without tiles: it keeps centre, zoom,
 * overlays and child views, draws the overlays' markers and turns taps into item taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** A tap on the map at that point; true when the overlay took it. */
    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
