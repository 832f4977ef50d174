/*
 * Call settings screen that only supplies its own layout, settings_call, and keeps everything else
 * from CallSettingsFragment.
 */
package com.lanvobex.jabraconnect.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.jabraconnect.R;

public class OffCallSettingsFragment extends CallSettingsFragment {

    @Override
    public View
    onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_call, null);
    }
}
