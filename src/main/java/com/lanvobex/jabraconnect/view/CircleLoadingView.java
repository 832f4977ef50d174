/*
 * Rotates a circle bitmap counterclockwise once every 4 seconds, over a shadow copy drawn 4 px
 * lower. The same flag-driven background thread as the arrow loader posts a redraw every 50 ms
 * while attached, and each frame takes its angle from the wall clock. The view is sized to the
 * shadow bitmap plus the offset, and detach recycles both bitmaps, which attach decodes again.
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

public class CircleLoadingView extends View {

    /**
     * Shadow offset in pixels; onMeasure adds it to the shadow size so the shifted shadow fits
     * inside the view.
     */
    private static final int SHADOW_OFFSET_X = 0;
    private static final int SHADOW_OFFSET_Y = 4;

    private static final float ROTATION_CYCLE = 4000.0f; // ms

    Bitmap mCircle, mCircleShadow;
    volatile Boolean mSpinning = false;
    Paint mPaint;

    final Runnable mSpin = new Runnable() { public void run() {
        while(mSpinning) {
            try { Thread.sleep(50); } catch (InterruptedException ignored) { }
            post(new Runnable() { @Override public void run() {
                postInvalidate();
                invalidate(); }});
        }
    }};

    public CircleLoadingView(Context context) {
        super(context);
        setup();
    }

    public CircleLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CircleLoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // A temporary decode used only for its size, recycled once the dimensions are set.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.pw_rotating_arrows_shadows);

        setMeasuredDimension(bmp.getWidth() + SHADOW_OFFSET_X, bmp.getHeight() + SHADOW_OFFSET_Y);

        bmp.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Matrix matrix = new Matrix();
        Matrix matrixShad = new Matrix();

        // Angle is 360 minus the cycle fraction times 360, so it shrinks over time and the circle
        // turns counterclockwise; at 1000 ms into a cycle it is 360 - 90 = 270, pivoting on the
        // bitmap center.
        matrix.preRotate(360f - System.currentTimeMillis() % (long) ROTATION_CYCLE / ROTATION_CYCLE * 360f, mCircle.getWidth() / 2, mCircle.getHeight() / 2);
        matrixShad.preRotate(360f - System.currentTimeMillis() % (long) ROTATION_CYCLE / ROTATION_CYCLE * 360f, mCircleShadow.getWidth() / 2, mCircleShadow.getHeight() / 2);
        // The translation is applied after the rotation, so the shadow shifts straight down in
        // screen axes whatever the angle.
        matrixShad.postTranslate(SHADOW_OFFSET_X, SHADOW_OFFSET_Y);
        // The shadow is drawn first so the circle covers it.
        canvas.drawBitmap(mCircleShadow, matrixShad, new Paint());
        canvas.drawBitmap(mCircle, matrix, new Paint());
    }

    private void setup() {
        mCircle = BitmapFactory.decodeResource(getResources(), R.drawable.pw_rotating_arrows);
        mCircleShadow = BitmapFactory.decodeResource(getResources(), R.drawable.pw_rotating_arrows_shadows);
        mPaint = new Paint();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The spinner runs only while attached. A detach recycled the bitmaps, so they are
        // decoded again.
        if (mCircle.isRecycled()) setup();
        // Every attach starts a fresh thread; the previous one has ended or will end once it sees
        // the flag cleared.
        mSpinning = true;
        new Thread(mSpin).start();
    }

    @Override
    protected void onDetachedFromWindow() {
        mSpinning = false;
        mCircle.recycle();
        mCircleShadow.recycle();
    }
}
