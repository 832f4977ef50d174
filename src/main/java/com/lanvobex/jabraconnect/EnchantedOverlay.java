/*
 * Runs a service that shows a small floating window over other apps and lets the user drag it by a
 * handle. createOverlay adds the window through WindowManager at a position read from shared
 * preferences. The touch listener moves it on each drag event, clamps it to the display and writes
 * the position back when the finger lifts. One button stops the service and the other opens
 * MainActivity before stopping it; onDestroy removes the window. The position, touch-down point
 * and display size live in static fields shared by createOverlay and the touch listener.
 */
package com.lanvobex.jabraconnect;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.lanvobex.jabraconnect.activities.MainActivity;
import com.lanvobex.jabraconnect.utils.AppLog;

public class EnchantedOverlay extends Service {
    public static final String CLASS_NAME = "EnchantedOverlay";
    private final static String SHP_FILE_POSITION = "JabraFloatingWindow";
    private final static String SHP_KEY_X = "JabraFloatingWindowX";
    private final static String SHP_KEY_Y = "JabraFloatingWindowY";
    private LinearLayout mOverlay;
    private LinearLayout mOverlayInner;
    private View mHandler;
    /**
     * Lets createOverlay remove a window it added earlier before adding a new one.
     */
    private boolean isViewAdded = false;
    /**
     * Touch-down point inside the handle; each move event measures its offset from here.
     */
    private static float mHandlerX;
    private static float mHandlerY;
    /**
     * Current top-left corner of the window in pixels, shared between createOverlay and the drag
     * listener.
     */
    private static int mPositionX = 10;
    private static int mPositionY = 10;
    /**
     * Display size captured only in createOverlay and used to keep the window on screen.
     */
    private static int mDisplayHeight;
    private static int mDisplayWidth;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.msg(CLASS_NAME, "overlay service => onCreate");
        createOverlay();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.msg("overlay service => onDestroy");

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Must run while mOverlay is still set; the fields are cleared only afterwards.
        wm.removeView(mOverlay);

        mOverlay = null;
        mHandler = null;
        isViewAdded = false;

    }

    private void createOverlay() {
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Avoids adding a second copy of the window to the window manager.
        if (isViewAdded)
            wm.removeView(mOverlay);

        // Starts from the saved x and y, or 0 when nothing was saved; the window is not focusable,
        // so key input stays with the app underneath, and touches outside it pass through.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getSharedPreferences(SHP_FILE_POSITION, MODE_PRIVATE).getInt(SHP_KEY_X, 0),
                getSharedPreferences(SHP_FILE_POSITION, MODE_PRIVATE).getInt(SHP_KEY_Y, 0),
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y offsets from the top-left corner, which the clamping
        // below assumes.
        params.gravity = Gravity.TOP|Gravity.LEFT;
        // A drag starts from where the window is placed.
        mPositionX = params.x;
        // Without this, the first drag would start from the static values left by an earlier drag
        // instead of the placed position.
        mPositionY = params.y;

        DisplayMetrics dm = new DisplayMetrics();
        Display d = wm.getDefaultDisplay();
        d.getMetrics(dm);
        mDisplayHeight = dm.heightPixels;
        mDisplayWidth = dm.widthPixels;

        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mOverlay = (LinearLayout) li.inflate(R.layout.enchanted_overlay, null);

        mOverlay.findViewById(R.id.popup_close).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Stopping the service leads to onDestroy, which removes the window.
                stopSelf();
            }
        });

        mOverlay.findViewById(R.id.popup_return_to_jabra).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent start_jabra = new Intent(getApplicationContext(), MainActivity.class);
                // A start from a service context needs a new task.
                start_jabra.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(start_jabra);
                stopSelf();
            }
        });

        mOverlayInner = (LinearLayout) mOverlay.findViewById(R.id.overlay_inner);
        mHandler = mOverlay.findViewById(R.id.popup_drag_handler);
        mHandler.setOnTouchListener(new View.OnTouchListener() {

            int wWidth;
            int wHeight;

            public boolean onTouch(View v, MotionEvent event) {
                if (mOverlay != null) {
                    // Reads the inner layout's current size on every event so clamping uses its
                    // actual width and height.
                    mOverlayInner = (LinearLayout) mOverlay.findViewById(R.id.overlay_inner);
                    wWidth = mOverlayInner.getWidth();
                    wHeight = mOverlayInner.getHeight();

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mHandlerX = event.getX();
                            mHandlerY = event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Offset from the touch-down point, e.g. down at x 20 and move at x 35
                            // gives dx 15, moving position 100 to 115; the float is truncated when
                            // added to the int field.
                            final float dx = event.getX() - mHandlerX;
                            final float dy = event.getY() - mHandlerY;
                            mPositionX += dx;
                            mPositionY += dy;
                            break;
                        case MotionEvent.ACTION_UP:
                            // commit writes synchronously, so the saved position is available the
                            // next time createOverlay reads it.
                            getSharedPreferences(SHP_FILE_POSITION, MODE_PRIVATE).edit().putInt(SHP_KEY_X, mPositionX).commit();
                            getSharedPreferences(SHP_FILE_POSITION, MODE_PRIVATE).edit().putInt(SHP_KEY_Y, mPositionY).commit();
                            break;
                    }

                    // keep the overlay inside the display
                    mPositionX = mPositionX < 0 ? 0 : (mPositionX + wWidth > mDisplayWidth ? mDisplayWidth - wWidth : mPositionX);
                    mPositionY = mPositionY < 0 ? 0 : (mPositionY + wHeight > mDisplayHeight ? mDisplayHeight - wHeight : mPositionY);

                    final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            mPositionX,
                            mPositionY,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT);
                    params.gravity = Gravity.TOP|Gravity.LEFT;

                    // Each event applies fresh layout params carrying the clamped position.
                    wm.updateViewLayout(mOverlay, params);
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        rememberPosition(mPositionX, mPositionY);
                    // Consuming the event keeps the following move and up events coming to this
                    // listener; false is returned once onDestroy has cleared mOverlay.
                    return true;
                }
                return false;
            }

        });
        // Added only after every listener is attached.
        wm.addView(mOverlay, params);
        isViewAdded = true;
    }
    private void rememberPosition(int mPositionX, int mPositionY) {
    }

    private int[] restorePosition() {
        return new int[] { 10, 10 };
    }
}
