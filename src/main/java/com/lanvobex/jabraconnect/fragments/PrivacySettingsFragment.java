/*
 * Privacy settings: a checkbox stored as the FIND_MY_JABRA preference, and a button that deletes
 * every record in the map pin store. onRefreshViews sets the checkbox from the preference and
 * enables the button only while the store holds records. Headset status reports are ignored.
 */
package com.lanvobex.jabraconnect.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.config.Const;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.Preferences;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;

public class PrivacySettingsFragment extends SettingsFragment{
    @Override
    public View
    onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View settings = inflater.inflate(R.layout.settings_privacy, null);
        AppLog.msg("OnCreateView");

        settings.findViewById(R.id.settings_clear_location_data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void
            onClick(View v) {
                DataStore store = DataStore.getDB(Const.DB_MAP_PINS);
                // Every deletion happens inside one transaction, which is closed with true once
                // the loop ends.
                store.startTransaction();
                for(DataRecord record : store.getRecords()) {
                    store.deleteRecord(record);
                }
                store.endTransaction(true);
                // The refresh disables the button now that the store is empty.
                onRefreshViews();
            }
        });

        return settings;
    }

    @Override
    public void onReceiveHeadsetStatus(int type, String data) {}

    @Override
    protected void
    onSettingChanged(int id, boolean checked) {
        switch(id) {
            case R.id.settings_save_autosave_locations:
                Preferences.setEnabled(Const.PrefTags.FIND_MY_JABRA, checked);
                break;
        }
    }

    @Override
    protected void
    onRefreshViews() {
        // The checkbox is always enabled, whatever the connection state, and it is unchecked or
        // checked from the stored preference or its default.
        setCheckboxState(R.id.settings_save_autosave_locations, Preferences.isEnabled(Const.PrefTags.FIND_MY_JABRA, Const.PrefTags.FIND_MY_JABRA_DEFAULT_STATE), true);

        DataStore store = DataStore.getDB(Const.DB_MAP_PINS);
        getView().findViewById(R.id.settings_clear_location_data).setEnabled(!store.getRecords().isEmpty());
    }
}
