/*
 * Draws a ring-shaped call controller for a headset and up to two source devices, and turns taps
 * on its segments into service actions. A HeadsetStatus listener, registered only while the view
 * is attached, copies focus, battery, caller id, connection, call and product updates into two
 * Device records and marks the cached picture stale. onDraw then rebuilds a full-size bitmap by
 * stacking full-view resource layers over a background built once, reports the status text through
 * the call-event listener, and copies the cache to the screen. Touches become a clockwise angle
 * from the top of the view centre. A press acts only when its down and up angles fall in the same
 * segment range, and is then dispatched by processAction or by the outer settings pin.
 */
package com.lanvobex.jabraconnect;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanvobex.jabraassist.activities.GooglePlayServicesTestActivity;
import com.lanvobex.jabraconnect.activities.MainActivity;
import com.lanvobex.jabraconnect.activities.pairing.ActionSelectionActivity;
import com.lanvobex.jabraconnect.config.Devices;
import com.lanvobex.jabraconnect.service.JabraServiceConnector;
import com.lanvobex.jabraconnect.service.JabraServiceUtils;
import com.lanvobex.jabraconnect.service.modules.ServiceModule;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;
import com.lanvobex.jabraconnect.utils.LocalScaledImageCache;
import com.lanvobex.jabraconnect.utils.VersionChecker;
import com.lanvobex.jabraconnect.utils.VibratorUtil;

import java.lang.ref.SoftReference;

/**
 * The view expects onMeasure to run before the first onDraw, because prepareBackground and the
 * cache bitmap are sized from mWidth and mHeight. On API 23 and up, setActivity must be called
 * before taps that check a runtime permission.
 */
public class RingControllerView extends View {

	public static final String CLASS_NAME = "RingControllerView";

	// height / width ratio of the view
	private static final float VIEW_PROPORTION_FACTOR = 1.0583333f;

	/**
	 * Touch radii as fractions of half the view width. A down between 0.4 and 0.9 of it lands on
	 * the tile ring, a down beyond 0.9 lands on the outer area with the settings pin, and a down
	 * nearer the centre is ignored.
	 */
	private static final float CONTROLLER_RADIUS_INNER = 0.4f;
	private static final float CONTROLLER_RADIUS_OUTER = 0.9f;

	// pairs of angle start / angle length
	private static final float[] ANGLE_TILE_1_INACTIVE = new float[] { -30, 60 };
	/**
	 * Angles are degrees clockwise from the top, as calculateControllerInputAngle returns them,
	 * and isWithinRange treats each start/length pair as an open interval. While its device has a
	 * call, tile 1 widens to -30..60. That span splits into left -30..0, right 30..60 and a middle
	 * 0..30.
	 */
	private static final float[] ANGLE_TILE_1_ACTIVE = new float[] { -30, 90 };
	private static final float[] ANGLE_TILE_1_ACTIVE_LEFT = new float[] { -30, 30 };
	private static final float[] ANGLE_TILE_1_ACTIVE_RIGHT = new float[] { 30, 30 };
	private static final float[] ANGLE_TILE_2_INACTIVE = new float[] { 30, 60 };
	private static final float[] ANGLE_TILE_3_INACTIVE = new float[] { 90, 60 };
	/**
	 * Tile 4 sits at the bottom, where the angle jumps from 180 to -180, so it needs two pairs:
	 * 150..210 catches 150..180 and -210..-150 catches -180..-150.
	 */
	private static final float[] ANGLE_TILE_4_INACTIVE = new float[] { 150, 60, -210, 60 };
	private static final float[] ANGLE_TILE_5_INACTIVE = new float[] { -150, 60 };
	private static final float[] ANGLE_TILE_6_INACTIVE = new float[] { -90, 60 };
	/**
	 * While device 1 has a call, tile 6 widens to -120..-30, with left -120..-90, right -60..-30
	 * and middle -90..-60.
	 */
	private static final float[] ANGLE_TILE_6_ACTIVE = new float[] { -120, 90 };
	private static final float[] ANGLE_TILE_6_ACTIVE_LEFT = new float[] { -120, 30 };
	private static final float[] ANGLE_TILE_6_ACTIVE_RIGHT = new float[] { -60, 30 };

	/**
	 * DEVICE_0 and DEVICE_1 index mDevices. DEVICE_NONE is the initial focus and marks call events
	 * that carry status text rather than a focused device.
	 */
	public static final int DEVICE_0 = 0;
	public static final int DEVICE_1 = 1;
	public static final int DEVICE_NONE = 255;

	private static final int COUNT_DEVICES = 2;
	/**
	 * Outer-area button ranges, tested only when the down landed beyond the outer radius: settings
	 * covers 20..65 and mute covers -60..-15.
	 */
	private static final float[] ANGLE_SETTINGS_BUTTON = new float[] { 20, 45 };
	private static final float[] ANGLE_MUTE_BUTTON = new float[] { -60, 45 };
	/**
	 * Indexed by getBatteryResource: the lowest levels map to the first entry and a full charge
	 * maps to the last.
	 */
	private final int[] mBatteryLevels = {
			R.drawable.rcv_battery7,
			R.drawable.rcv_battery6,
			R.drawable.rcv_battery5,
			R.drawable.rcv_battery4,
			R.drawable.rcv_battery3,
			R.drawable.rcv_battery2,
			R.drawable.rcv_battery1
	};

	/**
	 * Static layers composed once by prepareBackground in this order, so later entries cover
	 * earlier ones.
	 */
	private final int[] mBackgroundImages = {
			R.drawable.rcv_background_bot,
			R.drawable.rcv_corner1,
			R.drawable.rcv_corner2,
			R.drawable.rcv_corner3,
			R.drawable.rcv_corner4,
			R.drawable.rcv_tile1,
			R.drawable.rcv_tile2,
			R.drawable.rcv_tile3,
			R.drawable.rcv_tile4,
			R.drawable.rcv_tile5,
			R.drawable.rcv_tile6
	};
	private final static boolean DEBUG = false;
	private BatteryButtonPressedListener mBatteryButtonPressedListener;

	/**
	 * Called from onDraw with either status text in number0 or caller ids for the two devices.
	 * fireCallEvent replaces null strings with empty ones, and active is DEVICE_0, DEVICE_1 or
	 * DEVICE_NONE.
	 */
	public interface ICallEventListener {
		public void onCallEvent(String number0, String number1, int active);
	}

	/**
	 * Invoked by processAction when tile 4 is released while device 0 is connected.
	 */
	public interface BatteryButtonPressedListener {

