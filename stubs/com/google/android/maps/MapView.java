/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps): no registry serves it, and it
 * is a renderer backed by a tile service. A plain map without tiles: it keeps centre, zoom,
 * overlays and child views, draws the overlays' markers and turns taps into item taps.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws no map tiles, only a flat background under the overlays' markers, unlike the Google Maps
 * v1 MapView, which loads tiles; points are projected with Web Mercator around the stored centre
 * and zoom, drags pan the centre, and short taps go to overlays from the last added.
 */
public class MapView extends ViewGroup {

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoomLevel = 3;
    private float mDownX;
    private float mDownY;
    private GeoPoint mDownCenter;

    /**
     * The API key is ignored in this stub; the real view needs it to load tiles.
     */
    public MapView(Context context, String apiKey) {
        super(context);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xe8, 0xe4, 0xd8));
    }

    /**
     * Ignored in this stub, so no zoom controls appear, unlike the Google Maps v1 MapView, which
     * shows built-in zoom controls when this is true.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public MapController getController() {
        return mController;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    void setCenter(GeoPoint point) {
        mCenter = point;
        requestLayout();
        invalidate();
    }

    int setZoom(int zoomLevel) {
        mZoomLevel = Math.max(1, Math.min(21, zoomLevel));
        requestLayout();
        invalidate();
        return mZoomLevel;
    }

    // Web Mercator: the world is 256 * 2^zoom pixels wide
    private double worldSize() {
        return 256.0 * (1L << mZoomLevel);
    }

    private double worldX(GeoPoint p) {
        return (p.getLongitudeE6() / 1E6 + 180) / 360 * worldSize();
    }

    private double worldY(GeoPoint p) {
        double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }

    public Point toPixels(GeoPoint point) {
        return new Point((int) Math.round(worldX(point) - worldX(mCenter) + getWidth() / 2.0),
                (int) Math.round(worldY(point) - worldY(mCenter) + getHeight() / 2.0));
    }

    public GeoPoint fromPixels(int x, int y) {
        double wx = worldX(mCenter) + x - getWidth() / 2.0;
        double wy = worldY(mCenter) + y - getHeight() / 2.0;
        double lon = wx / worldSize() * 360 - 180;
        double lat = 90 - 360 * Math.atan(Math.exp(-(0.5 - wy / worldSize()) * 2 * Math.PI)) / Math.PI;
        return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mDownCenter = mCenter;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDownCenter != null) {
                    mCenter = mDownCenter;
                    setCenter(fromPixels(Math.round(getWidth() / 2f - (event.getX() - mDownX)),
                            Math.round(getHeight() / 2f - (event.getY() - mDownY))));
                }
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - mDownX) < slop && Math.abs(event.getY() - mDownY) < slop) {
                    GeoPoint tapped = fromPixels((int) event.getX(), (int) event.getY());
                    for (int i = mOverlays.size() - 1; i >= 0; i--) {
                        if (mOverlays.get(i).onTap(tapped, this)) {
                            break;
                        }
                    }
                }
                mDownCenter = null;
                return true;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            Point p = toPixels(lp.point);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            child.layout(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Overlay overlay : mOverlays) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /** A child view placed with its bottom centre on a point of the map. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int BOTTOM_CENTER = 81;

        public GeoPoint point;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
        }
    }
}
