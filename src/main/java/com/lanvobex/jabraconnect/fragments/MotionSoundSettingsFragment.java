/*
 * Sound settings screen that shows the level as one of eleven bar images instead of decibel text.
 * updateSoundView clamps a percentage to the range 0 to 100 and picks the image at the rounded
 * tenth, and the decibel text update does nothing.
 */
package com.lanvobex.jabraconnect.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvobex.jabraconnect.R;

public class MotionSoundSettingsFragment extends SoundSettingsFragment {
    /**
     * The index is the level in tenths, from 0 to 10.
     */
    private int mSoundLevels [] = {
        R.drawable.h_level_fill_0,
        R.drawable.h_level_fill_1,
        R.drawable.h_level_fill_2,
        R.drawable.h_level_fill_3,
        R.drawable.h_level_fill_4,
        R.drawable.h_level_fill_5,
        R.drawable.h_level_fill_6,
        R.drawable.h_level_fill_7,
        R.drawable.h_level_fill_8,
        R.drawable.h_level_fill_9,
        R.drawable.h_level_fill_10
        };

    @Override
    public View
    onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_sound_motion, null);
    }

    /**
     * This layout has no decibel text, so the update is ignored.
     */
    @Override
    void
    updateDecibelsText(String decibels) {}

    @Override
    void
    updateSoundView(final int percent) {
        // getView() returns null when the fragment has no view; the exception is caught, and the
        // update is then skipped.
        try {
            final View imageView = getView().findViewById(R.id.settings_sound_bar);
            if(imageView != null){
                // Posting runs the image change on the UI thread.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        int prc = percent;
                        if(prc < 0){
                            prc = 0;
                        }
                        else if(prc > 100){
                            prc = 100;
                        }
                        ((ImageView)imageView).setImageResource(mSoundLevels[Math.round(prc/10f)]);
                    }
                });
            }
        }
        catch (NullPointerException e) {}
    }
}
