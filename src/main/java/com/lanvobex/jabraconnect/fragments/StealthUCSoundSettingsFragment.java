/*
 * Stealth UC version of the sound meter: it draws the microphone level as one of eleven fill
 * images and shows no decibel text.
 */
package com.lanvobex.jabraconnect.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.utils.AppLog;

public class StealthUCSoundSettingsFragment extends SoundSettingsFragment {
    /**
     * Index 0..10 is chosen by rounding the clamped 0..100 level to the nearest ten.
     */
    private int[] mSoundLevels = {
            R.drawable.level_fill_0,
            R.drawable.level_fill_1,
            R.drawable.level_fill_2,
            R.drawable.level_fill_3,
            R.drawable.level_fill_4,
            R.drawable.level_fill_5,
            R.drawable.level_fill_6,
            R.drawable.level_fill_7,
            R.drawable.level_fill_8,
            R.drawable.level_fill_9,
            R.drawable.level_fill_10
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters from the container are not applied.
        return inflater.inflate(R.layout.settings_sound_stealth_uc, null);
    }

    @Override
    void updateDecibelsText(String decibels) {
        // Stealth UC does not show decibels
    }

    @Override
    void updateSoundView(final int percent) {
        // Called from the recorder thread, so the image change is posted to the view's thread. A
        // missing view raises NullPointerException, which is logged.
        try {
            final View imageView = getView().findViewById(R.id.stealth_sound_bar);
            if (imageView != null) {
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The base class can pass negative values (silence gives about -28), so
                        // the level is clamped first. Example: 71 selects image 7, 75 rounds up to
                        // 8, and 100 selects 10.
                        int prc = percent;

                        if(prc < 0) {
                            prc = 0;
                        } else if(prc > 100) {
                            prc = 100;
                        }

                        ((ImageView) imageView).setImageResource(mSoundLevels[Math.round(prc / 10.0f)]);
                    }
                });
            }
        } catch (NullPointerException e) {
            AppLog.msg("Sound View Update Failed");
        }
    }
}
