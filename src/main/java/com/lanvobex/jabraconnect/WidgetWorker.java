/*
 * Draws a home-screen widget image from headset state that arrives as broadcasts, and pushes it to
 * every instance of this provider. Provider callbacks and the ActivityWatcher listener set
 * sUpdateGraphics and start UpdateService. On its first start the service registers a receiver for
 * Const.JABRA_INTENT_FILTER. Each broadcast writes into the shared static fields (mDevices,
 * mBatteryLevel, mSoundMode, mActiveDevice, mProductType) and then restarts the service. Each
 * start runs updateWidget, which builds RemoteViews; when the dirty flag is set and the app is not
 * in the foreground, reloadBitmap layers drawables on a canvas, writes a PNG to a private file,
 * and that file is decoded into the image view.
 */
package com.lanvobex.jabraconnect;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.lanvobex.jabraconnect.activities.MainActivity;
import com.lanvobex.jabraconnect.config.Const;
import com.lanvobex.jabraconnect.config.Devices;
import com.lanvobex.jabraconnect.service.JabraServiceConnector;
import com.lanvobex.jabraconnect.service.JabraServiceUtils;
import com.lanvobex.jabraconnect.service.modules.BroadcastSender;
import com.lanvobex.jabraconnect.service.modules.ServiceModule;
import com.lanvobex.jabraconnect.utils.AppLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SyncFailedException;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class WidgetWorker extends AppWidgetProvider {
	public final static String CLASS_NAME = "WidgetWorker";

	private static final boolean DEBUG = false;

	/**
	 * Indexes into mDevices. DEVICE_NONE marks that no focused device has been reported yet.
	 */
	public final static int DEVICE_0 = 0;
	public final static int DEVICE_1 = 1;
	public final static int DEVICE_NONE = 255;
	public final static int COUNT_DEVICES = 2;

	/**
	 * Text positions are fractions of the frame bitmap's size. For a 200x100 frame, caller text
	 * starts at x=28, y=50 and profile text at x=40, y=62.
	 */
	public static final float TEXT_CALLER_X = 0.14f;
	public static final float TEXT_CALLER_Y = 0.50f;
	public static final float TEXT_PROFILE_X = 0.2f;
	public static final float TEXT_PROFILE_Y = 0.62f;
	public static final float TEXT_CALLER_SIZE = 12f;
	public static final float TEXT_PROFILE_SIZE = 8f;
	/**
	 * Multiplies TEXT_PROFILE_SIZE, giving 8 * 1.5 = 12 px for the sound profile text.
	 */
	public static final float DENSITY = 1.5f;

	/**
	 * Filled with sWidgetFileCounter, so the names run from widget_0.png to widget_9.png.
	 */
	public static final String BITMAP_NAME = "widget_%d.png";

	/**
	 * mViewRect is rebuilt on every reloadBitmap, and every layer is stretched into it. A width of
	 * 0 means the frame has not been measured yet.
	 */
	static Rect mViewRect;
	static int mWidth = 0;
	static int mHeight = 0;

	/**
	 * Compared against SOUND_MODE_P1, "2" and "3". The initial empty value matches none of them,
	 * so no profile text shows.
	 */
	private static String mSoundMode = "";

	/**
	 * Per-connection state written by the service's receiver. The strings start empty so the
	 * equals checks in reloadBitmap work before any broadcast arrives.
	 */
	private static class Device{
		public int deviceType = 0;
		public String connectionStatus = "";
		public String callStatus = "";
		public String callerId = "";
	};

	/**
	 * getBatteryResource maps the lowest levels to index 0 and the highest to the last index.
	 */
	final static int[] mBatteryLevels = { //
			R.drawable.w_battery_7, R.drawable.w_battery_6,
			R.drawable.w_battery_5, R.drawable.w_battery_4,
			R.drawable.w_battery_3, R.drawable.w_battery_2, R.drawable.w_battery_1 //
	};

	/**
	 * Rotates through 0..9, so each render writes to the next of ten file names.
	 */
	public static long sWidgetFileCounter = 0;

	
	/**
	 * Dirty flag. buildUpdate redraws only while it is set and the app is not in the foreground,
	 * and clears it when it does.
	 */
	private static boolean sUpdateGraphics = true;
	public static boolean sApplicationForeground = false;
	final static Paint mPaint = new Paint();
	/**
	 * Stays DEVICE_NONE until a focused-device broadcast arrives. Until then the two-connection
	 * branch of reloadBitmap is skipped.
	 */
	static int mActiveDevice = DEVICE_NONE;
	/**
	 * Treated as a percentage: getBatteryResource divides it by 100.
	 */
	static int mBatteryLevel = 0;
	final static Device[] mDevices = { new Device(), new Device() };
	private static int mProductType = Devices.NONE;

	
    /**
     * When the app goes to the background, the widget is marked dirty and the service is started,
     * so the image catches up on state missed while redraws were suppressed. Becoming visible only
     * sets the foreground flag.
     */
    private static ActivityWatcher.ActivityWatcherListener sListener = new ActivityWatcher.ActivityWatcherListener(){

		@Override
		public void onApplicationBecameInvisible() {
			sApplicationForeground = false;
			sUpdateGraphics = true;
			AppLog.msg(">>>>>>>>>>>>>>>>>>>   APPLICATION INVISIBLE   <<<<<<<<<<<<<<<<<<<<<<");
			App.getContext().startService(new Intent(App.getContext(), UpdateService.class));
		}

		@Override
		public void onApplicationBecameVisible() {
			sApplicationForeground = true;
			AppLog.msg(">>>>>>>>>>>>>>>>>>>>   APPLICATION VISIBLE   <<<<<<<<<<<<<<<<<<<<<<<");
		}
    	
    };

	static {

        AppLog.msg(
				">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>   Registering Listeners   <<<<<<<<<<<<<<<<<<<<<<<<<<<");
		// Runs once when the class loads, whether the provider or the nested service loads it
		// first.
		ActivityWatcher.registerListener(sListener);
	}


	/**
	 * Any periodic or initial widget update only forces a redraw through the service.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		sUpdateGraphics = true;
		context.startService(new Intent(context, UpdateService.class));
	}
	
	/**
	 * Every broadcast this provider receives marks the image dirty, starts the service and
	 * requests the config command. Only then does super dispatch to onUpdate and the other
	 * provider callbacks.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		sUpdateGraphics = true;
		
	    context.startService(new Intent(context, UpdateService.class));
	    JabraServiceUtils.get(JabraServiceConnector.COMMAND_CONFIG);
		super.onReceive(context, intent);
	}

	/**
	 * Layers are drawn in order: frame, product logo, status icons, battery, then text. Each later
	 * layer covers the earlier ones inside the same rect. Status layers are added only when the
	 * first connection is connected. The returned path is built from the same name that was
	 * written, so a failed write can leave it missing or holding an older image; buildUpdate
	 * checks that it exists.
	 */
	private static File reloadBitmap(Context context) {
		
		// The frame is decoded once to learn its size. The size stays cached in the static fields
		// for the life of the process.
		if (mWidth == 0) {
			Bitmap test = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.w_frame);
			mWidth = test.getWidth();
			mHeight = test.getHeight();
		}

		mViewRect = new Rect(0, 0, mWidth, mHeight);

		Bitmap widgetBitmap = Bitmap.createBitmap(mWidth, mHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(widgetBitmap);

		drawBitmap(context, canvas, R.drawable.w_frame);

		// Product type 255 and any type not listed both get the generic w_jabra logo.
		switch (mProductType) {
		case 255:
			drawBitmap(context, canvas, R.drawable.w_jabra);
			break;
		case Devices.JABRA_SUPREME:
			drawBitmap(context, canvas, R.drawable.w_supreme);
			break;
		case Devices.JABRA_EXTREME2:
			drawBitmap(context, canvas, R.drawable.w_extreme);
			break;
		case Devices.JABRA_STEALTH_UC:
			drawBitmap(context, canvas, R.drawable.w_stealth_uc);
			break;
		case Devices.JABRA_COPENHAGEN:
			drawBitmap(context, canvas, R.drawable.w_motion);
			break;
		case Devices.JABRA_STONE3:
			drawBitmap(context, canvas, R.drawable.w_stone3);
			break;
		default:
			drawBitmap(context, canvas, R.drawable.w_jabra);
			break;
		}

		// First case: only the first connection is connected.
		if (mDevices[DEVICE_0].connectionStatus
				.equals(ServiceModule.CONNECTION_CONNECTED)
				&& !mDevices[DEVICE_1].connectionStatus
						.equals(ServiceModule.CONNECTION_CONNECTED)) {

			// In this branch activeDevice stays DEVICE_0 whatever mActiveDevice holds.
			int activeDevice = DEVICE_0;

			if (mActiveDevice == DEVICE_1) {

			}

			// A ringing or active call draws green with the caller id at 18 px. Hold draws yellow
			// with no text. Any other status draws gray.
			if (mDevices[activeDevice].callStatus
					.equals(ServiceModule.CALL_RING)
					|| mDevices[activeDevice].callStatus
							.equals(ServiceModule.CALL_ACTIVE)) {
				drawBitmap(context, canvas, R.drawable.w_focused_green_dev);
				mPaint.setColor(Color.WHITE);
				mPaint.setTextSize(18f);
				canvas.drawText(mDevices[activeDevice].callerId, mWidth
						* TEXT_CALLER_X, mHeight * TEXT_CALLER_Y, mPaint);
			} else if (mDevices[activeDevice].callStatus
					.equals(ServiceModule.CALL_HOLD)) {
				drawBitmap(context, canvas, R.drawable.w_focused_yellow_dev);
			} else {
				drawBitmap(context, canvas, R.drawable.w_focused_gray_dev);
				mPaint.setColor(Color.WHITE);
				mPaint.setTextSize(18f);
			}

			// P1 shows sound_profile_none on Stealth UC and sound_profile_1 otherwise. "2" has a
			// Supreme-specific string. "3" maps to sound_profile_3. Any other value draws an empty
			// string.
			String soundModeText = "";
			if (mSoundMode.equals(ServiceModule.SOUND_MODE_P1)) {
				switch (mProductType) {
				case Devices.JABRA_STEALTH_UC:
					soundModeText = context.getResources().getString(
							R.string.sound_profile_none);
					break;				
				default:
					soundModeText = context.getResources().getString(
							R.string.sound_profile_1);
					break;
				}
			} else if (mSoundMode.equals("2")) {
				switch (mProductType) {
				case Devices.JABRA_SUPREME:
					soundModeText = context.getResources().getString(
							R.string.sound_profile_2_supreme);
					break;

				default:
					soundModeText = context.getResources().getString(
							R.string.sound_profile_2);
					break;
				}

			} else if (mSoundMode.equals("3")) {
				soundModeText = context.getResources().getString(
						R.string.sound_profile_3);
			}

			drawBitmap(context, canvas, getBatteryResource(mBatteryLevel));

			mPaint.setColor(Color.WHITE);
			mPaint.setTextSize(TEXT_PROFILE_SIZE * DENSITY);
			canvas.drawText(soundModeText, mWidth * TEXT_PROFILE_X, mHeight
					* TEXT_PROFILE_Y, mPaint);

		} else if (mDevices[DEVICE_0].connectionStatus
				.equals(ServiceModule.CONNECTION_CONNECTED)
				&& mDevices[DEVICE_1].connectionStatus
						.equals(ServiceModule.CONNECTION_CONNECTED)
				&& mActiveDevice <= DEVICE_1) {

			int activeDevice = DEVICE_0;
			int inactiveDevice = DEVICE_1;

			// Swaps the roles so the focused device gets the "focused" drawables and the other one
			// gets the plain ones.
			if (mActiveDevice == DEVICE_1) {
				activeDevice = DEVICE_1;
				inactiveDevice = DEVICE_0;
			}

			// Indexing with mActiveDevice is valid here because the branch condition limits it to
			// 0 or 1, so it equals activeDevice.
			if (mDevices[mActiveDevice].callStatus
					.equals(ServiceModule.CALL_RING)
					|| mDevices[mActiveDevice].callStatus
							.equals(ServiceModule.CALL_ACTIVE)) {

				// Device 0 always uses the _dev drawables. Device 1 uses the pc variant when its
				// deviceType is 0 and the mobile variant otherwise.
				if (activeDevice == DEVICE_0) {
					drawBitmap(context, canvas, R.drawable.w_focused_green_dev);
				} else {

					switch (mDevices[mActiveDevice].deviceType) {
					case 0:
						drawBitmap(context, canvas,
								R.drawable.w_icon_focused_green_pc);
						break;
					default:
						drawBitmap(context, canvas,
								R.drawable.w_icon_focused_green_mobile);
						break;
					}
				}
				mPaint.setColor(Color.WHITE);
				mPaint.setTextSize(18f);
				canvas.drawText(mDevices[mActiveDevice].callerId, mWidth
						* TEXT_CALLER_X, mHeight * TEXT_CALLER_Y, mPaint);
			} else if (mDevices[mActiveDevice].callStatus
					.equals(ServiceModule.CALL_HOLD)) {

				if (activeDevice == DEVICE_0) {
					drawBitmap(context, canvas, R.drawable.w_focused_yellow_dev);

				} else {

					switch (mDevices[mActiveDevice].deviceType) {
					case 0:
						drawBitmap(context, canvas,
								R.drawable.w_icon_focused_yellow_pc);
						break;
					default:
						drawBitmap(context, canvas,
								R.drawable.w_icon_focused_yellow_mobile);
						break;
					}
				}
			} else {

				if (activeDevice == DEVICE_0) {
					drawBitmap(context, canvas, R.drawable.w_focused_gray_dev);
				} else {

					switch (mDevices[mActiveDevice].deviceType) {
					case 0:
						drawBitmap(context, canvas,
								R.drawable.w_icon_focused_gray_pc);
						break;
					default:
						drawBitmap(context, canvas,
								R.drawable.w_icon_focused_gray_mobile);
						break;
					}
				}

				mPaint.setColor(Color.WHITE);
				mPaint.setTextSize(18f);
			}

			// The other device gets the same colour rules, drawn with the unfocused drawables.
			if (mDevices[inactiveDevice].connectionStatus
					.equals(ServiceModule.CONNECTION_CONNECTED)) {

				if (mDevices[inactiveDevice].callStatus
						.equals(ServiceModule.CALL_RING)
						|| mDevices[inactiveDevice].callStatus
								.equals(ServiceModule.CALL_ACTIVE)) {

					if (inactiveDevice == DEVICE_0) {
						drawBitmap(context, canvas, R.drawable.w_green_dev);
					} else {

						switch (mDevices[inactiveDevice].deviceType) {
						case 0:
							drawBitmap(context, canvas, R.drawable.w_icon_green_pc);
							break;
						default:
							drawBitmap(context, canvas,
									R.drawable.w_icon_green_mobile);
							break;
						}
					}
				} else if (mDevices[inactiveDevice].callStatus
						.equals(ServiceModule.CALL_HOLD)) {

					if (inactiveDevice == DEVICE_0) {
						drawBitmap(context, canvas, R.drawable.w_yellow_dev);
					} else {

						switch (mDevices[inactiveDevice].deviceType) {
						case 0:
							drawBitmap(context, canvas,
									R.drawable.w_icon_yellow_pc);
							break;
						default:
							drawBitmap(context, canvas,
									R.drawable.w_icon_yellow_mobile);
							break;
						}
					}
				} else {

					if (inactiveDevice == DEVICE_0) {
						drawBitmap(context, canvas, R.drawable.w_gray_dev);
					} else {

						switch (mDevices[inactiveDevice].deviceType) {
						case 0:
							drawBitmap(context, canvas, R.drawable.w_icon_gray_pc);
							break;
						default:
							drawBitmap(context, canvas,
									R.drawable.w_icon_gray_mobile);
							break;
						}
					}
				}
			}

			// Unlike the single-connection branch, P1 here always maps to sound_profile_1,
			// including on Stealth UC.
			String soundModeText = "";
			if (mSoundMode.equals(ServiceModule.SOUND_MODE_P1)) {
				soundModeText = context.getResources().getString(
						R.string.sound_profile_1);
			} else if (mSoundMode.equals("2")) {
				switch (mProductType) {
				case Devices.JABRA_SUPREME:
					soundModeText = context.getResources().getString(
							R.string.sound_profile_2_supreme);
					break;

				default:
					soundModeText = context.getResources().getString(
							R.string.sound_profile_2);
					break;
				}

			} else if (mSoundMode.equals("3")) {
				soundModeText = context.getResources().getString(
						R.string.sound_profile_3);
			}

			drawBitmap(context, canvas, getBatteryResource(mBatteryLevel));

			mPaint.setColor(Color.WHITE);
			mPaint.setTextSize(TEXT_PROFILE_SIZE * DENSITY);
			canvas.drawText(soundModeText, mWidth * TEXT_PROFILE_X, mHeight
					* TEXT_PROFILE_Y, mPaint);
		}

		// Advances the name index before writing. From 9 it goes to 10, then the modulo wraps it
		// to 0.
		sWidgetFileCounter++;
		sWidgetFileCounter %= 10;

		
		// Save bitmap to file
		FileOutputStream output = null;
		try {
			// Writes into the app's private files directory. The quality argument has no effect
			// for PNG, which is lossless.
			output = context.openFileOutput(String.format(BITMAP_NAME,
					sWidgetFileCounter), Context.MODE_PRIVATE);

			widgetBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
			
			// Flushes the data to storage before buildUpdate decodes the file back.
			output.getFD().sync();

		} catch (FileNotFoundException exception) {
			AppLog.msg("File not found exception");
			exception.printStackTrace();
		} catch (SyncFailedException exception) {
			AppLog.msg("File descriptor not synced");
			exception.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Only ever sets the flag to true here, picking up a foreground state the listener may not
		// have reported.
		if (ActivityWatcher.isApplicationForeground()) sApplicationForeground = true;
		
		return new File(context.getFilesDir().getAbsolutePath() + "/"
				+ String.format(BITMAP_NAME, sWidgetFileCounter));
	}

	/**
	 * Decodes the resource on each call and stretches the whole image into mViewRect, then
	 * recycles it at once to free its pixels. mViewRect must already be set by reloadBitmap.
	 */
	static void drawBitmap(Context context, Canvas canvas, int resource) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				resource);
		canvas.drawBitmap(bitmap, null, mViewRect, mPaint);
		bitmap.recycle();
	}

	/**
	 * With 7 entries: level 50 gives ceil(3.5) - 1 = 3. Level 100 gives 6. Level 0 gives -1, which
	 * the catch maps to entry 0. Level 150 gives 10, which the catch maps to the last entry.
	 */
	static int getBatteryResource(int level) {

		int index = (int) Math.ceil(level / 100.0 * mBatteryLevels.length) - 1;

		int result;

		try {
			result = mBatteryLevels[index];
		} catch (ArrayIndexOutOfBoundsException exception) {
			if (index < 0)
				result = mBatteryLevels[0];
			else
				result = mBatteryLevels[mBatteryLevels.length - 1];
		}

		return result;
	}

	/**
	 * Started again for each state change. Every start registers the receiver if needed and
	 * redraws the widget.
	 */
	public static class UpdateService extends Service {
		public final static String CLASS_NAME = "WidgetWorker$UpdateService";

		/**
		 * Non-null once the receiver has been registered, so later starts skip registering it
		 * again.
		 */
		Intent mIntent = null;

		/**
		 * Bound to the looper of the thread that creates the service, where the second
		 * updateWidget in handleStart runs.
		 */
		final Handler mHandler = new Handler();

		/**
		 * Last seen language. It starts null, so the first configuration change always counts as a
		 * language change.
		 */
		private String locale;

		/**
		 * Stores a value only when both the type and data extras are present and data is non-null.
		 * Even when nothing is stored, a redraw is still requested.
		 */
		final BroadcastReceiver mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				try {
					if (intent.hasExtra(BroadcastSender.INTENT_KEY_TYPE) && intent.hasExtra(BroadcastSender.INTENT_KEY_DATA)
							&& intent.getStringExtra(BroadcastSender.INTENT_KEY_DATA) != null) {

						switch (intent.getExtras().getInt(BroadcastSender.INTENT_KEY_TYPE)) {							
							case ServiceModule.TYPE_BATTERY_LEVEL:
								mBatteryLevel = Integer.parseInt(intent
										.getStringExtra(BroadcastSender.INTENT_KEY_DATA));
								break;
							// A data value of 3 focuses DEVICE_0, and any other number focuses
							// DEVICE_1.
							case ServiceModule.TYPE_FOCUSED_DEVICE:
								switch (Integer.parseInt(intent
										.getStringExtra(BroadcastSender.INTENT_KEY_DATA))) {
								case 3:
									mActiveDevice = DEVICE_0;
									break;
								default:
									mActiveDevice = DEVICE_1;
									break;
								}
								break;
							case ServiceModule.TYPE_SOUND_MODE:
								AppLog.msg("Sound mode type received: data");
								mSoundMode = intent.getStringExtra(BroadcastSender.INTENT_KEY_DATA);
								break;
							case ServiceModule.TYPE_CALLER_ID_LOCAL:
								mDevices[DEVICE_0].callerId = intent
										.getStringExtra(BroadcastSender.INTENT_KEY_DATA);							
								break;
							case ServiceModule.TYPE_CALLER_ID_REMOTE:
								mDevices[DEVICE_1].callerId = intent
										.getStringExtra(BroadcastSender.INTENT_KEY_DATA);							
								break;
							case ServiceModule.TYPE_CALL_PRIMARY:
												mDevices[DEVICE_0].callStatus = intent
														.getStringExtra(BroadcastSender.INTENT_KEY_DATA);			
								break;
							case ServiceModule.TYPE_CALL_SECONDARY:
												mDevices[DEVICE_1].callStatus = intent
														.getStringExtra(BroadcastSender.INTENT_KEY_DATA);			
								break;
							case ServiceModule.TYPE_CONNECTION_PRIMARY:
												mDevices[DEVICE_0].connectionStatus = intent
														.getStringExtra(BroadcastSender.INTENT_KEY_DATA);
												
												// A connection triggers a headset id request, whose
												// answer returns as TYPE_HEADSET_ID and sets
												// mProductType. A disconnection resets the type so
												// the generic logo is drawn.
												if (mDevices[DEVICE_0].connectionStatus.equals(ServiceModule.CONNECTION_CONNECTED)){
													JabraServiceUtils.get(JabraServiceConnector.COMMAND_GET_HEADSET_ID);
												}
												
												if (mDevices[DEVICE_0].connectionStatus.equals(ServiceModule.CONNECTION_DISCONNECTED)){
													mProductType = Devices.NONE;
												}
												
								break;
								
							case ServiceModule.TYPE_CONNECTION_SECONDARY:
												mDevices[DEVICE_1].connectionStatus = intent
														.getStringExtra(BroadcastSender.INTENT_KEY_DATA);								
								break;
							case ServiceModule.TYPE_HEADSET_ID:
												String device = intent.getStringExtra(
										BroadcastSender.INTENT_KEY_DATA);
												mProductType = Integer.parseInt(device);
										
									
								break;		
							// Sets device 1's type from the data and fixes device 0's type to 3.
							// Only device 1's type is read when drawing.
							case 7:
												mDevices[DEVICE_1].deviceType = Integer.parseInt(intent
														.getStringExtra(BroadcastSender.INTENT_KEY_DATA));
												mDevices[DEVICE_0].deviceType = 3;
								break;							
							default:
								break;
						}

					}

					// The redraw is requested after every handled broadcast. A parse or index
					// failure jumps to the catch blocks, which skip it.
					sUpdateGraphics = true;
					context.startService(new Intent(context,
							UpdateService.class));

				} catch (ArrayIndexOutOfBoundsException exception) {
					AppLog.msg(CLASS_NAME, exception);
				} catch (NumberFormatException exception) {
					AppLog.msg(CLASS_NAME, exception);
				}

			}

		};

		/**
		 * Draws immediately, then once more from a task posted to mHandler after the current work
		 * on its looper.
		 */
		public void handleStart(Intent intent, int startId) {

			if (mIntent == null) {
				IntentFilter intentFilter = new IntentFilter(
						Const.JABRA_INTENT_FILTER);
				registerReceiver(mReceiver, intentFilter);
				// registerReceiver gives null for a broadcast that is not sticky, so the filter's
				// intent marks the receiver as registered
				mIntent = new Intent(Const.JABRA_INTENT_FILTER);
			}

			updateWidget();

			mHandler.post(new Runnable() {

				@Override
				public void run() {
					updateWidget();
				}

			});

		}

		/**
		 * Runs only when the language actually changes. A background thread waits 1 s, then forces
		 * five redraws 5 s apart, covering about 21 s.
		 */
		@Override
		public void onConfigurationChanged(final Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			AppLog.msg("Conf change:", newConfig);
			
			Locale newLocale;
			// From API 24 the configuration holds a locale list, and its first entry is used.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
				newLocale = newConfig.getLocales().get(0);
			} else newLocale = newConfig.locale;
			
			if (!newLocale.getLanguage().equals(locale)){
				locale = newLocale.getLanguage();
				
				final Service service = this;
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						AppLog.msg("Starting refresh routine (Conf. changed)");
						
						for (int i=0; i<5; i++){
							AppLog.msg("Refreshing widget graphics");
							
							sUpdateGraphics = true;
							service.startService(new Intent(service, UpdateService.class));
							
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
					}
				}).start();
			}
		
			
		}

		/**
		 * Updates every instance of this provider at once through its ComponentName.
		 */
		private void updateWidget() {
			RemoteViews updateViews = buildUpdate(this);

			ComponentName thisWidget = new ComponentName(this,
					WidgetWorker.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(thisWidget, updateViews);
		}

		@Override
		public int onStartCommand(final Intent intent, final int flags,
				final int startId) {
			// START_STICKY lets the system recreate the service after it is killed, which keeps
			// the receiver in place.
			handleStart(intent, startId);

			// START_STICKY is used for services that are explicitly started
			// and stopped as needed
			return START_STICKY;
		}

		/**
		 * The click intent is attached on every build. The image is set only when a redraw runs;
		 * otherwise no bitmap is placed in the views.
		 */
		public RemoteViews buildUpdate(Context context) {
			RemoteViews updateViews = null;
			updateViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_worker);

			Date currentTime = new Date();
			currentTime.setTime(System.currentTimeMillis());

			if (sUpdateGraphics && !sApplicationForeground){
				AppLog.msg(">>>>>>>>>>>>>>>>>>>   UPDATE BITMAP   <<<<<<<<<<<<<<<<<<<<<<");
				sUpdateGraphics = false;

				// Decodes the PNG that reloadBitmap just wrote, or an earlier one of the same name
				// if that write failed.
				File widgetFile = reloadBitmap(context);
				if (widgetFile.exists()) {
					Bitmap bmp = BitmapFactory.decodeFile(widgetFile.getPath());
					updateViews.setImageViewBitmap(R.id.w_image, bmp);
				} else {
					AppLog.msg("File not found for widget after reloadBitmap()");
				}
			}

			// Tapping the widget opens MainActivity.
			Intent defineIntent = new Intent(context, MainActivity.class);
			defineIntent.putExtra("random", new Random().nextLong());
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					defineIntent, 0);
			updateViews.setOnClickPendingIntent(R.id.widget, pendingIntent);

			return updateViews;
		}

		/**
		 * Only started, never bound, so it returns no binder.
		 */
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

}
