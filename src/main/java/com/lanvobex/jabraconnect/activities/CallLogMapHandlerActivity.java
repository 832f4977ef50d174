/*
 * Hosts CallLogActivity as an embedded activity under the id "map" and shows its window as this
 * screen's content. Each resume tears down any running instance and starts a fresh one, and each
 * pause clears the content and destroys it.
 */
package com.lanvobex.jabraconnect.activities;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;

public class CallLogMapHandlerActivity extends ActivityGroup
{
	
	final LocalActivityManager manager = getLocalActivityManager();
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		addMapView();
		
		manager.dispatchCreate(savedInstanceState);
		manager.dispatchResume();
		
	}
	
	
	@Override
	protected void onResume ()
	{
		super.onResume();
		addMapView();
	}

	@Override
	protected void onPause ()
	{
		super.onPause();
		removeMapView();
	}

	
	private void addMapView () {
		// Clearing first means each add starts with no embedded activity running.
		removeMapView();
		
		
		Intent intent = new Intent(this, CallLogActivity.class);
		Window window = manager.startActivity("map", intent);
		
		
		
		setContentView(window.getDecorView());
		
	}
	
	private void removeMapView () {
		
		setContentView(new FrameLayout(this));
		manager.removeAllActivities();
	}
	
	

}
