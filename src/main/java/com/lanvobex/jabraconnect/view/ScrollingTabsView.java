/*
 * Draws an endlessly wrapping horizontal strip of tab labels and turns drags, taps and flings into
 * a scroll offset that settles on one tab. Touch events move mPositionX directly. On release,
 * onTrackingEnd starts the VariableAnimator, whose ticks apply a decaying speed pulled toward the
 * nearest tile centre until the strip snaps onto it. After each position change, the touch and
 * tick paths recompute the selected section and the tile offset that onDraw reads, and report a
 * new selection to the listener as the label's string resource id. Until setupSections runs, the
 * strip shows one blank section.
 */
package com.lanvobex.jabraconnect.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.VariableAnimator;
import com.lanvobex.jabraconnect.utils.VersionChecker;

public class ScrollingTabsView extends View implements VariableAnimator.OnAnimationTickListener {
	/**
	 * Pixels a finger may stray from its down point, on either axis, and still count as a tap.
	 */
	public static final float CLICK_RADIUS = 5f;
	public static final long ANIMATION_RESOLUTION = 8;
	public static final int TILE_WIDTH = 150;
	public static final int FONT_SIZE = 20;
	public static final int X_HISTORY_SIZE = 5;

	private Bitmap mBackgroundLayer;
	private Bitmap mForegroundLayer;
	private Bitmap mSeparator;
	private Paint mTextPaint;

	/**
	 * String resource ids of the labels in strip order; the selected tab is an index into this
	 * array.
	 */
	private int[] mSections = { R.string.blank };
	int mContentTileWidth = TILE_WIDTH;
	int mBackgroundTileWidth = 50;
	/**
	 * Screen offset of the first content tile boundary, kept between -mContentTileWidth and 0 by
	 * every position update.
	 */
	float mContentTileStart;
	float mBackgroundTileStart;

	int mSelectedTab = 0;

	// Position and touching variables
	float mPositionX;
	float mXLast;
	float mYDown;
	float mXDown;
	boolean mFingerPressed = false;
	boolean mClickAction = false;

	private Paint mPaint;
	private OnTabChangedListener mPressedListener;
	Rect mViewRect;

	private VariableAnimator mAnimator = new VariableAnimator(this, ANIMATION_RESOLUTION);

	private long mTimestampLast = 0; // Milliseconds
	private float mTouchLast = 0;
	private float mStartSpeed = 0;
	/**
	 * Tile centre the animation pulls toward; it is set on release and recomputed on every tick.
	 */
	private float mAttractorX = 0;

