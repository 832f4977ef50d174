package com.lanvobex.jabraconnect.overlay;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * Map overlay item that adds an integer id, used to look up callers, and a hidden item count that
 * starts at 0 and is read by BalloonOverlayView.
 */
public class MyOverlayItem extends OverlayItem{

	int overlayItemId;
	int hiddenItemCount = 0;
	
	public MyOverlayItem(GeoPoint geoPoint, String title, String snippet) {
		super(geoPoint, title, snippet);
	}
	
	public void setId(int objectIndex){
		overlayItemId = objectIndex;
	}
	
	public int getId(){		
		return overlayItemId;
	}
	
	public int getHiddenItemCount() {
		return hiddenItemCount;
	}

	public void setHiddenItemCount(int hiddenItemCount) {
		this.hiddenItemCount = hiddenItemCount;
	}

}
