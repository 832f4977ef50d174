/*
 * Draws two arrow bitmaps that slide in opposite directions on stacked rows, fading in and out on
 * a 2.3-second loop, as a loading indicator. A background thread started on attach posts a redraw
 * to the UI thread every 50 ms while mSpinning is true. onDraw derives the whole frame from the
 * wall clock, so the motion stays on schedule however often redraws arrive. Detach clears the flag
 * and recycles the bitmaps, and the next attach decodes them again before starting a new thread.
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

public class ArrowLoadingView extends View {

    private static final float ANIMATION_CYCLE = 2300.0f; // ms
    private static final float ARROW_1_START = 0.8f; // start position, fraction of the free width
    private static final float ARROW_1_END = 0.4f; // end position, fraction of the free width
    private static final float ARROW_2_START = 0.2f; // start position, fraction of the free width
    private static final float ARROW_2_END = 0.6f; // end position, fraction of the free width
    private static final float FADE_OUT = 0.1f; // relative last part of the animation
    private static final float FADE_IN = 0.3f; // relative first part of the animation

    /**
     * Arrow 1 is drawn on the top row and arrow 2 below it, offset down by arrow 1's height.
     */
    Bitmap mArrow1, mArrow2;
    /**
     * Written on the UI thread and read by the spin thread; volatile makes a cleared flag visible
     * to the loop.
     */
    volatile Boolean mSpinning = false;
    Paint mPaint;

    /**
     * Loops until mSpinning is cleared, so it exits within one 50 ms sleep of a detach;
     * invalidation is posted so it runs on the UI thread, giving about 20 frames per second.
     */
    final Runnable mSpin = new Runnable() { public void run() {
        while(mSpinning) {
            try { Thread.sleep(50); } catch (InterruptedException ignored) { }
            post(new Runnable() { @Override public void run() {
                postInvalidate();
                invalidate(); }});
        }
    }};

    public ArrowLoadingView(Context context) {
        super(context);
        setup();
    }

    public ArrowLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ArrowLoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The spec size is used for AT_MOST and EXACTLY; only UNSPECIFIED falls back to 320 px.
        int wMeasurement = View.MeasureSpec.getSize(widthMeasureSpec);
        switch (View.MeasureSpec.getMode(widthMeasureSpec)) {
            case View.MeasureSpec.AT_MOST: wMeasurement = View.MeasureSpec.getSize(widthMeasureSpec); break;
            case View.MeasureSpec.EXACTLY: wMeasurement = View.MeasureSpec.getSize(widthMeasureSpec); break;
            case View.MeasureSpec.UNSPECIFIED: wMeasurement = 320;
        }

        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.pw_rotating_arrows_shadows);
        // Height is the two arrow heights added, matching the two stacked rows; heightMeasureSpec
        // is not consulted.
        setMeasuredDimension(wMeasurement, BitmapFactory.decodeResource(getResources(), R.drawable.pw_arrow1).getHeight() + BitmapFactory.decodeResource(getResources(), R.drawable.pw_arrow2).getHeight());
        bmp.recycle();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        Matrix matrixArrow1 = new Matrix();
        Matrix matrixArrow2 = new Matrix();

        // Fraction of the current cycle in [0, 1); for example 1150 ms into a cycle gives 1150 /
        // 2300 = 0.5.
        float loop = (System.currentTimeMillis() % (long) ANIMATION_CYCLE) / ANIMATION_CYCLE;

        // Alpha rises over the first 30% of the cycle; between 0.3 and 0.9 the paint keeps the
        // alpha of the last fade-in frame.
        if (loop < FADE_IN) {
            mPaint.setAlpha((int) (loop / FADE_IN * 255f));
        }

        // Alpha falls over the last 10%; at loop 0.95 it is 0.05 / 0.1 * 255 = 127.
        if (loop > 1f - FADE_OUT) {
            mPaint.setAlpha((int) ((1f - loop) / FADE_OUT * 255f));
        }

        // Free width is view width minus arrow width. With width 320 and arrow 120, free width is
        // 200: arrow 1 starts at 160, is at 160 - 40 = 120 when loop is 0.5, and nears 80 at the
        // cycle's end.
        final float x = (getWidth() - mArrow1.getWidth()) * ARROW_1_START;
        final float dx = Math.abs(ARROW_1_END) * loop * (getWidth() - mArrow1.getWidth());

        matrixArrow1.postTranslate(x - dx, 0);

        final float x2 = (getWidth() - mArrow2.getWidth()) * ARROW_2_START;
        // Arrow 2 travels rightward by 0.4 of its free width; with free width 200 it moves from 40
        // toward 120.
        final float dx2 = Math.abs(ARROW_2_START - ARROW_2_END) * loop * (getWidth() - mArrow2.getWidth());

        matrixArrow2.postTranslate(x2 + dx2, mArrow1.getHeight());

        canvas.drawBitmap(mArrow1, matrixArrow1, mPaint);
        canvas.drawBitmap(mArrow2, matrixArrow2, mPaint);

    }

    /**
     * Called from every constructor and again on attach once a detach has recycled the bitmaps.
     */
    private void setup() {
        mArrow1 = BitmapFactory.decodeResource(getResources(), R.drawable.pw_arrow1);
        mArrow2 = BitmapFactory.decodeResource(getResources(), R.drawable.pw_arrow2);

        mPaint = new Paint();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The spinner runs only while attached. A detach recycled the bitmaps, so they are
        // decoded again.
        if (mArrow1.isRecycled()) setup();
        mSpinning = true;
        new Thread(mSpin).start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the flag first ends the spin loop; the recycled bitmaps must be decoded again
        // on attach before onDraw can use them.
        mSpinning = false;
        mArrow1.recycle();
        mArrow2.recycle();
    }
}
