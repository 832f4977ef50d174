/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps): no registry serves it, and it
 * is a renderer backed by a tile service. A plain map without tiles: it keeps centre, zoom,
 * overlays and child views, draws the overlays' markers and turns taps into item taps.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
    private final GeoPoint mPoint;
    private final String mTitle;
    private final String mSnippet;
    private Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setMarker(Drawable marker) {
        mMarker = marker;
    }

    public Drawable getMarker() {
        return mMarker;
    }
}
