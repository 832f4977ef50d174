/*
 * Drives bonding with one headset whose address and display name arrive as the "DEVICE" and "NAME"
 * intent extras. Creation asks the service to unbond the device, records the start time, shows the
 * title and progress lights, and schedules one more bond command 15 seconds later. Each resume
 * registers a status listener, sends a bond command at once and starts a 5-second poll. A bonded
 * report sends a force-connection command and opens the success screen. The poll opens the
 * not-found screen once five minutes pass without bonding. mPaired is the flag shared by the
 * listener and both runnables.
 */
package com.lanvobex.jabraconnect.activities.pairing;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.service.JabraServiceConnector;
import com.lanvobex.jabraconnect.service.JabraServiceUtils;
import com.lanvobex.jabraconnect.service.modules.ServiceModule;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;
import com.lanvobex.jabraconnect.utils.HeadsetStatus.HeadsetStatusListener;
import com.lanvobex.jabraconnect.view.ProgressLightView;
import com.lanvobex.jabraconnect.view.ProgressLightsView;

public class HeadsetPairingActivity extends UltimatePairingActivity {
	String mDevice;
	boolean mPaired = false;
	private long mStartTime;
	private static final long SEARCH_DELAY = 300000l;

	final HeadsetStatusListener infoListener = new HeadsetStatusListener() {

		@Override
		public void onReceive(final int type, final String data) {
			// Handling is posted with runOnUiThread, so mPaired and the screen changes are touched
			// on the UI thread; status types other than TYPE_BONDING are ignored.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					switch (type) {
					case ServiceModule.TYPE_BONDING:
						if (data.equals(ServiceModule.BONDING_BONDED)) {
							// A repeated bonded report finds mPaired already true and does
							// nothing, so the force-connection command and the success screen
							// happen once.
							if (!mPaired) {
								mPaired = true;
								JabraServiceUtils.set(JabraServiceConnector.COMMAND_FORCE_CONNECTION, mDevice);
								AppLog.msg("Bonded!");
								Intent i = new Intent(HeadsetPairingActivity.this, HeadsetHappyEndActivity.class);
								String name = getIntent().getExtras().getString("NAME");
								i.putExtra("NAME", name);
								startActivity(i);
								finish();

							}
						} else if (data.equals(ServiceModule.BONDING_IN_PROGRESS)) {
							AppLog.msg("Pairing in progress");
						} else {
							AppLog.msg("Disconnected!");
						}
						break;
					}
				}
			});

		}
	};

	// Polls every 5 seconds until paired or the search time has run out
	Runnable mAreWeThereYet = new Runnable() {

		@Override
		public void run() {
			AppLog.msg("Are we there yet?");
			if (mPaired) {
				AppLog.msg("Yes, finally!");
			} else if (mStartTime + SEARCH_DELAY < System.currentTimeMillis()) {
				AppLog.msg("Yes, we are. And we did not pair ;(");
				startActivity(new Intent(HeadsetPairingActivity.this, HeadsetNotFoundActivity.class));
				finish();
			} else {
				AppLog.msg("No, not yet...");
				// Posting on the progress-lights view lets onPause cancel the poll with
				// removeCallbacks on that same view.
				findViewById(R.id.progress_lights).postDelayed(mAreWeThereYet, 5000);
			}
		}
	};

	/**
	 * Sends one bond command unless bonding has already succeeded; it runs directly on every
	 * resume and once more 15000 ms after creation.
	 */
	Runnable pairer = new Runnable() {

		@Override
		public void run() {
			AppLog.msg("Running pairer");
			if (!mPaired) {
				AppLog.msg("Still not connected");
				JabraServiceUtils.set(JabraServiceConnector.COMMAND_BOND, mDevice);
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDevice = getIntent().getExtras().getString("DEVICE");

		// The service is asked to remove any existing bond before any bond command is sent.
		JabraServiceUtils.set(JabraServiceConnector.COMMAND_UNBOND, mDevice);
		// Set only here, so the five-minute limit counts from creation and keeps running across
		// pause and resume.
		mStartTime = System.currentTimeMillis();
		String name = getIntent().getExtras().getString("NAME");
		setWizardTitle(String.format(getString(R.string.pair_headset_title_parameter), name));
		setContent(R.string.pair_headset_info_notification, 0, 0);
		ProgressLightsView.getDefaultView(this).setStates(ProgressLightView.STATE_OK, false, ProgressLightView.STATE_WAITING, true, ProgressLightView.STATE_NONE, false);
		// This delayed pairer is never removed; once mPaired is true it only logs.
		findViewById(R.id.progress_lights).postDelayed(pairer, 15000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		HeadsetStatus.getInstance().registerListener(infoListener);
		mDevice = getIntent().getExtras().getString("DEVICE");

		// The bond command goes out first, then the poll makes its first check at once.
		pairer.run();
		mAreWeThereYet.run();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// With mPaired true, a still-pending pairer skips its bond command and a running poll
		// stops reposting.
		mPaired = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		HeadsetStatus.getInstance().unregisterListener(infoListener);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The polling stops while paused; onResume starts it again.
		findViewById(R.id.progress_lights).removeCallbacks(mAreWeThereYet);
	}
}
