/*
 * Drives a tick listener from a background thread: each pass reports the milliseconds since the
 * previous tick, then sleeps for the expected delta. The animation runs until a tick returns false
 * or stopAnimation is called; onAnimationStarted is always sent first, onAnimationEnded only when
 * the end event is wanted.
 */
package com.lanvobex.jabraconnect.utils;

public class VariableAnimator {


    public interface OnAnimationTickListener {
        public void onAnimationStarted();
        public boolean onAnimationTick(long timeDelta);
        public void onAnimationEnded();
    }


    Thread mThread = null;
    boolean mRunning = false;
    long mExpectedDelta;
    OnAnimationTickListener mListener;
    boolean mSendEndEvent = true;

    Runnable mAnimator = new Runnable() {
        @Override
        public void run() {
            mListener.onAnimationStarted();
            long last = System.currentTimeMillis();
            while (mRunning) {
                long delta = System.currentTimeMillis() - last;
                // Passes where no time has elapsed are skipped, so the listener never gets a zero
                // delta.
                if (delta != 0) {
                    if (!mListener.onAnimationTick(delta)) {
                        mRunning = false;
                    }
                }
                // Advancing last by the delta, rather than reading the clock again, keeps the sum
                // of deltas equal to the elapsed time.
                last += delta;
                try {
                    Thread.sleep(mExpectedDelta);
                } catch (InterruptedException e) {}
            }
            if (mSendEndEvent) {
                mListener.onAnimationEnded();
            }
        }
    };

    public VariableAnimator(OnAnimationTickListener listener, long expectedDelta) {
        mListener = listener;
        mExpectedDelta = expectedDelta;
    }

    public void startAnimation() {
        // A running animation is stopped and joined first, with no end event, so only one thread
        // from this animator drives the listener.
        stopAnimation(false);
        mSendEndEvent = true;
        mThread = new Thread(mAnimator);
        mRunning = true;
        mThread.start();
    }

    public void stopAnimation(boolean sendEndEvent) {
        // Set before the thread stops, since the thread reads it after leaving its loop to decide
        // on onAnimationEnded.
        mSendEndEvent = sendEndEvent;
        if (mThread != null) {
            mRunning = false;
            // The interrupt wakes the thread from its sleep, so join does not wait out the full
            // delta.
            mThread.interrupt();
            try {
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mThread = null;
        }
    }
}