	Runnable seekRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			postInvalidate();
		}
	};

	public ScrollingTabsView(Context context) {
		super(context);
		setup();
	}

	public ScrollingTabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();

	}

	public ScrollingTabsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	private void setup() {
		mViewRect = new Rect();
		mTextPaint = new Paint();
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setAntiAlias(true);
		mPaint = new Paint(mTextPaint);
		mTextPaint.setTextSize(FONT_SIZE * getResources().getDisplayMetrics().density);
		mTextPaint.setSubpixelText(true);
		mTextPaint.setTextAlign(Align.CENTER);
		mTextPaint.setShadowLayer(1f * getResources().getDisplayMetrics().density, 0 * getResources().getDisplayMetrics().density,
				1 * getResources().getDisplayMetrics().density, Color.WHITE);

		mBackgroundLayer = BitmapFactory.decodeResource(getResources(), R.drawable.scroll_base);
		mForegroundLayer = BitmapFactory.decodeResource(getResources(), R.drawable.scroll_top);
		mSeparator = BitmapFactory.decodeResource(getResources(), R.drawable.scroll_seperator);
		// Tile width in physical pixels, so at density 2 a tile is 300 px wide.
		mContentTileWidth = (int)(TILE_WIDTH * getResources().getDisplayMetrics().density);
		// Starts half a tile left of zero, which puts the centre of section 0 under the view's
		// centre.
		mPositionX = -mContentTileWidth / 2;

		mBackgroundTileStart = 0 - Math.abs(mPositionX % mBackgroundTileWidth);
		mContentTileStart = 0 - Math.abs(mPositionX % mContentTileWidth);
	}

	public void setupSections(int[] tabsStringResources) {
		// When the operator is blacklisted, the last entry of the passed array is dropped.
		boolean shallPrivacyBeVisible = !VersionChecker.isOperatorBlacklisted(getContext());
		mSections = new int[shallPrivacyBeVisible?tabsStringResources.length:tabsStringResources.length-1];
		System.arraycopy(tabsStringResources, 0, mSections, 0, (shallPrivacyBeVisible?tabsStringResources.length:tabsStringResources.length-1));
		
		AppLog.msg(mSections);
		
		postInvalidate();
		// Resets to the start of the strip; with 150 px tiles getSection(-75) gives 0.
		mPositionX = -mContentTileWidth / 2;
		mSelectedTab = getSection(mPositionX);
		mBackgroundTileStart = mPositionX > 0 ? 0 - (mBackgroundTileWidth - mPositionX % mBackgroundTileWidth) : 0 - Math.abs(mPositionX
				% mBackgroundTileWidth);
		mContentTileStart = mPositionX > 0 ? 0 - (mContentTileWidth - mPositionX % mContentTileWidth) : 0
				- Math.abs(mPositionX % mContentTileWidth);
		// Reports the initial selection even though the user has not moved the strip.
		onTabChanged(mSections[mSelectedTab]);
		postInvalidate();

	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(mBackgroundLayer, null, mViewRect, mPaint);
		// Steps back whole tiles from the view centre (integer division) so drawing starts at or
		// left of the left edge; with a 480 px view and 150 px tiles, (240/150)*150 = 150 is
		// subtracted.
		float tilePointer = mContentTileStart - (mViewRect.centerX() / mContentTileWidth) * mContentTileWidth;
		// Same as tilePointer < width/2: tiles are placed relative to the centre, so the loop
		// stops once a tile would start past the right edge.
		while (tilePointer + (mViewRect.width() / 2) < mViewRect.width()) {
			canvas.drawBitmap(
					mSeparator,
					null,
					new Rect((int) tilePointer + mViewRect.centerX(), 0, mSeparator.getWidth() + (int) tilePointer + mViewRect.centerX(),
							mSeparator.getHeight()), mPaint);

			// Distance of this tile from the strip origin, shifted by half a tile so the centred
			// tile falls inside section 0's range at the start position.
			float currentStart = tilePointer - mPositionX - (mContentTileWidth / 2);

			// Integer division truncates toward zero. With mPositionX -75, the tiles at -75 and 75
			// give -75 and 75, which would both divide to 0. Adding a tile makes the second one
			// 225, which gives index 1.
			if (currentStart > 0) {
				currentStart += mContentTileWidth;
			}

			int tileFromBeginning = (int) currentStart / mContentTileWidth;

			// Java's % keeps the sign, so negative indices are wrapped back into range, making the
			// strip repeat endlessly in both directions.
			tileFromBeginning = tileFromBeginning % mSections.length;
			if (tileFromBeginning < 0) {
				tileFromBeginning = tileFromBeginning + mSections.length;
			}

			String str = getResources().getText(mSections[tileFromBeginning]).toString();
			// The label is centred in its tile, and adding a third of the text size roughly
			// centres the text vertically on the view.
			canvas.drawText(str, (mContentTileWidth / 2) + tilePointer + mViewRect.centerX(), mViewRect.centerY()
					+ (mTextPaint.getTextSize() / 3), mTextPaint);
			tilePointer += mContentTileWidth;
		}

		canvas.drawBitmap(mForegroundLayer, null, mViewRect, mPaint);
	}

	/**
	 * Maps a scroll position to the section under the centre. For zero or negative positions, it
	 * counts tiles from zero; for positive ones, it counts back from the last section, wrapping by
	 * the strip length. With three 150 px tiles, -200 gives 1 and 100 gives 2.
	 */
	private int getSection(float positionX) {
		return positionX>0?(mSections.length - 1) - (Math.abs(((int) positionX) % (mSections.length * mContentTileWidth)) / mContentTileWidth):Math.abs(((int) positionX) % (mSections.length * mContentTileWidth)) / mContentTileWidth;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onTrackingStart(mPositionX);
				mFingerPressed = true;
				mXLast = x;
				mXDown = x;
				mYDown = y;
				mClickAction = true;
				break;
			case MotionEvent.ACTION_UP:
				if (mClickAction) {
					mClickAction = false;
					// A tap right of the centre tile sets a speed that onTrackingEnd negates,
					// moving the strip left to bring the next tab in; a tap left does the
					// opposite. The magnitude is density px per ms. A tap on the centre tile keeps
					// the speed tracking left.
					if (x > mViewRect.centerX() + (mContentTileWidth / 2f)) {
						mStartSpeed = (float) mContentTileWidth / 150f;
					} else if (x < mViewRect.centerX() - (mContentTileWidth / 2f)) {
						mStartSpeed = (float) mContentTileWidth / -150f;
					}
				}
				mFingerPressed = false;
				onTrackingEnd();
				break;
			case MotionEvent.ACTION_MOVE:
				// Dragging moves the strip one to one with the finger.
				mPositionX = mPositionX + (x - mXLast);
				mXLast = x;
				onTrackingUpdate(mPositionX);
				if (Math.abs(x - mXDown) > CLICK_RADIUS || Math.abs(y - mYDown) > CLICK_RADIUS) {
					mClickAction = false;
				}
				break;
		}

		int oldTab = mSelectedTab;
		mSelectedTab = getSection(mPositionX);
		// The selection and tile offset must follow every position change, so onDraw and the
		// listener stay in step.
		mBackgroundTileStart = mPositionX > 0 ? 0 - (mBackgroundTileWidth - mPositionX % mBackgroundTileWidth) : 0 - Math.abs(mPositionX
				% mBackgroundTileWidth);
		mContentTileStart = mPositionX > 0 ? 0 - (mContentTileWidth - mPositionX % mContentTileWidth) : 0
				- Math.abs(mPositionX % mContentTileWidth);
		if (oldTab != mSelectedTab) {
			onTabChanged(mSections[mSelectedTab]);
		}
		invalidate();

		// Consumes every event so the view keeps receiving the rest of the gesture.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height always comes from the background bitmap, ignoring the height spec; onDraw and the
		// tap test both measure against mViewRect.
		mViewRect = new Rect(0, 0, MeasureSpec.getSize(widthMeasureSpec), mBackgroundLayer.getHeight());
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mBackgroundLayer.getHeight());
	}

	@Override
	public void onAnimationStarted() {
		AppLog.msg("+=========Anim  start==========+");
	}

	@Override
	public boolean onAnimationTick(long dt) {
		// A non-finite step is skipped so the position cannot become NaN or infinite.
		if (!Float.isNaN(mStartSpeed * dt) && !Float.isInfinite(mStartSpeed * dt)) {
			mPositionX += (mStartSpeed * dt);
		}

		// Pull the speed towards the attractor and apply damping
		float delta = mAttractorX - mPositionX;
		// The pull grows with the square root of the distance, so far targets accelerate gently;
		// the damping that follows shrinks the speed by 0.4% per unit of dt.
		mStartSpeed += Math.signum(delta) * Math.sqrt(Math.abs(delta)) * 0.0003 * dt;
		mStartSpeed *= Math.pow(0.996, dt);
		// Truncates to a tile multiple and adds half a tile in the direction of the sign; with 150
		// px tiles, -200 becomes -150 - 75 = -225, the centre of section 1.
		mAttractorX = ((int) mPositionX / mContentTileWidth * mContentTileWidth) + ((mContentTileWidth / 2) * Math.signum(mPositionX));

		int oldTab = mSelectedTab;
		mSelectedTab = getSection(mPositionX);
		mBackgroundTileStart = mPositionX > 0 ? 0 - (mBackgroundTileWidth - mPositionX % mBackgroundTileWidth) : 0 - Math.abs(mPositionX
				% mBackgroundTileWidth);
		mContentTileStart = mPositionX > 0 ? 0 - (mContentTileWidth - mPositionX % mContentTileWidth) : 0
				- Math.abs(mPositionX % mContentTileWidth);
		if (oldTab != mSelectedTab) {
			onTabChanged(mSections[mSelectedTab]);
		}
		postInvalidate();
		// Finishes once the speed rounds to under 0.05 and the distance to the previous attractor
		// to under 0.5, placing the strip exactly on the attractor.
		if (Math.round(mStartSpeed * 10) == 0 && Math.round(delta) == 0) {
			mPositionX = mAttractorX;
			return false;
		}
		return true;
	}

	@Override
	public void onAnimationEnded() {
		AppLog.msg("+=========Anim    end==========+");
		onSwitchingStop();
	}

	/**
	 * Stops any running animation first so ticks do not move the strip under the finger.
	 */
	private void onTrackingStart(float touchX) {
		mAnimator.stopAnimation(false);
		mTimestampLast = System.currentTimeMillis();
		mTouchLast = touchX;
		mStartSpeed = 0;
		AppLog.msg("+=========Track start==========+");
		onSwitchingBegin();
	}

	private void onTrackingUpdate(float touchX) {
		long currentTime = System.currentTimeMillis();
		// Speed is in px per ms with the sign opposite to the drag, which is why onTrackingEnd
		// negates it. Two moves within one millisecond count as 1 ms apart.
		mStartSpeed = (mTouchLast - touchX) / Math.max(1, currentTime - mTimestampLast);
		mTouchLast = touchX;
		mTimestampLast = currentTime;
	}

	private void onTrackingEnd() {
		mStartSpeed = -mStartSpeed;
		// Target for the first tick, always half a tile above the truncated multiple; each tick
		// then replaces it with the sign-aware version.
		mAttractorX = (int) mPositionX / mContentTileWidth * mContentTileWidth + (mContentTileWidth / 2);
		AppLog.msg("+=========Track   end==========+");
		mAnimator.startAnimation();
	}

	public void setOnTabChangedListener(OnTabChangedListener listener) {
		mPressedListener = listener;
	}

	/**
	 * Passes the string resource id of the section, not its index.
	 */
	private void onTabChanged(int id) {
		if (mPressedListener != null) {
			mPressedListener.onTabChanged(id);
		}
	}

	private void onSwitchingBegin() {
		if (mPressedListener != null) {
			mPressedListener.onSwitchingBegin();
		}
	}

	private void onSwitchingStop() {
		if (mPressedListener != null) {
			mPressedListener.onSwitchingStop();
		}
	}

	/**
	 * Callbacks for a selection change (given the label's resource id), the start of touch
	 * tracking and the end of the settle animation.
	 */
	public static interface OnTabChangedListener {
		void onTabChanged(int id);

		void onSwitchingBegin();

		void onSwitchingStop();
	}

}
