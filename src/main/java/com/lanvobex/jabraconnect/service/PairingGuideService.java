/*
 * Opens the system Bluetooth settings and lays a guide panel from the pairing_guide layout over
 * them as a system alert window. Tapping the panel moves it between the bottom and top edges by
 * rebuilding it through createOverlay(). The close button stops the service, and onDestroy()
 * removes the panel.
 */
package com.lanvobex.jabraconnect.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.utils.AppLog;

public class PairingGuideService extends Service {
	
	public final static String CLASS_NAME = "PairingGuideService";
	
	public static final int MSG_SHOW = 1;
	
	
	private LinearLayout mOverlay;
	private TextView mText;
	private Button mCloseButton;
	
	int gravityNeeded = Gravity.BOTTOM;
	
	boolean isViewAdded = false;
	
	/**
	 * Returns null, so the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AppLog.msg(CLASS_NAME, "Started");
		createOverlay();
		Intent intentBluetooth = new Intent();
		// A service has no activity task of its own, so the settings screen needs
		// FLAG_ACTIVITY_NEW_TASK to start.
		intentBluetooth.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
		startActivity(intentBluetooth);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		AppLog.msg(CLASS_NAME, "Destroyed");
		
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		wm.removeView(mOverlay);
		
		mOverlay = null;
		mText = null;
		mCloseButton = null;
		isViewAdded = false;
	}
	
	private void createOverlay() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		
		// The old panel is removed before its freshly inflated replacement is added; otherwise
		// both would stay on screen.
		if(isViewAdded) wm.removeView(mOverlay);

		// TYPE_SYSTEM_ALERT needs the overlay permission. The not-focusable and not-touch-modal
		// flags let touches outside the panel reach the settings screen below.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                 PixelFormat.TRANSLUCENT);
       
		if(gravityNeeded == Gravity.BOTTOM) {
			params.gravity = Gravity.BOTTOM;
		} else {
			params.gravity = Gravity.TOP;
		}
		
		mOverlay = (LinearLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pairing_guide, null);
		mText = (TextView) mOverlay.findViewById(R.id.textinfo);
		
		mCloseButton = (Button) mOverlay.findViewById(R.id.closeButton);
		
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				stopSelf();
			}
		});
		
		mOverlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppLog.msg(CLASS_NAME, "Hit");
				// Flips the side and rebuilds the whole panel, since gravity is read only when the
				// layout params are built.
				if(gravityNeeded == Gravity.BOTTOM) {
					gravityNeeded = Gravity.TOP;
				} else {
					gravityNeeded = Gravity.BOTTOM;
				}
				createOverlay();
			}
		});
		
		wm.addView(mOverlay, params);
		isViewAdded = true;
	}

}
