/*
 * Hosts the main headset screen: it picks a tall or short layout, wires the ring controller view's
 * call and battery events, and shows up to two caller ids. Pressing the battery button or tapping
 * the popup toggles a battery time popup. A fade-in shows it, and a background thread waits four
 * seconds and then posts a fade-out back to the UI thread. mAnimationInProgress and mFadeIn are
 * shared by animateBattery, the thread and mAnimationListener to decide when the popup is hidden.
 */
package com.lanvobex.jabraconnect.fragments;

import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.RingControllerView;
import com.lanvobex.jabraconnect.config.Devices;
import com.lanvobex.jabraconnect.service.JabraServiceConnector;
import com.lanvobex.jabraconnect.service.JabraServiceUtils;
import com.lanvobex.jabraconnect.service.modules.ServiceModule;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;

public class WorkerAppFragment extends Fragment {

	public static final String CLASS_NAME = "WorkerAppFragment";
	/**
	 * Kept across onCreateView calls, so the view is inflated and wired only once per fragment
	 * instance and then reused.
	 */
	View mMainView;
	View mBatteryLayout;
	/**
	 * Timer thread for the current popup, started on each fade-in and interrupted on a manual
	 * close or on destroy.
	 */
	Thread mPopupThread;
	Animation mAnimFadeIn;		// popup battery remaining animation for mBatteryLayout view
	Animation mAnimFadeOut;		// popup battery remaining animation for mBatteryLayout view
	/**
	 * True from the start to the end of either fade, and animateBattery ignores presses while it
	 * is set.
	 */
	boolean mAnimationInProgress = false;
	/**
	 * Tells onAnimationEnd that the finished animation was the fade-in, so the popup must stay
	 * visible.
	 */
	boolean mFadeIn = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// load ui view - fragment
		if (mMainView == null) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			boolean isInMultiWinMode = false;