		public void onBatteryButtonPressed();
	}

	/**
	 * Set false by every constructor, so the first onDraw builds the background.
	 */
	private Boolean mBackgroundPrepared;

	/**
	 * True means mViewContents must be rebuilt. The listener and every touch event set it, and
	 * onDraw clears it after a rebuild. It starts true so the first draw composes the cache.
	 */
	private boolean mInvalidate = true;

	private Paint mPaint;
	private Rect mViewRect;

	private float mX;
	private float mY;
	private float mXUp;

	private float mXDown;

	private float mYUp;

	private float mYDown;

	private float mControllerAngle;

	private float mControllerAngleUp;

	/**
	 * Angle of the last down. It drives the pressed highlights and is compared with the up angle
	 * on release.
	 */
	private float mControllerAngleDown;

	/**
	 * Centre of the view, set by onMeasure as half of each measured dimension using integer
	 * division.
	 */
	private float mControllerX;

	private float mControllerY;

	private int mActiveDevice = DEVICE_NONE;
	private int mBatteryLevel = 0;
	private int mProductType = Devices.NONE;

	private int mWidth;
	private int mHeight;

	/**
	 * mPressed means the down landed on the tile ring, and mPressedOuter means it landed beyond
	 * the outer radius. Both are cleared on up and on cancel.
	 */
	private boolean mPressed = false;
	private boolean mPressedOuter = false;

	/**
	 * Two records: index 0 is the primary connection and index 1 the secondary.
	 */
	private Device[] mDevices;

	/**
	 * A SoftReference does not keep the listener alive. The no-op default created in the
	 * constructors has no other reference and can be cleared, in which case fireCallEvent simply
	 * skips the call.
	 */
	private SoftReference<ICallEventListener> mOnCallEventListener;

	/**
	 * Composed frame, rebuilt whole whenever mInvalidate is set and otherwise reused by each
	 * onDraw.
	 */
	private Bitmap mViewContents = null;
	private Activity mActivity;
	private Bitmap background;
	/**
	 * Created in onAttachedToWindow and freed in onDetachedFromWindow.
	 */
	private LocalScaledImageCache mLocalScaledImageCache;

	public RingControllerView(Context context) {
		super(context);
		mBackgroundPrepared = false;
		// All three constructors do the same work: a no-op listener so fireCallEvent has a target
		// before setOnCallEventListener, then setup.
		mOnCallEventListener = new SoftReference<ICallEventListener>(
				new ICallEventListener() {

					@Override
					public void onCallEvent(String number0, String number1,
							int listener) {
					}
				});

		setup(context);
	}

	public RingControllerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mBackgroundPrepared = false;
		mOnCallEventListener = new SoftReference<ICallEventListener>(
				new ICallEventListener() {

					@Override
					public void onCallEvent(String number0, String number1,
							int listener) {
					}
				});

