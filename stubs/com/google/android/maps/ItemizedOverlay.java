/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps): no registry serves it, and it
 * is a renderer backed by a tile service. A plain map without tiles: it keeps centre, zoom,
 * overlays and child views, draws the overlays' markers and turns taps into item taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable mDefaultMarker;
    private final ArrayList<Item> mItems = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    /** Anchors the marker's bottom centre on the point. */
    protected static Drawable boundCenterBottom(Drawable marker) {
        marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(),
                marker.getIntrinsicWidth() - marker.getIntrinsicWidth() / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Takes the items from createItem; called after the items change. */
    protected final void populate() {
        mItems.clear();
        for (int i = 0; i < size(); i++) {
            mItems.add(createItem(i));
        }
    }

    public Item getItem(int position) {
        return mItems.get(position);
    }

    protected boolean onTap(int index) {
        return false;
    }

    private Rect markerBounds(Item item, MapView mapView) {
        Drawable marker = item.getMarker() != null ? item.getMarker() : mDefaultMarker;
        if (marker.getBounds().isEmpty()) {
            boundCenterBottom(marker);
        }
        Point p = mapView.toPixels(item.getPoint());
        Rect r = new Rect(marker.getBounds());
        r.offset(p.x, p.y);
        return r;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        for (Item item : mItems) {
            Drawable marker = item.getMarker() != null ? item.getMarker() : mDefaultMarker;
            Rect r = markerBounds(item, mapView);
            Rect old = new Rect(marker.getBounds());
            marker.setBounds(r);
            marker.draw(canvas);
            marker.setBounds(old);
        }
    }

    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        Point p = mapView.toPixels(point);
        // the last drawn marker lies on top
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (markerBounds(mItems.get(i), mapView).contains(p.x, p.y)) {
                return onTap(i);
            }
        }
        return false;
    }
}
