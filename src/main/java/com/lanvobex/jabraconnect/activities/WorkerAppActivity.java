/*
 * Runs the main headset screen: a ring controller view reports callers through mCallEvent, and its
 * battery button or a tap on the popup toggles a battery-time popup through animateBattery.
 * Showing the popup computes remaining time from cached HeadsetStatus values, fades it in and
 * starts mPopupThread, which fades it out after four seconds unless hiding or window detach
 * interrupts it first. mAnimationInProgress blocks toggles while a fade runs, and mFadeIn tells
 * the shared animation listener whether to hide the layout at the end. Attaching to the window
 * asks the service for the current primary status.
 */
package com.lanvobex.jabraconnect.activities;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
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

public class WorkerAppActivity extends Activity  {
	public static final String CLASS_NAME = "WorkerAppActivity";

	View mBatteryLayout;
	Animation mAnimFadeIn, mAnimFadeOut;
	Thread mPopupThread;
	/**
	 * Runs on its own thread. Interruption (the popup hidden by hand, or the window detached)
	 * cancels it; otherwise the popup is faded out on the UI thread if it is still visible there.
	 */
	Runnable mPopupRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				Thread.sleep(4000);
			} catch (InterruptedException e) {
				return;
			}
			if (mBatteryLayout != null)
				mBatteryLayout.post(new Runnable() {
					@Override
					public void run() {
						// animateBattery toggles, so calling it on an already hidden popup would
						// show it again; this check limits the timer to fading out.
						if (mBatteryLayout.getVisibility() == View.VISIBLE)
							animateBattery();
					}
				});
				
		}
	};
	/**
	 * Set by either fade's start and cleared at its end; animateBattery ignores calls while it is
	 * true.
	 */
	boolean mAnimationInProgress = false;
	/**
	 * True only between starting the fade-in and the end of that animation.
	 */
	boolean mFadeIn = false;
	final RingControllerView.ICallEventListener mCallEvent = new RingControllerView.ICallEventListener() {
		@Override
		public void onCallEvent(String callerId1, String callerId2, int callerActive) {
			AppLog.msg(CLASS_NAME, "call id received 1:"+callerId1+ " 2:"+callerId2);
			if(callerActive == 0xFF) //255: second caller is not shown
				callerId2 = "";

			// Each caller line uses 22 units scaled by screen density, in pixels, and is bold when
			// callerActive names it, 0 for the first and 1 for the second; a line whose id is
			// blank after trimming is hidden.
			if(!callerId1.trim().equals("")) { //display first caller
				AppLog.msg(CLASS_NAME, "showing 1");
				if(callerActive == 0) { //first caller is active
					((TextView) findViewById(R.id.worker_caller_display)).setTextSize(TypedValue.COMPLEX_UNIT_PX,22.0f * getResources().getDisplayMetrics().density);
					((TextView) findViewById(R.id.worker_caller_display)).setTypeface(null, Typeface.BOLD); //bold it
				} else { //regular, not active
					((TextView) findViewById(R.id.worker_caller_display)).setTextSize(TypedValue.COMPLEX_UNIT_PX,22.0f * getResources().getDisplayMetrics().density); 
					((TextView) findViewById(R.id.worker_caller_display)).setTypeface(null, Typeface.NORMAL);
				}
				findViewById(R.id.worker_caller_display).setVisibility(View.VISIBLE); //display it!
				((TextView) findViewById(R.id.worker_caller_display)).setText(callerId1);
			} else { //hide display if there is no first caller
					   findViewById(R.id.worker_caller_display).setVisibility(View.GONE);
			}
			
			if(!callerId2.trim().equals("")) { //display second caller
				AppLog.msg(CLASS_NAME, "showing 2");
				if(callerActive == 1) { //second caller is active
					((TextView) findViewById(R.id.worker_caller_display2)).setTextSize(TypedValue.COMPLEX_UNIT_PX,22.0f * getResources().getDisplayMetrics().density);
					((TextView) findViewById(R.id.worker_caller_display2)).setTypeface(null, Typeface.BOLD); //bold it
				} else { //regular, not active
					((TextView) findViewById(R.id.worker_caller_display2)).setTextSize(TypedValue.COMPLEX_UNIT_PX,22.0f * getResources().getDisplayMetrics().density);
					((TextView) findViewById(R.id.worker_caller_display2)).setTypeface(null, Typeface.NORMAL);
				}
				findViewById(R.id.worker_caller_display2).setVisibility(View.VISIBLE); //display it!
				((TextView) findViewById(R.id.worker_caller_display2)).setText(callerId2);
			} else {
				findViewById(R.id.worker_caller_display2).setVisibility(View.GONE);
			}
		}
		
	};
	
	Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() 
	{
		@Override
		public void onAnimationRepeat(Animation animation) {}
		
		@Override
		public void onAnimationStart(Animation animation) {
			mAnimationInProgress = true;
		}
		
		@Override
		public void onAnimationEnd(Animation animation) 
		{
			// After a fade-out the layout is set to GONE; after a fade-in it stays visible.
			if (!mFadeIn)
				mBatteryLayout.setVisibility(View.GONE);
			
		    mAnimationInProgress = false;
		    mFadeIn = false;
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Height over width above 1.5 picks the tall layout: 1920x1080 gives 1.78 and uses worker,
		// while 1024x768 gives 1.33 and uses worker_notlong, as does any landscape size.
		float heightW = (float) metrics.heightPixels * 1.0f / metrics.widthPixels;
		if(heightW > 1.5f){
			setContentView(R.layout.worker);
		}else{
			setContentView(R.layout.worker_notlong);
		}

		findViewById(R.id.pair).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//clicks are ignored
			}
		});
		
		((RingControllerView) findViewById(R.id.rcv_ring)).setOnCallEventListener(mCallEvent);
		((RingControllerView) findViewById(R.id.rcv_ring)).setActivity(this);
		
		Window window = getWindow(); 
		window.setFormat(PixelFormat.RGBA_8888);
		
		mBatteryLayout			   = findViewById(R.id.rcv_battery_popup_layout);
		mAnimFadeIn				   = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		mAnimFadeOut			   = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
		
		mAnimFadeIn.setAnimationListener(mAnimationListener);
		mAnimFadeOut.setAnimationListener(mAnimationListener);
		
		AppLog.msg(mAnimFadeIn);
		// Opens the fade-in animation XML only to log the parser, then closes it.
		XmlResourceParser fadeIn = getResources().getAnimation(R.anim.fade_in);
		AppLog.msg(fadeIn);
		fadeIn.close();
		
		
		((RingControllerView) findViewById(R.id.rcv_ring)).setOnBatteryButtonPressedListener(new RingControllerView.BatteryButtonPressedListener() {
			@Override
			public void onBatteryButtonPressed() {
				animateBattery();
			}
		});
		
		mBatteryLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				animateBattery();
			}
		});
		
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		JabraServiceUtils.get(JabraServiceConnector.COMMAND_GET_CURRENT_STATUS_PRIMARY);
		AppLog.msg(CLASS_NAME, "Attached to the window.. should update headset status");
	}
	
	@Override
	public void onDetachedFromWindow() {
		// Interrupting makes the popup runnable return without posting, and the popup state is
		// reset so the next attach starts hidden and idle.
		if(mPopupThread != null && mPopupThread.isAlive())
			mPopupThread.interrupt();
		
		mBatteryLayout.setVisibility(View.GONE);
		mAnimationInProgress = false;
		super.onDetachedFromWindow();
	}
	

	private void animateBattery() {
		if(!mAnimationInProgress)
		{
			// Visible popup: fade it out and stop the pending timer so it does not toggle again.
			if (mBatteryLayout.getVisibility() == View.VISIBLE)
			{
				mBatteryLayout.startAnimation(mAnimFadeOut);
				if(mPopupThread.isAlive())
				mPopupThread.interrupt();
			}
			else
			{
				try 
				{
					// A missing or non-numeric battery level throws from parseInt and is logged by
					// the outer catch; a product id that fails to parse keeps batteryConstant at
					// 0, so no popup appears in either case.
					int batteryPercentage = Integer.parseInt(HeadsetStatus.getInstance().getLastData(ServiceModule.TYPE_BATTERY_LEVEL));
					int batteryConstant = 0;
					try{
						batteryConstant = Devices.getBatteryConstant(Integer.parseInt(HeadsetStatus.getInstance().getLastData(ServiceModule.TYPE_HEADSET_ID)));
					}catch(NumberFormatException e){
						
					}
					if(batteryConstant != 0){
						// Constant 600 at 37% gives 222 minutes, so 3 hours and 42 minutes,
						// rounded down to 30; at 50% it gives 300 minutes, so 5 hours and 0
						// minutes.
						int batteryEstimate = batteryConstant*batteryPercentage/100;
						int minutes         = batteryEstimate % 60;
						int hours           = batteryEstimate / 60;
						minutes     		= (minutes / 30) * 30; //round down to 0 or 30 minutes
						
						setBatteryText(hours, minutes);
						
						mFadeIn = true;
						mBatteryLayout.setVisibility(View.VISIBLE);
						
						mBatteryLayout.startAnimation(mAnimFadeIn);
						mPopupThread = new Thread(mPopupRunnable);
						mPopupThread.start();
					}
				}catch (NumberFormatException e) {
					AppLog.msg(e);
				}catch (NullPointerException e) {
					AppLog.msg(e);
				}
			}
		}
	}
	
	/**
	 * Builds the label, a colon, a line break and the hours; the minutes part is left out when
	 * minutes is 0, so 5 hours shows only the hours text.
	 */
	private void setBatteryText(int hours, int minutes)
	{
		((TextView)findViewById(R.id.rcv_battery_popup_text)).setText(  getResources().getString(R.string.rcv_battery_time_remaining) + ":\n"
																													  + hours + getResources().getString(R.string.rcv_battery_time_hours) +
																													  (minutes > 0 ? " " + minutes + getResources().getString(R.string.rcv_battery_time_minutes) : ""));
	}

}
