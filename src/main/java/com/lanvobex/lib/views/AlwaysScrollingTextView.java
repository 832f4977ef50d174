/*
 * Makes a TextView report itself focused at all times and passes only focus gains on to TextView.
 * Focus losses are never passed on, so a marquee keeps scrolling after another view or window
 * takes the focus.
 */
package com.lanvobex.lib.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose marquee keeps running whether or not it has the focus.
 */
public class AlwaysScrollingTextView extends TextView
{
	public AlwaysScrollingTextView(Context context)
	{
		super(context);
	}

	public AlwaysScrollingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AlwaysScrollingTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		// A loss of focus is not passed on, so TextView never learns the focus left and never
		// stops the marquee.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focused)
	{
		// Window focus loss is swallowed in the same way, so the marquee keeps running when a
		// dialog or another window comes up.
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}

	@Override
	public boolean isFocused()
	{
		// TextView checks this when deciding whether the marquee runs, so answering true keeps it
		// running regardless of actual focus.
		return true;
	}
}