			// check the version number for API of android, Android NOUGAT isInMultiWindowMode() API 24
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){

				// Split-screen windows always get the short layout, whatever the screen ratio.
				isInMultiWinMode = getActivity().isInMultiWindowMode();
			}
			
			// check screen height and split or types 
			if (dm.heightPixels * 1.0F / dm.widthPixels > 1.5F && !isInMultiWinMode) {
				mMainView = inflater.inflate(R.layout.worker, container, false);
			} else {
				mMainView = inflater.inflate(R.layout.worker_notlong, container, false);
			}

			// the pair button does nothing
			mMainView.findViewById(R.id.pair).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			
			RingControllerView mRingView = (RingControllerView) mMainView.findViewById(R.id.rcv_ring);
			mRingView.setOnCallEventListener(mCallEvent);
			mRingView.setActivity(getActivity());
		
			Window w = getActivity().getWindow();
			// Sets the host activity's window to 32-bit RGBA pixels, not only this fragment's
			// view.
			w.setFormat(PixelFormat.RGBA_8888);
			
			mBatteryLayout = mMainView.findViewById(R.id.rcv_battery_popup_layout);
			mAnimFadeIn = AnimationUtils
					.loadAnimation(getActivity().getApplicationContext(), R.anim.fade_in);
			mAnimFadeOut = AnimationUtils
					.loadAnimation(getActivity().getApplicationContext(), R.anim.fade_out);
			// Both fades share one listener, which tells them apart only through mFadeIn.
			mAnimFadeIn.setAnimationListener(mAnimationListener);
			mAnimFadeOut.setAnimationListener(mAnimationListener);
		
			AppLog.msg(mAnimFadeIn);
			AppLog.msg(getResources().getAnimation(R.anim.fade_in));
			
			mRingView.setOnBatteryButtonPressedListener(new RingControllerView.BatteryButtonPressedListener() {
				
				@Override
				public void onBatteryButtonPressed() {
					animateBattery();
				}
			});
			
			
			mBatteryLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					animateBattery();
				}
			});
		}

		//finally return new inflated view of worker layout
		return mMainView;
	}

	@Override
	public void onResume() {
		super.onResume(); 
		// update headset status when resumed.
		JabraServiceUtils.get(JabraServiceConnector.COMMAND_GET_CURRENT_STATUS_PRIMARY);
		AppLog.msg(CLASS_NAME, "Attached to the window.. should update headset status");
	}
	
	@Override
	public void onDestroy() {
		if (mPopupThread != null && mPopupThread.isAlive()) {
			mPopupThread.interrupt();
		}
		if (mBatteryLayout != null) {
			mBatteryLayout.setVisibility(View.GONE);
		}
		// Clears the guard so that a later animateBattery on the reused view isn't blocked by a
		// fade that never ended.
		mAnimationInProgress = false;
		
		super.onDestroy();
	}
	
	/**
	 * Shows the caller ids received from the ring controller view,
	 * the active caller in bold.
	 */
	final RingControllerView.ICallEventListener mCallEvent = new RingControllerView.ICallEventListener() {
		// Blank or whitespace-only ids hide their row. Text size is 22 times the display density
		// in pixels, which is 44 px at density 2. The row whose index (0 or 1) equals activeCaller
		// is bold, and the other is normal.
		public void onCallEvent(String n1, String n2, int activeCaller) {
			AppLog.msg(CLASS_NAME, "call id received 1:" + n1 + " 2:" + n2);
			
			// 255: no active caller
			if(activeCaller == 255){
				// With no active caller only the first id is kept, so the second row is hidden
				// below.
				n2 = "";
			}
			
			if(!n1.trim().equals("")){
				AppLog.msg(CLASS_NAME, "showing 1");
				if (activeCaller == 0) {
					((TextView) mMainView.findViewById(R.id.worker_caller_display)).setTextSize(
							TypedValue.COMPLEX_UNIT_PX,
							22 * getResources().getDisplayMetrics().density);
					((TextView) mMainView.findViewById(R.id.worker_caller_display)).setTypeface(null, Typeface.BOLD);
				}else{
					((TextView) mMainView.findViewById(R.id.worker_caller_display)).setTextSize(
							TypedValue.COMPLEX_UNIT_PX,
							22 * getResources().getDisplayMetrics().density);
					((TextView) mMainView.findViewById(R.id.worker_caller_display)).setTypeface(null, Typeface.NORMAL);
				}
				mMainView.findViewById(R.id.worker_caller_display).setVisibility(View.VISIBLE);
				((TextView) mMainView.findViewById(R.id.worker_caller_display)).setText(n1);
			}else{
				mMainView.findViewById(R.id.worker_caller_display).setVisibility(View.GONE);
			}
			
			if(!n2.trim().equals("")){
				AppLog.msg(CLASS_NAME, "showing 2");
				if (activeCaller == 1) {
					((TextView) mMainView.findViewById(R.id.worker_caller_display2)).setTextSize(
							TypedValue.COMPLEX_UNIT_PX,
							22 * getResources().getDisplayMetrics().density);
					((TextView) mMainView.findViewById(R.id.worker_caller_display2)).setTypeface(null, Typeface.BOLD);
				}else{
					((TextView) mMainView.findViewById(R.id.worker_caller_display2)).setTextSize(
							TypedValue.COMPLEX_UNIT_PX,
							22 * getResources().getDisplayMetrics().density);
					((TextView) mMainView.findViewById(R.id.worker_caller_display2)).setTypeface(null, Typeface.NORMAL);
				}
				mMainView.findViewById(R.id.worker_caller_display2).setVisibility(View.VISIBLE);
				((TextView) mMainView.findViewById(R.id.worker_caller_display2)).setText(n2);
			}else{
				mMainView.findViewById(R.id.worker_caller_display2).setVisibility(View.GONE);
			}
			
		}
	};
	
	
	/**
	 * (re)-start battery remaining popup animation
	 * see onCreateView for animation methods.
	 */
	private void animateBattery() {
		// calculate battery remaining from the last headset status data.
		if (!mAnimationInProgress) {
			// A visible popup is closed early: the fade-out starts, and the timer is stopped so it
			// doesn't post a second close.
			if (mBatteryLayout.getVisibility() == View.VISIBLE) {
				mBatteryLayout.startAnimation(mAnimFadeOut);
				if (mPopupThread.isAlive()) {
					mPopupThread.interrupt();
				}
			} else {
				try {
					// Battery level and headset id come as strings from the last stored status, so
					// a non-numeric level or missing data ends in the catch blocks and no popup
					// appears.
					int headsetBatteryPercent = Integer.parseInt(HeadsetStatus.getInstance().getLastData(ServiceModule.TYPE_BATTERY_LEVEL));
					int batteryConstant = 0;
					try {
						batteryConstant = Devices
							.getBatteryConstant(Integer.parseInt(HeadsetStatus.getInstance().getLastData(ServiceModule.TYPE_HEADSET_ID)));
					} catch(NumberFormatException nfe) { /* ignore */ }
					if (batteryConstant != 0) {
						// The constant counts as minutes at full charge: 600 at 75% gives 450
						// minutes, which is 7 h and 30 min, and 600 at 82% gives 492, which is 8 h
						// and 12 min, shown as 8 h.
						int totalMinutes = batteryConstant * headsetBatteryPercent / 100;
						int hours = totalMinutes / 60;
						int minutes = totalMinutes % 60;
						minutes = (minutes / 30) * 30;	// round down to 30 minute steps
						setBatteryText(hours, minutes);
						// Set before the fade starts so that onAnimationEnd leaves the popup
						// visible.
						mFadeIn = true;
						mBatteryLayout.setVisibility(View.VISIBLE);
						mBatteryLayout.startAnimation(mAnimFadeIn);
						// A new thread is made for each popup because a finished Thread can't be
						// restarted.
						mPopupThread = new Thread(mPopupRunnable);
						mPopupThread.start();
					}
				} catch (NumberFormatException e) {
					AppLog.msg(e);
				} catch (NullPointerException e) {
					AppLog.msg(e);
				}
			}
		}
	}
	
	Runnable mPopupRunnable = new Runnable() {
		
		@Override
		public void run() {
			try {
				// An interrupt only cuts the wait short, and the visibility check below still
				// runs.
				Thread.sleep(4000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (mBatteryLayout != null && mBatteryLayout.getVisibility() == View.VISIBLE) {
				// View changes must run on the UI thread, so the close is posted through the view,
				// and animateBattery then sees the popup visible and fades it out.
				mBatteryLayout.post(new Runnable() {
					@Override
					public void run() {
						animateBattery();
					}
				});
			}
		}
	};
	
	/**
	 * Builds "label:", a newline, then the hours, and adds the minutes part only when it is above
	 * 0, so 0 minutes shows only the hours.
	 */
	private void setBatteryText(int hours, int minutes) {
		((TextView) mMainView
				.findViewById(R.id.rcv_battery_popup_text))
				.setText(getResources().getString(
						R.string.rcv_battery_time_remaining)
						+ ":" +
						"\n"
						+ hours + getResources().getString(
								R.string.rcv_battery_time_hours) + ((minutes > 0) ?

								(" " + minutes + getResources()
								.getString(
										R.string.rcv_battery_time_minutes))

								: ""

								));
	}
	
	AnimationListener mAnimationListener = new AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			mAnimationInProgress = true;
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			if (!mFadeIn) {
				// Only the end of a fade-out hides the popup; after a fade-in, mFadeIn is true and
				// the view stays shown.
				mBatteryLayout.setVisibility(View.GONE);
			}
			mAnimationInProgress = false;
			// Reset here so the next animation to end is treated as a fade-out unless
			// animateBattery sets it again.
			mFadeIn = false;
		}
	};

}
