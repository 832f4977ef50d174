/*
 * Draws the sound level as one of eleven bar images, reusing SoundSettingsFragment and replacing
 * only the layout and the level drawing.
 */
package com.lanvobex.jabraconnect.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvobex.jabraconnect.R;

public class ExtremeSoundSettingsFragment extends SoundSettingsFragment{

    /**
     * Eleven images indexed 0 to 10, one step per ten percent.
     */
    private int[] mSoundLevelExtreme2 = {R.drawable.level_0_extreme2, R.drawable.level_1_extreme2, R.drawable.level_2_extreme2, R.drawable.level_3_extreme2,
            R.drawable.level_4_extreme2, R.drawable.level_5_extreme2, R.drawable.level_6_extreme2, R.drawable.level_7_extreme2, R.drawable.level_8_extreme2,
            R.drawable.level_9_extreme2, R.drawable.level_10_extreme2};

    public ExtremeSoundSettingsFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View settings = inflater.inflate(R.layout.settings_sound_extreme, null);
        return settings;
    }

    /**
     * The image is set in a Runnable posted to the view, so it runs on the UI thread. The percent
     * is clamped to 0..100 and divided by ten with rounding: 47 gives 4.7, so index 5; 95 gives
     * index 10; -3 clamps to index 0. A null getView() throws a NullPointerException, which is
     * caught, so nothing is drawn.
     */
    @Override
    void updateSoundView(final int percent) {
        try {
            final View imageView = getView().findViewById(R.id.settings_sound_bar);
            if (imageView != null) {
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        int prc = percent;
                        if (prc < 0) prc = 0;
                        else if (prc > 100) prc = 100;

                        ((ImageView) imageView).setImageResource(mSoundLevelExtreme2[Math.round(prc / 10f)]);
                    }
                });
            }
        } catch (NullPointerException ignored) {
            // Do nothing, the view is not available (e.g. hide/show was too fast)
        }
    }

    @Override
    void updateDecibelsText(String toString) {

    }
}
