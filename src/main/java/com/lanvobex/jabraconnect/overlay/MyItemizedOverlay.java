/*
 * Holds call-log pins for a MapView, plus one balloon view that is created once and reused. Pins
 * are added one at a time, and each addition calls populate() so the base class reads size() and
 * createItem again. A tap on a pin, or selectBalloonById, runs showBalloon. showBalloon first
 * hides the balloons of every other MyItemizedOverlay on the same map, then attaches this
 * overlay's balloon at the pin's point. The bottom offset is only read when the balloon is first
 * created, so setBalloonBottomOffset has to be called before the first balloon opens.
 */
package com.lanvobex.jabraconnect.overlay;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;

/**
 * The call-log pins on the map. A tapped pin opens its balloon; a tap on the balloon goes on to
 * the balloon's own handler.
 */
public class MyItemizedOverlay extends ItemizedOverlay<MyOverlayItem> {
	public static final String CLASS_NAME = "MyItemizedOverlay";

	private final ArrayList<MyOverlayItem> mItems = new ArrayList<MyOverlayItem>();
	private final MapView mMapView;
	private BalloonOverlayView<MyOverlayItem> mBalloon;
	private MyOverlayItem mBalloonItem;
	private int mBalloonBottomOffset;

	public MyItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		// boundCenterBottom places the marker's bottom centre on the pin's point, which is also
		// where the balloon is anchored.
		super(boundCenterBottom(defaultMarker));
		mMapView = mapView;
		// Tells the base class about the list, which is still empty here, before anything is drawn
		// or tapped.
		populate();
	}

	public void setBalloonBottomOffset(int pixels) {
		mBalloonBottomOffset = pixels;
	}

	public void addOverlay(MyOverlayItem item) {
		mItems.add(item);
		// Without this populate the new pin would be neither drawn nor tappable, because the base
		// class only re-reads the items inside populate.
		populate();
	}

	public List<MyOverlayItem> getOverlayItems() {
		// Returns the live list rather than a copy; adding to it directly skips populate.
		return mItems;
	}

	@Override
	protected MyOverlayItem createItem(int i) {
		return mItems.get(i);
	}

	@Override
	public int size() {
		return mItems.size();
	}

	@Override
	protected boolean onTap(int index) {
		// Returning true consumes the tap so the map does not handle it further.
		showBalloon(index);
		return true;
	}

	/**
	 * Opens the balloon of the pin of that caller id, if the overlay holds one.
	 */
	public void selectBalloonById(int id) {
		for (int i = 0; i < mItems.size(); i++) {
			// The first pin whose id matches wins; if none matches, every balloon stays as it was.
			if (mItems.get(i).getId() == id) {
				showBalloon(i);
				return;
			}
		}
	}

	public void hideActiveBalloon() {
		if (mBalloon != null) {
			mBalloon.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the balloons of the other pin overlays on the same map.
	 */
	public void hideOtherBalloons() {
		for (Overlay other : mMapView.getOverlays()) {
			if (other instanceof MyItemizedOverlay && other != this) {
				((MyItemizedOverlay) other).hideActiveBalloon();
			}
		}
	}

	private void showBalloon(int index) {
		hideOtherBalloons();
		mBalloonItem = mItems.get(index);
		// The balloon is built once. On later calls it is first removed from the map and then
		// added again, because new layout parameters for the new point apply only through addView.
		if (mBalloon == null) {
			mBalloon = new BalloonOverlayView<MyOverlayItem>(mMapView.getContext(), mBalloonBottomOffset);
			mBalloon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// mBalloonItem is read at click time, so the click always goes with the pin
					// whose balloon was opened last.
					mBalloon.onBalloonTap(mBalloonItem);
				}
			});
		} else {
			mMapView.removeView(mBalloon);
		}
		mBalloon.setData(mBalloonItem);
		mBalloon.setObjectIndex(index);
		// BOTTOM_CENTER anchors the balloon's bottom centre at the pin's geographic point, so it
		// sits on the marker.
		mMapView.addView(mBalloon, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, mBalloonItem.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
		mBalloon.setVisibility(View.VISIBLE);
	}
}
