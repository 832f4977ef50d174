/*
 * Groups three progress lights inflated from a layout into one row container with a fixed id. An
 * activity finds the container with getDefaultView and sets all three lights at once through
 * setStates, which hands each state and progress flag to the matching child.
 */
package com.lanvobex.jabraconnect.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.utils.AppLog;

public class ProgressLightsView extends LinearLayout {

    public static final int VIEW_ID = R.id.progress_lights;

    public ProgressLightsView(Context context) {
        super(context);
        View.inflate(context, R.layout.view_progress_lights, this);
        // The fixed id lets getDefaultView find this container in an activity.
        setId(VIEW_ID);
    }

    public ProgressLightsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.view_progress_lights, this);
        setId(VIEW_ID);
    }

    /**
     * The lights are looked up on each call; the casts expect the inflated layout to hold a
     * ProgressLightView at each of the three ids.
     */
    public void setStates(int state1, boolean showProgressbar1, int state2, boolean showProgressbar2, int state3, boolean showProgressbar3) {
        AppLog.msg("STATES SET", state1, state2, state3, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        ((ProgressLightView)findViewById(R.id.pairing_progress_light_1)).setState(state1, showProgressbar1);
        ((ProgressLightView)findViewById(R.id.pairing_progress_light_2)).setState(state2, showProgressbar2);
        ((ProgressLightView)findViewById(R.id.pairing_progress_light_3)).setState(state3, showProgressbar3);
    }

    /**
     * findViewById returns null when the activity has no view with this id, and the cast passes
     * that null through.
     */
    public static ProgressLightsView getDefaultView(Activity context) {
        return (ProgressLightsView) context.findViewById(VIEW_ID);
    }

}