		setup(context);
	}

	public RingControllerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mBackgroundPrepared = false;
		mOnCallEventListener = new SoftReference<ICallEventListener>(
				new ICallEventListener() {

					@Override
					public void onCallEvent(String number0, String number1,
							int listener) {
					}
				});

		setup(context);
	}

	/**
	 * Receives status updates keyed by ServiceModule type with string data. Each branch updates
	 * one piece of state, then redraw is requested; numeric types parse data with
	 * Integer.parseInt.
	 */
	final HeadsetStatus.HeadsetStatusListener mReceiver = new HeadsetStatus.HeadsetStatusListener() {

		@Override
		public void onReceive(int action, String data) {
			switch (action) {

			case ServiceModule.TYPE_FOCUSED_DEVICE: // active device
				mActiveDevice = Integer.parseInt(data);
				// The value 3 maps to DEVICE_0 and every other value maps to DEVICE_1: "3" gives
				// DEVICE_0, while "0" or "1" give DEVICE_1. Both branches request the redraw
				// themselves and return, skipping the common tail.
				switch (Integer.parseInt(data)) {
				default:
					mActiveDevice = DEVICE_1;
					postInvalidate();
					mInvalidate = true;
					return;
				case 3:
					mActiveDevice = DEVICE_0;
					postInvalidate();
					mInvalidate = true;
					return;
				}
			case ServiceModule.TYPE_BATTERY_LEVEL: // battery level
				mBatteryLevel = Integer.parseInt(data);
				break;
			case ServiceModule.TYPE_CALLER_ID_LOCAL: // device 0 caller id
				mDevices[DEVICE_0].callerId = data;
				break;
			case ServiceModule.TYPE_CALLER_ID_REMOTE: // device 1 caller id
				mDevices[DEVICE_1].callerId = data;
				break;
			// In onDraw, a deviceType of 0 selects PC icons. Device 0 is set to 3, which falls to
			// the phone or mobile icons and matches the type 3 that processRedButton and
			// processGreenButton send for device 0.
			case ServiceModule.TYPE_REMOTE_DEVICE: // second device type
				mDevices[DEVICE_1].deviceType = Integer.parseInt(data);
				mDevices[DEVICE_0].deviceType = 3;
				break;
			case ServiceModule.TYPE_CONNECTION_SECONDARY: // second device connection status
				mDevices[DEVICE_1].connectionStatus = data;
				break;
			// When connected, the headset id is requested so a TYPE_HEADSET_ID update can pick the
			// product overlay. When disconnected, the product type is reset so the default overlay
			// is drawn.
			case ServiceModule.TYPE_CONNECTION_PRIMARY: // primary device connection status
				mDevices[DEVICE_0].connectionStatus = data;
				if (mDevices[DEVICE_0].connectionStatus.equals(ServiceModule.CONNECTION_CONNECTED)) {
					JabraServiceUtils.get(JabraServiceConnector.COMMAND_GET_HEADSET_ID);
				}
				if (mDevices[DEVICE_0].connectionStatus.equals(ServiceModule.CONNECTION_DISCONNECTED)) {
					mProductType = Devices.NONE;
				}
				break;
			case ServiceModule.TYPE_CALL_SECONDARY: // device 1 call status
				mDevices[DEVICE_1].callStatus = data;
				break;
			case ServiceModule.TYPE_CALL_PRIMARY: // device 0 call status
				mDevices[DEVICE_0].callStatus = data;
				break;
			case ServiceModule.TYPE_HEADSET_ID: { // available headset product id
				mProductType = Integer.parseInt(data);
				break;
			}
			default:
				break;
			}

			// postInvalidate queues a redraw from any thread; mInvalidate makes that redraw
			// rebuild the cache instead of reusing it.
			postInvalidate();
			mInvalidate = true;
		}
	};

	@Override
	protected void onDraw(Canvas canvas) {
		String name0 = null;
		String name1 = null;

		// Built lazily on the first draw, after onMeasure has set the size.
		if (mBackgroundPrepared == false)
			prepareBackground();

		if (mInvalidate) {
			// A fresh bitmap of the current size is allocated on every rebuild, and the background
			// is laid down first.
			mViewContents = Bitmap.createBitmap(mWidth, mHeight,
					Bitmap.Config.ARGB_8888);
			Canvas drawer = new Canvas(mViewContents);
			drawer.drawBitmap(background, null, mViewRect, mPaint);

			// The disabled variants of tiles 3 and 5, the volume tiles in processAction, are drawn
			// when neither device has a call or device 0 is disconnected.
			if ((mDevices[DEVICE_0].callStatus.equals(ServiceModule.CALL_IDLE) && mDevices[DEVICE_1].callStatus.equals(ServiceModule.CALL_IDLE))
					|| !mDevices[DEVICE_0].connectionStatus.equals(ServiceModule.CONNECTION_CONNECTED)) {
				drawBitmap(drawer, R.drawable.rcv_tile3_d);
				drawBitmap(drawer, R.drawable.rcv_tile5_d);

			}

			if (!mDevices[DEVICE_0].connectionStatus.equals(ServiceModule.CONNECTION_CONNECTED)) {
				drawBitmap(drawer, R.drawable.rcv_add_headset);
				fireCallEvent(
						getResources().getString(R.string.rcv_message_not_connected),
						null, DEVICE_NONE);

			} else {

				if (!mDevices[DEVICE_0].callStatus.equals(ServiceModule.CALL_IDLE)) {
					name0 = mDevices[DEVICE_0].callerId;
				}

				if (mDevices[DEVICE_1].connectionStatus.equals(ServiceModule.CONNECTION_CONNECTED)
						&& !mDevices[DEVICE_1].callStatus.equals(ServiceModule.CALL_IDLE)) {
					name1 = mDevices[DEVICE_1].callerId;
				}

				// Caller ids go out only for connected devices whose call is not idle. For
				// example, device 0 active with id "123" and device 1 idle gives
				// fireCallEvent("123", "", mActiveDevice). With no call, a status message follows
				// instead.
				if (name0 != null || name1 != null) {
					fireCallEvent(name0, name1, mActiveDevice);
				} else {
					if (!mDevices[DEVICE_1].connectionStatus.equals(ServiceModule.CONNECTION_CONNECTED)) {
						fireCallEvent(
								getResources().getString(R.string.rcv_message_connected)
								, null
								, DEVICE_NONE);
					} else {
						// With both devices connected, a secondary deviceType of 0 selects the
						// phone-plus-PC message; any other type selects the two-phone message.
						if (mDevices[DEVICE_1].deviceType == 0) {
							fireCallEvent(
									getResources().getString(R.string.rcv_message_connected_phone_pc)
									, null
									, DEVICE_NONE);
						} else {
							fireCallEvent(
									getResources().getString(R.string.rcv_message_connected_phone_phone)
									, null
									, DEVICE_NONE);
						}
					}
				}
			}
			// TILE 1 -> DEVICE 0

			if (mPressed) {
				// When the down angle lies inside the widened tile of the focused device on a
				// connected headset, the simple tile highlights are skipped. The split highlight
				// is drawn further down instead.
				if (((isWithinRange(ANGLE_TILE_6_ACTIVE, mControllerAngleDown,
						mControllerAngleDown) && (mActiveDevice == DEVICE_1)) ||
						(isWithinRange(ANGLE_TILE_1_ACTIVE, mControllerAngleDown,
								mControllerAngleDown) && (mActiveDevice == DEVICE_0)))
						&& mDevices[DEVICE_0].connectionStatus
								.equals(ServiceModule.CONNECTION_CONNECTED)) {
					// do not press corners when you can split them
				} else {
					if (isWithinRange(ANGLE_TILE_5_INACTIVE,
							mControllerAngleDown, mControllerAngleDown)
							&& (!mDevices[DEVICE_0].callStatus.equals(ServiceModule.CALL_IDLE) || !mDevices[DEVICE_1].callStatus
									.equals(ServiceModule.CALL_IDLE))
							&& mDevices[DEVICE_0].connectionStatus
									.equals(ServiceModule.CONNECTION_CONNECTED)) {
						drawBitmap(drawer, R.drawable.rcv_tile5_a);
						vibrate();
					}

					if (isWithinRange(ANGLE_TILE_3_INACTIVE,
							mControllerAngleDown, mControllerAngleDown)
							&& (!mDevices[DEVICE_0].callStatus.equals(ServiceModule.CALL_IDLE) || !mDevices[DEVICE_1].callStatus
									.equals(ServiceModule.CALL_IDLE))
							&& mDevices[DEVICE_0].connectionStatus
									.equals(ServiceModule.CONNECTION_CONNECTED)) {
						drawBitmap(drawer, R.drawable.rcv_tile3_a);
						vibrate();
					}

					// Tile 4 has no pressed image. It vibrates only when
					// Devices.getBatteryConstant for the last reported headset id is nonzero, and
					// a non-numeric id leaves the value 0.
					if (isWithinRange(ANGLE_TILE_4_INACTIVE,
							mControllerAngleDown, mControllerAngleDown)
							&& mDevices[DEVICE_0].connectionStatus
									.equals(ServiceModule.CONNECTION_CONNECTED)) {
						int battery = 0;
						try {
							battery = Devices.getBatteryConstant(Integer.parseInt(HeadsetStatus
									.getInstance().getLastData(ServiceModule.TYPE_HEADSET_ID)));
						} catch (NumberFormatException nfe) {
							//NOOP
						}
						if (battery != 0) {
							vibrate();
						}
					}

					if (isWithinRange(ANGLE_TILE_1_INACTIVE,
							mControllerAngleDown, mControllerAngleDown)
							&& mDevices[DEVICE_0].connectionStatus
									.equals(ServiceModule.CONNECTION_CONNECTED)) {
						drawBitmap(drawer, R.drawable.rcv_tile1_p);
						vibrate();
					}

					// Tile 2 always reacts to a press: connected it shows its pressed image,
					// otherwise the pressed add-headset image.
					if (isWithinRange(ANGLE_TILE_2_INACTIVE,
							mControllerAngleDown, mControllerAngleDown)) {
						if( mDevices[DEVICE_0].connectionStatus
								.equals(ServiceModule.CONNECTION_CONNECTED)){
							drawBitmap(drawer, R.drawable.rcv_tile2_p);
							vibrate();
						}else{
							drawBitmap(drawer, R.drawable.rcv_add_headset_a);
							vibrate();
						}

					}

					if (isWithinRange(ANGLE_TILE_6_INACTIVE,
							mControllerAngleDown, mControllerAngleDown)
							&& mDevices[DEVICE_1].connectionStatus
							.equals(ServiceModule.CONNECTION_CONNECTED) && mDevices[DEVICE_0].connectionStatus
							.equals(ServiceModule.CONNECTION_CONNECTED)) {
						drawBitmap(drawer, R.drawable.rcv_tile6_p);
						vibrate();
					}
				}
			}

			// The pin is drawn only when isOperatorBlacklisted returns false. The same check gates
			// its tap in onTouchEvent.
			if (!VersionChecker.isOperatorBlacklisted(getContext())) {
				if (isWithinRange(ANGLE_SETTINGS_BUTTON, mControllerAngleDown,
						mControllerAngleDown) && mPressedOuter) {
					drawBitmap(drawer, R.drawable.rcv_pin_p);
					vibrate();
				} else {
					drawBitmap(drawer, R.drawable.rcv_pin);
				}
			}

			// The frame goes above the tiles and their highlights, and the product overlay goes
			// above the frame.
			drawBitmap(drawer, R.drawable.rcv_frame);

			// Product ids not listed here fall back to the default overlay.
			switch (mProductType) {
			case Devices.JABRA_COPENHAGEN:
				drawBitmap(drawer, R.drawable.rcv_motion_shape);
				break;
			case Devices.JABRA_STEALTH_UC:
				drawBitmap(drawer, R.drawable.rcv_stealth_uc);
				break;
			case Devices.JABRA_SUPREME:
				drawBitmap(drawer, R.drawable.rcv_supreme);
				break;
			case Devices.JABRA_STONE3:
				drawBitmap(drawer, R.drawable.rcv_stone3);
				break;
			case Devices.JABRA_EXTREME2:
				drawBitmap(drawer, R.drawable.rcv_extreme2);
				break;
			case 255:
				drawBitmap(drawer, R.drawable.rcv_jabra);
				break;
			default:
				drawBitmap(drawer, R.drawable.rcv_jabra);
				break;
			}

			// Small status icons: green while ringing or active, yellow on hold, black otherwise.
			// A deviceType of 0 picks the PC variant. Device 1's icons are drawn only when it is
			// connected too.
			if (mDevices[DEVICE_0].connectionStatus.equals(ServiceModule.CONNECTION_CONNECTED)) {
				if (mDevices[DEVICE_0].callStatus.equals(ServiceModule.CALL_RING)) {
					switch (mDevices[DEVICE_0].deviceType) {
					case 0:
						drawBitmap(drawer, R.drawable.rcv_tile1_icon_green_pc);
						break;
					default:
						drawBitmap(drawer,
								R.drawable.rcv_tile1_icon_green_mobile);
						break;
					}

				} else if (mDevices[DEVICE_0].callStatus.equals(ServiceModule.CALL_ACTIVE)) {
					switch (mDevices[DEVICE_0].deviceType) {
					case 0:
						drawBitmap(drawer, R.drawable.rcv_tile1_icon_green_pc);
						break;
					default:
						drawBitmap(drawer,
								R.drawable.rcv_tile1_icon_green_mobile);
						break;
					}
				} else if (mDevices[DEVICE_0].callStatus.equals(ServiceModule.CALL_HOLD)) {
					switch (mDevices[DEVICE_0].deviceType) {
					case 0:
						drawBitmap(drawer, R.drawable.rcv_tile1_icon_yellow_pc);
						break;
					default:
						drawBitmap(drawer,
								R.drawable.rcv_tile1_icon_yellow_mobile);
						break;
					}
				} else {
					switch (mDevices[DEVICE_0].deviceType) {
					case 0:
						drawBitmap(drawer, R.drawable.rcv_tile1_icon_black_pc);
						break;
					default:
						drawBitmap(drawer,
								R.drawable.rcv_tile1_icon_black_phone);
						break;
					}
				}

				if (mDevices[DEVICE_1].connectionStatus.equals(ServiceModule.CONNECTION_CONNECTED)) {
					if (mDevices[DEVICE_1].callStatus.equals(ServiceModule.CALL_RING)) {
						switch (mDevices[DEVICE_1].deviceType) {
						case 0:
							drawBitmap(drawer,
									R.drawable.rcv_tile6_icon_green_pc);
							break;
						default:
							drawBitmap(drawer,
									R.drawable.rcv_tile6_icon_green_mobile);
							break;
						}

					} else if (mDevices[DEVICE_1].callStatus.equals(ServiceModule.CALL_ACTIVE)) {
						switch (mDevices[DEVICE_1].deviceType) {
						case 0:
							drawBitmap(drawer,
									R.drawable.rcv_tile6_icon_green_pc);
							break;
						default:
							drawBitmap(drawer,
									R.drawable.rcv_tile6_icon_green_mobile);
							break;
						}
					} else if (mDevices[DEVICE_1].callStatus.equals(ServiceModule.CALL_HOLD)) {
						switch (mDevices[DEVICE_1].deviceType) {
						case 0:
							drawBitmap(drawer,
									R.drawable.rcv_tile6_icon_yellow_pc);
							break;
						default:
							drawBitmap(drawer,
									R.drawable.rcv_tile6_icon_yellow_mobile);
							break;
						}
					} else {
						switch (mDevices[DEVICE_1].deviceType) {
						case 0:
							drawBitmap(drawer,
									R.drawable.rcv_tile6_icon_black_pc);
							break;
						default:
							drawBitmap(drawer,
									R.drawable.rcv_tile6_icon_black_phone);
							break;
						}
					}
				}

				// active device
				if (mActiveDevice == DEVICE_0) {
					if (!mDevices[mActiveDevice].callStatus.equals(ServiceModule.CALL_IDLE)) {
						drawBitmap(drawer, R.drawable.rcv_tile1_a);
					} else {
						drawBitmap(drawer, R.drawable.rcv_active_1);
					}

					if (mPressed
							&& !mDevices[mActiveDevice].callStatus
									.equals(ServiceModule.CALL_IDLE)
							&& isWithinRange(ANGLE_TILE_1_ACTIVE,
									mControllerAngleDown,
									mControllerAngleDown)) {
						if (isWithinRange(ANGLE_TILE_1_ACTIVE_RIGHT,
								mControllerAngleDown, mControllerAngleDown)) {
							drawBitmap(drawer, R.drawable.rcv_tile1_a_p_right);
						} else if (isWithinRange(ANGLE_TILE_1_ACTIVE_LEFT,
								mControllerAngleDown, mControllerAngleDown)) {
							drawBitmap(drawer, R.drawable.rcv_tile1_a_p_left);
						} else {
							drawBitmap(drawer, R.drawable.rcv_tile1_a_p_mid);
						}
					}

					if (mDevices[DEVICE_0].callStatus.equals(ServiceModule.CALL_RING)) {
						drawBitmap(drawer, R.drawable.rcv_tile1_a_answer);
						drawBitmap(drawer, R.drawable.rcv_tile1_a_reject);
						switch (mDevices[DEVICE_0].deviceType) {
						case 0:
							drawBitmap(drawer,
									R.drawable.rcv_tile1_a_icon_green_pc);
							break;
						default:
							drawBitmap(drawer,
									R.drawable.rcv_tile1_a_icon_green_mobile);
							break;
						}

					} else if (mDevices[DEVICE_0].callStatus.equals(ServiceModule.CALL_ACTIVE)) {
						drawBitmap(drawer, R.drawable.rcv_tile1_a_reject);
						drawBitmap(drawer, R.drawable.rcv_tile1_a_hold);
						switch (mDevices[DEVICE_0].deviceType) {
						case 0:
							drawBitmap(drawer,
									R.drawable.rcv_tile1_a_icon_green_pc);
							break;
						default:
							drawBitmap(drawer,
									R.drawable.rcv_tile1_a_icon_green_mobile);
							break;
						}
					} else if (mDevices[DEVICE_0].callStatus.equals(ServiceModule.CALL_HOLD)) {
						drawBitmap(drawer, R.drawable.rcv_tile1_a_reject_d);
						drawBitmap(drawer, R.drawable.rcv_tile1_a_unhold);
						switch (mDevices[DEVICE_0].deviceType) {
						case 0:
							drawBitmap(drawer,
									R.drawable.rcv_tile1_a_icon_yellow_pc);
							break;
						default:
							drawBitmap(drawer,
									R.drawable.rcv_tile1_a_icon_yellow_mobile);
							break;
						}
					} else {
						switch (mDevices[DEVICE_0].deviceType) {
						case 0:
							drawBitmap(drawer,
									R.drawable.rcv_tile1_icon_white_pc);
							break;
						default:
							drawBitmap(drawer,
									R.drawable.rcv_tile1_icon_white_phone);
							break;
						}
					}
				}
				// Same layering for device 1, except that its idle marker and white icon appear
				// only when it is connected; the white icon also appears while connecting.
				if (mActiveDevice == DEVICE_1) {
					// activation ring
					if (!mDevices[mActiveDevice].callStatus.equals(ServiceModule.CALL_IDLE)) {
						drawBitmap(drawer, R.drawable.rcv_tile6_a);
					} else if (mDevices[DEVICE_1].connectionStatus
							.equals(ServiceModule.CONNECTION_CONNECTED)) {
						drawBitmap(drawer, R.drawable.rcv_active_6);
					}

					if (mPressed
							&& !mDevices[mActiveDevice].callStatus
									.equals(ServiceModule.CALL_IDLE)
							&& isWithinRange(ANGLE_TILE_6_ACTIVE,
									mControllerAngleDown,
									mControllerAngleDown)) {
						if (isWithinRange(ANGLE_TILE_6_ACTIVE_RIGHT,
								mControllerAngleDown, mControllerAngleDown)) {
							drawBitmap(drawer, R.drawable.rcv_tile6_a_p_right);
						} else if (isWithinRange(ANGLE_TILE_6_ACTIVE_LEFT,
								mControllerAngleDown, mControllerAngleDown)) {
							drawBitmap(drawer, R.drawable.rcv_tile6_a_p_left);
						} else {
							drawBitmap(drawer, R.drawable.rcv_tile6_a_p_mid);
						}
					}

					if (mDevices[DEVICE_1].callStatus.equals(ServiceModule.CALL_RING)) {
						drawBitmap(drawer, R.drawable.rcv_tile6_a_answer);
						drawBitmap(drawer, R.drawable.rcv_tile6_a_reject);
						switch (mDevices[DEVICE_1].deviceType) {
						case 0:
							drawBitmap(drawer,
									R.drawable.rcv_tile6_a_icon_green_pc);
							break;
						default:
							drawBitmap(drawer,
									R.drawable.rcv_tile6_a_icon_green_mobile);
							break;
						}

					} else if (mDevices[DEVICE_1].callStatus.equals(ServiceModule.CALL_ACTIVE)) {
						drawBitmap(drawer, R.drawable.rcv_tile6_a_reject);
						drawBitmap(drawer, R.drawable.rcv_tile6_a_hold);
						switch (mDevices[DEVICE_1].deviceType) {
						case 0:
							drawBitmap(drawer,
									R.drawable.rcv_tile6_a_icon_green_pc);
							break;
						default:
							drawBitmap(drawer,
									R.drawable.rcv_tile6_a_icon_green_mobile);
							break;
						}
					} else if (mDevices[DEVICE_1].callStatus.equals(ServiceModule.CALL_HOLD)) {
						drawBitmap(drawer, R.drawable.rcv_tile6_a_reject_d);
						drawBitmap(drawer, R.drawable.rcv_tile6_a_unhold);
						switch (mDevices[DEVICE_1].deviceType) {
						case 0:
							drawBitmap(drawer,
									R.drawable.rcv_tile6_a_icon_yellow_pc);
							break;
						default:
							drawBitmap(drawer,
									R.drawable.rcv_tile6_a_icon_yellow_mobile);
							break;
						}
					} else if (mDevices[DEVICE_1].connectionStatus
							.equals(ServiceModule.CONNECTION_CONNECTED)
							|| mDevices[DEVICE_1].connectionStatus
									.equals(ServiceModule.CONNECTION_IN_PROGRESS)) {
						switch (mDevices[DEVICE_1].deviceType) {
						case 0:
							drawBitmap(drawer,
									R.drawable.rcv_tile6_icon_white_pc);
							break;
						default:
							drawBitmap(drawer,
									R.drawable.rcv_tile6_icon_white_phone);
							break;
						}
					}
				}

				// The battery image is drawn only while device 0 is connected; otherwise the empty
				// image is used.
				drawBitmap(drawer, getBatteryResource(mBatteryLevel));

			} else {
				drawBitmap(drawer, R.drawable.rcv_battery0);
			}
			AppLog.msg("REDRAW");
			// Later draws reuse the cache until the next status update or touch sets the flag
			// again.
			mInvalidate = false;
		}
		// The cache is scaled into mViewRect, so a size change after the cache was built still
		// fills the view.
		canvas.drawBitmap(mViewContents, null, mViewRect, mPaint);

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops status updates once the view leaves the window and releases the scaled image
		// cache.
		HeadsetStatus.getInstance().unregisterListener(mReceiver);
		mLocalScaledImageCache.free();
	}

	@Override
	protected void onAttachedToWindow() {
		// The cache is created before registering. The config and battery requests then prompt the
		// service to send current state to mReceiver.
		mLocalScaledImageCache = new LocalScaledImageCache(getContext());
		super.onAttachedToWindow();
		HeadsetStatus.getInstance().registerListener(mReceiver);
		JabraServiceUtils.get(JabraServiceConnector.COMMAND_CONFIG);
		JabraServiceUtils.get(JabraServiceConnector.COMMAND_BATTERY_LEVEL);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int calculatedX, calculatedY;
		int dimX, dimY, measure;

		// Width comes from the spec for AT_MOST and EXACTLY; an unspecified width defaults to 320.
		switch (MeasureSpec.getMode(widthMeasureSpec)) {
		case MeasureSpec.AT_MOST:
		case MeasureSpec.EXACTLY: {
			measure = MeasureSpec.getSize(widthMeasureSpec);
			calculatedX = measure;
			break;
		}
		default:
			calculatedX = 320;
			break;
		}

		// set by width
		switch (MeasureSpec.getMode(heightMeasureSpec)) {
		// All three standard modes take the spec size. Only an unknown mode copies the width.
		case MeasureSpec.UNSPECIFIED:
		case MeasureSpec.AT_MOST:
		case MeasureSpec.EXACTLY: {
			measure = MeasureSpec.getSize(heightMeasureSpec);
			calculatedY = measure;
		}
			break;
		default:
			calculatedY = calculatedX;
			break;
		}

		// In multi-window mode the view becomes a square of the smaller side. Otherwise the height
		// follows the width times the ratio regardless of the spec, so a width of 300 gives 317.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mActivity != null && mActivity.isInMultiWindowMode()) {
			if (calculatedX < calculatedY) {
				dimY = calculatedX;
				dimX = calculatedX;
			} else {
				dimY = calculatedY;
				dimX = calculatedY;
			}
		} else {
			dimX = calculatedX;
			dimY = (int) (calculatedX * VIEW_PROPORTION_FACTOR);
		}

		this.setMeasuredDimension(dimX, dimY);

		mHeight = dimY;
		mWidth = dimX;

		// The rect and centre are shared by every layer draw and by touch hit-testing.
		mViewRect = new Rect(0, 0, mWidth, mHeight);

		mControllerX = dimX / 2;
		mControllerY = dimY / 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			mXDown = event.getX();
			mYDown = event.getY();

			// Distance from the centre is compared with half the width. With a width of 400 the
			// ring spans 80 to 180 pixels; a down at exactly 180 or less than 80 sets neither
			// flag.
			if (Math.sqrt(Math.pow(mControllerX - mXDown, 2)
					+ Math.pow(mControllerY - mYDown, 2)) > (mWidth / 2)
					* CONTROLLER_RADIUS_INNER
					&& Math.sqrt(Math.pow(mControllerX - mXDown, 2)
							+ Math.pow(mControllerY - mYDown, 2)) < (mWidth / 2)
							* CONTROLLER_RADIUS_OUTER) {
				mControllerAngleDown = calculateControllerInputAngle(mXDown,
						mYDown);
				mPressed = true;
				invalidate();
			} else if (Math.sqrt(Math.pow(mControllerX - mXDown, 2)
					+ Math.pow(mControllerY - mYDown, 2)) > (mWidth / 2)
					* CONTROLLER_RADIUS_OUTER) {
				mControllerAngleDown = calculateControllerInputAngle(mXDown,
						mYDown);
				mPressedOuter = true;
				invalidate();
			}

			break;

		// A move only records the angle. Highlights follow the down angle, and the action is
		// decided on release.
		case MotionEvent.ACTION_MOVE:
			mControllerAngle = calculateControllerInputAngle(event.getX(),
					event.getY());

			break;

		case MotionEvent.ACTION_UP:

			mXUp = event.getX();
			mYUp = event.getY();

			mControllerAngleUp = calculateControllerInputAngle(mXUp, mYUp);

			// The branch is chosen by where the gesture started, not where it ended.
			if (Math.sqrt(Math.pow(mControllerX - mXDown, 2)
					+ Math.pow(mControllerY - mYDown, 2)) > (mWidth / 2)
					* CONTROLLER_RADIUS_OUTER) {

				if (isWithinRange(ANGLE_MUTE_BUTTON, mControllerAngleDown,
						mControllerAngleUp) && mPressedOuter) {
				}

				if (!VersionChecker.isOperatorBlacklisted(getContext())) {
					if (isWithinRange(ANGLE_SETTINGS_BUTTON,
							mControllerAngleDown, mControllerAngleUp)
							&& mPressedOuter) {
						// On API 23 and up, fine location must be granted first. Otherwise it is
						// requested with the location request code and the activity is not started
						// on this tap.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
									PackageManager.PERMISSION_GRANTED) {
								ActivityCompat.requestPermissions(mActivity,
										new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
										MainActivity.PERMISSION_REQUEST_CODE_LOCATION);
							} else {
								Intent intent = new Intent(getContext(),
										GooglePlayServicesTestActivity.class);
								getContext().startActivity(intent);
							}
						} else {
							Intent intent = new Intent(getContext(),
									GooglePlayServicesTestActivity.class);
							getContext().startActivity(intent);
						}
					}
				}
			}

			else if (mPressed) {
				// check which corner is pressed
				processAction(mControllerAngleDown, mControllerAngleUp);

			}

			// Cleared after dispatch so the following rebuild drops the pressed highlights.
			mPressed = false;
			mPressedOuter = false;

			invalidate();
			break;

		case MotionEvent.ACTION_CANCEL:
			// A gesture taken over by a parent presses nothing; its highlight is dropped.
			mPressed = false;
			mPressedOuter = false;

			invalidate();
			break;
		}
		// Every event marks the cache stale. Returning true keeps the view receiving the rest of
		// the gesture.
		mInvalidate = true;

		return true;
	}

	/**
	 * Creates the shared paint and the two Device records, which start disconnected and idle until
	 * mReceiver reports otherwise.
	 */
	@SuppressLint("NewApi")
	void setup(Context context) {

		mPaint = new Paint();
		mPaint.setColor(Color.GREEN);
		mPaint.setDither(true);

		// Above API 10 the view draws in a software layer using mPaint.
		if (Build.VERSION.SDK_INT > 10) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, mPaint);
		}

		mDevices = new Device[COUNT_DEVICES];
		for (int i = 0; i < COUNT_DEVICES; i++) {
			mDevices[i] = new Device();
		}

	}

	/**
	 * Uses mWidth and mHeight, so onMeasure must have run. It is built only once; a later size
	 * change scales this bitmap into mViewRect instead of rebuilding it.
	 */
	void prepareBackground() {
		background = Bitmap.createBitmap(mWidth, mHeight,
				Bitmap.Config.ARGB_8888);
		Canvas drawer = new Canvas(background);
		for (int imageId : mBackgroundImages) {
			drawBitmapNoCache(drawer, imageId);
		}
		mBackgroundPrepared = true;
	}

	/**
	 * Maps a point to degrees clockwise from straight up around the centre, in -180..180: the atan
	 * result is shifted by -90 left of centre and +90 at or right of it. With screen y growing
	 * downward, a point 10 right and 10 above gives atan(-1) = -45, plus 90 = 45. A point directly
	 * left gives 0 - 90 = -90.
	 */
	private float calculateControllerInputAngle(float x, float y) {

		// Calculate the angle the tangent crosses the origin
		float angle = (float) Math.toDegrees(Math
				.atan((y - mControllerY) / (x - mControllerX)));

		// Onscreen tangent crosses the origin - set the correct angle
		if (mControllerX > x && mControllerY >= y) {
			angle -= 90;
		}
		if (mControllerX <= x && mControllerY >= y) {
			angle += 90;
		}
		if (mControllerX > x && mControllerY < y) {
			angle -= 90;
		}
		if (mControllerX <= x && mControllerY < y) {
			angle += 90;
		}

		return angle;

	}

	/**
	 * The widened tile of the focused device wins while it has a call, so its range overrides the
	 * plain tiles it overlaps. Otherwise the first plain tile containing both angles acts. A drag
	 * that starts and ends in different tiles does nothing.
	 */
	private void processAction(float mControllerAngleDown,
			float mControllerAngleUp) {
		if (mActiveDevice == DEVICE_0
				&& !mDevices[mActiveDevice].callStatus.equals(ServiceModule.CALL_IDLE)
				&& isWithinRange(ANGLE_TILE_1_ACTIVE, mControllerAngleDown,
						mControllerAngleUp)) {

			// Right third ends or rejects, left third answers or holds; the middle 0..30 triggers
			// neither.
			if (isWithinRange(ANGLE_TILE_1_ACTIVE_RIGHT, mControllerAngleDown,
					mControllerAngleUp)) {
				// RED
				processRedButton();
			}
			if (isWithinRange(ANGLE_TILE_1_ACTIVE_LEFT, mControllerAngleDown,
					mControllerAngleUp)) {
				// GREEN
				processGreenButton();

			}
		} else if (mActiveDevice == DEVICE_1
				&& !mDevices[mActiveDevice].callStatus.equals(ServiceModule.CALL_IDLE)
				&& isWithinRange(ANGLE_TILE_6_ACTIVE, mControllerAngleDown,
						mControllerAngleUp)) {
			if (isWithinRange(ANGLE_TILE_6_ACTIVE_RIGHT, mControllerAngleDown,
					mControllerAngleUp)) {
				// RED
				processRedButton();
			}
			if (isWithinRange(ANGLE_TILE_6_ACTIVE_LEFT, mControllerAngleDown,
					mControllerAngleUp)) {
				// GREEN
				processGreenButton();

			}
		} else if (isWithinRange(ANGLE_TILE_1_INACTIVE, mControllerAngleDown,
				mControllerAngleUp)) {

			if (mDevices[DEVICE_0].connectionStatus.equals(ServiceModule.CONNECTION_CONNECTED)) {
				if (mActiveDevice != DEVICE_0) {
					JabraServiceUtils
							.action(JabraServiceConnector.ACTION_HEADSET_FOCUS_CHANGE,
									0);
				}
			}
		} else if (isWithinRange(ANGLE_TILE_2_INACTIVE, mControllerAngleDown,
				mControllerAngleUp)) {
			// Same permission gate as the settings pin, but with the pairing request code before
			// opening ActionSelectionActivity.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
						PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(mActivity,
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
							MainActivity.PERMISSION_REQUEST_CODE_LOCATION_PAIRING);
				} else {
					Intent intent = new Intent(getContext(),
							ActionSelectionActivity.class);
					getContext().startActivity(intent);
				}
			} else {
				Intent intent = new Intent(getContext(),
						ActionSelectionActivity.class);
				getContext().startActivity(intent);
			}

		} else if (isWithinRange(ANGLE_TILE_3_INACTIVE, mControllerAngleDown,
				mControllerAngleUp)) {

			JabraServiceUtils.action(JabraServiceConnector.ACTION_VOLUME_UP,
					0);

		}

		else if (isWithinRange(ANGLE_TILE_4_INACTIVE, mControllerAngleDown,
				mControllerAngleUp)) {
			if (mBatteryButtonPressedListener != null
					&& mDevices[DEVICE_0].connectionStatus.equals(ServiceModule.CONNECTION_CONNECTED)) {
				mBatteryButtonPressedListener.onBatteryButtonPressed();
			}
		} else if (isWithinRange(ANGLE_TILE_5_INACTIVE, mControllerAngleDown,
				mControllerAngleUp)) {
			if (mDevices[DEVICE_0].connectionStatus.equals(ServiceModule.CONNECTION_CONNECTED)) {
				JabraServiceUtils.action(
						JabraServiceConnector.ACTION_VOLUME_DOWN,
						0);
			}
		} else if (isWithinRange(ANGLE_TILE_6_INACTIVE, mControllerAngleDown,
				mControllerAngleUp)) {
			if (mDevices[DEVICE_1].connectionStatus.equals(ServiceModule.CONNECTION_CONNECTED)
					&& mDevices[DEVICE_0].connectionStatus.equals(ServiceModule.CONNECTION_CONNECTED)) {
				if (mActiveDevice != DEVICE_1) {
					JabraServiceUtils.action(JabraServiceConnector.ACTION_HEADSET_FOCUS_CHANGE,
							0);
				}
			}
		}
	}

	/**
	 * The type is 3 for device 0 and the stored deviceType for device 1. A ringing call is
	 * rejected, an active call is ended, and a held call sends nothing.
	 */
	void processRedButton() {
		int type;
		if (mActiveDevice == DEVICE_NONE) {
			type = -1;
		} else if (mActiveDevice == DEVICE_0) {
			type = 3;
		} else {
			type = mDevices[mActiveDevice].deviceType;
		}

		if (mDevices[mActiveDevice].callStatus.equals(ServiceModule.CALL_RING)) {

			JabraServiceUtils.action(JabraServiceConnector.ACTION_CALL_REJECT, type);

		}
		if (mDevices[mActiveDevice].callStatus.equals(ServiceModule.CALL_ACTIVE)) {
			JabraServiceUtils.action(JabraServiceConnector.ACTION_CALL_ENDCALL, type);
		}
		if (mDevices[mActiveDevice].callStatus.equals(ServiceModule.CALL_HOLD)) {
		}

	}

	/**
	 * A ringing call is answered. Active and held calls both send the same hold action, but only
	 * while neither device is ringing.
	 */
	void processGreenButton() {
		int type;
		if (mActiveDevice == DEVICE_NONE) {
			type = -1;
		} else if (mActiveDevice == DEVICE_0) {
			type = 3;
		} else {
			type = mDevices[mActiveDevice].deviceType;
		}

		if (mDevices[mActiveDevice].callStatus.equals(ServiceModule.CALL_RING)) {

			JabraServiceUtils.action(JabraServiceConnector.ACTION_CALL_ANSWER, type);

		}
		if (mDevices[mActiveDevice].callStatus.equals(ServiceModule.CALL_ACTIVE)
				&& !ServiceModule.CALL_RING.equals(mDevices[DEVICE_0].callStatus)
				&& !ServiceModule.CALL_RING.equals(mDevices[DEVICE_1].callStatus)) {
			JabraServiceUtils.action(JabraServiceConnector.ACTION_CALL_HOLD, type);
		}
		if (mDevices[mActiveDevice].callStatus.equals(ServiceModule.CALL_HOLD)
				&& !ServiceModule.CALL_RING.equals(mDevices[DEVICE_0].callStatus)
				&& !ServiceModule.CALL_RING.equals(mDevices[DEVICE_1].callStatus)) {
			JabraServiceUtils.action(JabraServiceConnector.ACTION_CALL_HOLD, type);
		}

	}

	/**
	 * True when both angles lie strictly inside one start/length pair. For tile 1 (-30, 60), down
	 * 10 and up 20 match, but down 10 and up 40 do not. A boundary value such as 30 belongs to no
	 * tile. onDraw passes the down angle twice to test a single point.
	 */
	boolean isWithinRange(float[] reff, float angleStart, float angleFinish) {

		int max = reff.length / 2;
		boolean result = false;
		for (int ii = 0; ii < max; ii++) {
			// area
			if ((angleStart > reff[ii * 2]
					&& angleStart < (reff[ii * 2] + reff[ii * 2 + 1]))
					&& (angleFinish > reff[ii * 2]
							&& angleFinish < (reff[ii * 2] + reff[ii * 2 + 1]))) {
				result = true;
				break;
			}

		}
		return result;

	}

	/**
	 * Decodes the resource on every call and scales it over the whole view, so each layer image
	 * covers the full view area. It is recycled once drawn. On OutOfMemoryError the layer is
	 * logged and skipped.
	 */
	void drawBitmap(Canvas canvas, int resource) {
		Bitmap bitmap;

		try {
			bitmap = BitmapFactory.decodeResource(getContext().getResources(),
					resource);
			canvas.drawBitmap(bitmap, null, mViewRect, mPaint);
			bitmap.recycle();
		} catch (OutOfMemoryError Ome) {
			AppLog.msg(" OutOfMemoryError " + Ome.getMessage());
		}
	}

	/**
	 * Same as drawBitmap but without the OutOfMemoryError guard, so a failed decode propagates to
	 * onDraw.
	 */
	void drawBitmapNoCache(Canvas canvas, int resource) {
		Bitmap bitmap;

		bitmap = BitmapFactory.decodeResource(getContext().getResources(),
				resource);

		canvas.drawBitmap(bitmap, null, mViewRect, mPaint);

		bitmap.recycle();
	}

	private class Device {
		public Device() {
		}

		/**
		 * Stays -1 until a TYPE_REMOTE_DEVICE update; any value other than 0 draws phone or mobile
		 * icons.
		 */
		public int deviceType = -1;

		public String connectionStatus = ServiceModule.CONNECTION_DISCONNECTED;

		public String callStatus = ServiceModule.CALL_IDLE;
		public String callerId = "";

	}

	/**
	 * Only a soft reference is kept, so the caller must hold its own strong reference for events
	 * to keep arriving.
	 */
	public void setOnCallEventListener(ICallEventListener l) {
		mOnCallEventListener = new SoftReference<ICallEventListener>(l);
	}

	public void setOnBatteryButtonPressedListener(BatteryButtonPressedListener l) {
		mBatteryButtonPressedListener = l;
	}

	/**
	 * Null numbers become empty strings, so listeners never receive null.
	 */
	public void fireCallEvent(String number0, String number1, int activeDevice) {
		ICallEventListener listener = this.mOnCallEventListener.get();
		if (listener != null) {
			if (number0 == null) {
				number0 = "";
			}
			if (number1 == null) {
				number1 = "";
			}
			listener.onCallEvent(number0, number1, activeDevice);
		}
	}

	/**
	 * Index is ceil(level / 100 * 7) - 1: 50 gives ceil(3.5) - 1 = 3, 100 gives 6, and 1 gives 0.
	 * An out-of-range index is clamped, so 0 and below use the first image and over 100 uses the
	 * last.
	 */
	int getBatteryResource(int batteryLevel) {
		// maps the percentage onto one of the battery level images
		int result = (int) Math.ceil(((double) batteryLevel / 100.0)
				* mBatteryLevels.length) - 1;
		try {
			result = mBatteryLevels[result];
		} catch (ArrayIndexOutOfBoundsException ex) {
			if (result < 0) {
				result = 0;
			} else {
				result = mBatteryLevels.length - 1;
			}
			result = mBatteryLevels[result];
		}

		return result;

	}

	private void vibrate() {
		VibratorUtil.vibrate(getContext());
	}

	/**
	 * Needed for runtime permission requests on API 23 and up and for the multi-window check in
	 * onMeasure.
	 */
	public void setActivity(Activity activity) {
		mActivity = activity;
	}
}
