/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps): no registry serves it, and it
 * is a renderer backed by a tile service. A plain map without tiles: it keeps centre, zoom,
 * overlays and child views, draws the overlays' markers and turns taps into item taps.
 */
package com.google.android.maps;

public class GeoPoint {
    private final int mLatitudeE6;
    private final int mLongitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        mLatitudeE6 = latitudeE6;
        mLongitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return mLatitudeE6;
    }

    public int getLongitudeE6() {
        return mLongitudeE6;
    }
}
