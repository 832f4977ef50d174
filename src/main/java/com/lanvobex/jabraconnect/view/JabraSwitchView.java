/*
 * A two-state switch drawn from a base bitmap and a handle bitmap whose center slides between
 * mXMin and mXMax, with an on or off label on the handle. A touch that stays within 5 px toggles
 * the state on release; a drag moves the handle, and on release the state follows whichever half
 * holds the handle center. setChecked keeps its own mChecked, notifies the stored listener only on
 * a real change, and always snaps the handle to the matching end. While disabled, a frame is drawn
 * into an offscreen bitmap and then darkened by a color filter.
 */
package com.lanvobex.jabraconnect.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Checkable;
import android.widget.CompoundButton;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.utils.AppLog;

public class JabraSwitchView extends CompoundButton implements Checkable, CompoundButton.OnCheckedChangeListener {

    public static final String CLASS_NAME = "JabraSwitchView";
    public static final float CLICK_RADIUS = 5.0f;


    /**
     * Holds the switch state apart from CompoundButton's; isChecked, toggle and setChecked all go
     * through this field.
     */
    boolean mChecked;


    /**
     * Set by the setEnabled override, which does not call the superclass; only onTouchEvent and
     * onDraw read it.
     */
    boolean mEnabled;

    Bitmap mHandle, mBackground;

    Paint mPaint, mPaintDisabled, mPaintDisabled2;
    Rect mViewRect;

    /**
     * mHandleX is the handle center in view pixels, kept between mXMin and mXMax; mXDown and
     * mYDown hold the touch-down point.
     */
    float mXDown, mYDown, mHandleX, mXMin, mXMax;

    /**
     * True from a down event until the finger moves past CLICK_RADIUS; decides tap versus drag on
     * release.
     */
    boolean mClickAction = false;
    private OnCheckedChangeListener mCheckedChangeListener;

    public JabraSwitchView(Context context) {
        super(context);
        setup();
    }

    public JabraSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public JabraSwitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    @Override
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        postInvalidate();
    }

    private void setup() {
        // mChecked keeps what the layout's android:checked set through setChecked in the super
        // constructor.
        mEnabled = true;
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        // 18 scaled by density, so 36 px on a density-2 screen.
        mPaint.setTextSize(18 * getResources().getDisplayMetrics().density);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaintDisabled = new Paint(mPaint);
        // SRC_ATOP lays a mostly opaque dark grey only over pixels already drawn, darkening the
        // switch without filling its transparent areas.
        mPaintDisabled.setColorFilter(new PorterDuffColorFilter(0xDD333333, PorterDuff.Mode.SRC_ATOP));
        mHandle = BitmapFactory.decodeResource(getResources(), R.drawable.switch_handle);
        mBackground = BitmapFactory.decodeResource(getResources(), R.drawable.switch_base);
        // The handle center ranges from half the handle width to the base width minus that; a 200
        // px base with an 80 px handle gives 40 to 160.
        mXMin = mHandle.getWidth() / 2;
        mXMax = mBackground.getWidth() - mXMin;
        // Places the handle for the current mChecked now that mXMin and mXMax are known.
        updatePosition();
    }

    @Override
    public void setChecked(boolean b) {
        // The listener fires only when the value changes, but the handle is always reset, so a
        // drag released on the same side snaps back.
        if (mChecked != b) {
            mChecked = b;
            onCheckedChanged(this, mChecked);
        }
        updatePosition();
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // onDraw and updateState read mViewRect, which is first assigned here; the measure specs
        // are ignored and the base bitmap sets the size.
        mViewRect = new Rect(0, 0, mBackground.getWidth(), mBackground.getHeight());
        setMeasuredDimension(mViewRect.width(), mViewRect.height());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returns true even while disabled, so every touch is consumed without effect.
        if (mEnabled) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mXDown = x;
                    mYDown = y;
                    mClickAction = true;
                    break;
                // A gesture taken over by a parent changes nothing: the handle goes back.
                case MotionEvent.ACTION_CANCEL:
                    mClickAction = false;
                    updatePosition();
                    break;
                case MotionEvent.ACTION_UP:
                    AppLog.msg("ACTION UP");
                    // A tap toggles wherever it is released.
                    if (mClickAction) {
                        setChecked(!mChecked);
                        mClickAction = false;
                    } else {
                        // After a drag the side decides: with a 200 px base the center is 100, so
                        // a handle at 120 turns the switch on.
                        updateState();
                    }
                    postInvalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The handle center follows the finger's x, then is clamped; with limits 40
                    // and 160 a finger at 180 gives 160.
                    mHandleX = mXDown + (x - mXDown);
                    mHandleX = mHandleX > mXMax ? mXMax : mHandleX < mXMin ? mXMin : mHandleX;
                    postInvalidate();
                    // Moving past 5 px on either axis makes the gesture a drag, and it stays one
                    // until the next down.
                    if (Math.abs(x - mXDown) > CLICK_RADIUS || Math.abs(y - mYDown) > CLICK_RADIUS) {
                        mClickAction = false;
                    }
                    break;
            }
        }

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mEnabled) {
            // A new offscreen bitmap each disabled frame, so the whole composite can be darkened
            // in one draw.
            Bitmap bitmap = Bitmap.createBitmap(mViewRect.width(), mViewRect.height(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            c.drawBitmap(mBackground, null, mViewRect, mPaint);
            c.drawBitmap(mHandle, null, new Rect((int) (mHandleX - mXMin), 0, (int) (mHandleX + mXMin), mViewRect.bottom), mPaint);
            // The label reads on when the handle center is right of the view center; it is
            // centered on the handle, with the baseline lowered by a third of the text size to sit
            // near the middle.
            c.drawText(mHandleX > mViewRect.centerX() ?
                this.getContext().getString(R.string.settings_on) :
                this.getContext().getString(R.string.settings_off),
                mHandleX, mViewRect.centerY() + mPaint.getTextSize() / 3, mPaint);
            canvas.drawBitmap(bitmap, null, mViewRect, mPaintDisabled);

        } else {
            canvas.drawBitmap(mBackground, null, mViewRect, mPaint);
            canvas.drawBitmap(mHandle, null, new Rect((int) (mHandleX - mXMin), 0, (int) (mHandleX + mXMin), mViewRect.bottom), mPaint);
            canvas.drawText(mHandleX > mViewRect.centerX() ?
                    this.getContext().getString(R.string.settings_on) :
                    this.getContext().getString(R.string.settings_off),
                    mHandleX, mViewRect.centerY() + mPaint.getTextSize() / 3, mPaint);
        }
    }

    private void updateState() {
        setChecked(mHandleX > mViewRect.centerX());
    }

    private void updatePosition() {
        mHandleX = mChecked ? mXMax : mXMin;
        postInvalidate();
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mCheckedChangeListener = listener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mCheckedChangeListener != null) {
            mCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
        }
    }
}
