/*
 * Button whose constructors all apply a Verdana typeface loaded from the app's assets.
 */
package com.lanvobex.jabraconnect.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class VerdanaButton extends Button {
	public static final String CLASS_NAME = "VerdanaTextView";

	private static final String FONT = "fonts/Verdana.ttf";
	
	private static Typeface sFont = null;
    
    public VerdanaButton(Context context) {
        super(context);
        setFont();
    }

    public VerdanaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont();
    }

    public VerdanaButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFont();
    }

    private void setFont() {
    	// The typeface is loaded once into a static field and shared by every instance, so later
    	// buttons skip the asset load.
    	if (sFont == null)
    		sFont = Typeface.createFromAsset(getContext().getAssets(), FONT);

        setTypeface(sFont);
    }
}
