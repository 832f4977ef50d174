/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps): no registry serves it, and it
 * is a renderer backed by a tile service. A plain map without tiles: it keeps centre, zoom,
 * overlays and child views, draws the overlays' markers and turns taps into item taps.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
