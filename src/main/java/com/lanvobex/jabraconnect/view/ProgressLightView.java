/*
 * Draws a colored pin centered inside a ring bitmap, with the ring rotating clockwise while a
 * progress flag is on. setState picks the pin drawable for one of four states and switches the
 * spinning on or off; a value outside the four keeps the current pin. The spin thread is started
 * from the constructor and again by setState, and it calls postInvalidate every 50 ms until the
 * flag is cleared. Detach stops the spinning and recycles both bitmaps, and attach decodes them
 * again from the remembered pin resource.
 */
package com.lanvobex.jabraconnect.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.jabraconnect.R;

public class ProgressLightView extends View {

    public static final int STATE_NONE = 0;
    public static final int STATE_OK = 1;
    public static final int STATE_WAITING = 2;
    public static final int STATE_ERROR = 3;

    private static final float ROTATION_CYCLE = 4000.0f; // ms

    Bitmap mPin, mSpinner;
    /**
     * Remembered so attach can decode the current pin again after a detach recycled it.
     */
    int mPinResource;
    volatile Boolean mSpinning = false;
    Paint mPaint;

    /**
     * postInvalidate can be called from this background thread. The thread is started in setup,
     * and again by setState when the progress bar is turned back on after the thread exited.
     */
    final Runnable mSpin = new Runnable() {
        public void run() {
            while (mSpinning) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                }
                postInvalidate();
            }
        }
    };

    public ProgressLightView(Context context) {
        super(context);
        setup();
    }

    public ProgressLightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ProgressLightView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public void setState(int state, boolean showProgressbar) {
        switch (state) {
            case STATE_NONE:
                setImageResource(R.drawable.wiz_node_black);

                break;
            case STATE_OK:
                setImageResource(R.drawable.wiz_node_green);
                break;
            case STATE_WAITING:
                setImageResource(R.drawable.wiz_node_yellow);
                break;
            case STATE_ERROR:
                setImageResource(R.drawable.wiz_node_red);
                break;
            default:
                break;
        }
        // The flag is checked before being assigned, so a thread is started only when none is
        // running; passing false lets the running thread exit after its sleep.
        if (showProgressbar && !mSpinning) {
            new Thread(mSpin).start();
        }
        mSpinning = showProgressbar;
        postInvalidate();
    }

    private void setImageResource(int resource) {
        mPinResource = resource;
        mPin = BitmapFactory.decodeResource(getResources(), resource);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A temporary decode used only for its size; the view matches the ring bitmap.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.wiz_ring);
        setMeasuredDimension(bmp.getWidth(), bmp.getHeight());
        bmp.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Matrix matrix = new Matrix();

        if (mSpinning) {
            // The angle works out to the cycle fraction times 360 minus 360, growing over time, so
            // the ring turns clockwise; at 1000 ms into a cycle it is -270, the same as 90
            // degrees.
            matrix.preRotate(-1f * (360f - System.currentTimeMillis() % (long) ROTATION_CYCLE / ROTATION_CYCLE * 360f), mSpinner.getWidth() / 2, mSpinner.getHeight() / 2);
            canvas.drawBitmap(mSpinner, matrix, mPaint);
            matrix.reset();
        }

        int bh = mPin.getHeight();
        int bw = mPin.getWidth();
        int dh = mSpinner.getHeight();
        int dw = mSpinner.getWidth();

        // center the pin inside the ring
        matrix.setTranslate((dw/2 - bw/2), (dh/2 - bh/2));
        canvas.drawBitmap(mPin, matrix, mPaint);
    }

    private void setup() {
        setImageResource(R.drawable.wiz_node_black);
        mSpinner = BitmapFactory.decodeResource(getResources(), R.drawable.wiz_ring);
        // The spinning starts from construction, before the view is attached.
        mSpinning = true;
        new Thread(mSpin).start();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);

    }



    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again after a detach recycled the bitmaps: they are decoded anew.
        if (mSpinner.isRecycled()) {
            // The spinning is not restarted here; it resumes when setState is next called with
            // showProgressbar true.
            setImageResource(mPinResource);
            mSpinner = BitmapFactory.decodeResource(getResources(), R.drawable.wiz_ring);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mSpinning = false;
        mPin.recycle();
        mSpinner.recycle();
    }
}
