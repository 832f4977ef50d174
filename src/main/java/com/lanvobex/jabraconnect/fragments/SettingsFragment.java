/*
 * Base for settings screens that follow the headset connection and keep their checkboxes in sync
 * with stored settings. A status listener, registered from onStart to onStop, flips mConnected and
 * calls onRefreshViews only when the connection state actually changes, then passes every status
 * on to the subclass. setCheckboxState detaches the change listener while it sets a checkbox, so a
 * change made by code never reaches onSettingChanged, and only a user change does. Each start
 * refreshes the views, and only the first start of an instance asks the service for the current
 * status, whose reply arrives through the listener.
 */
package com.lanvobex.jabraconnect.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.CompoundButton;

import com.lanvobex.jabraconnect.service.JabraServiceConnector;
import com.lanvobex.jabraconnect.service.JabraServiceUtils;
import com.lanvobex.jabraconnect.service.modules.ServiceModule;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;

public abstract class SettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Last known connection state; repeated reports of the same state trigger no refresh.
     */
    private boolean mConnected = false;
    private boolean mFirstStart = true;

    public boolean
    isHeadsetConnected() { return mConnected; }

    final HeadsetStatus.HeadsetStatusListener mHeadsetReceiver = new HeadsetStatus.HeadsetStatusListener(){
        @Override
        public void
        onReceive(final int type, final String data) {
            // Only connection reports change state here; every type, including these, is still
            // passed to the subclass afterward.
            switch(type) {
                // connection state change
                case ServiceModule.TYPE_CONNECTION_PRIMARY:
                    if(data.equals(ServiceModule.CONNECTION_CONNECTED)) {
                        if(!mConnected) {
                            mConnected = true;
                            onRefreshViews();
                        }
                    } else {
                        if(mConnected) {
                            mConnected = false;
                            onRefreshViews();
                        }
                    }
                    break;
            }
            onReceiveHeadsetStatus(type, data);
        }
    };

    abstract void
    onReceiveHeadsetStatus(int type, String data);

    /**
     * The change is posted to the view's queue. A missing view, whether at posting time or when
     * the runnable runs, raises a NullPointerException, which is caught, and the update is then
     * dropped.
     */
    public void
    setCheckboxState(final int checkbox, final boolean checked, final boolean enabled) {
        try {
            getView().post(new Runnable() {
                @Override
                public void
                run() {
                    try {
                        CompoundButton c = (CompoundButton)getView().findViewById(checkbox);
                        if(c != null) {
                            // Without detaching first, setChecked would call onCheckedChanged and
                            // write the same value back through onSettingChanged. Reattaching
                            // makes this fragment the listener of any checkbox set through this
                            // method.
                            disableListener(checkbox);
                            c.setChecked(checked);
                            c.setEnabled(enabled);
                            enableListener(checkbox);
                        }
                    }
                    catch ( NullPointerException e) {}
                }
            });
        }
        catch (NullPointerException e) {}
    }

    abstract protected void
    onSettingChanged(int id, boolean checked);

    abstract protected void
    onRefreshViews();

    /**
     * Routes a user change to the subclass, keyed by the checkbox's view id.
     */
    @Override
    public void
    onCheckedChanged(CompoundButton buttonView, boolean isChecked) { onSettingChanged(buttonView.getId(), isChecked); }

    private void
    disableListener(int checkbox) {
        try {
            CompoundButton c = ((CompoundButton)getView().findViewById(checkbox));
            if(c != null) {
                c.setOnCheckedChangeListener(null);
            }
        }
        catch(NullPointerException e) {}
    }

    private void
    enableListener(int checkbox) {
        try {
            CompoundButton c = ((CompoundButton)getView().findViewById(checkbox));
            if(c != null) {
                c.setOnCheckedChangeListener(this);
            }
        }
        catch(NullPointerException e) {}
    }

    @Override
    public void onStart() {
        AppLog.msg("onStart");
        // The listener is registered before the refresh, so a status reply to the request below is
        // not missed.
        HeadsetStatus.getInstance().registerListener(mHeadsetReceiver);
        super.onStart();
        AppLog.msg("refreshing views");
        onRefreshViews();
        AppLog.msg("refresh completed");
        if(mFirstStart) {
            AppLog.msg("First start refresh");
            // The reply arrives through mHeadsetReceiver and sets mConnected.
            JabraServiceUtils.get(JabraServiceConnector.COMMAND_GET_CURRENT_STATUS_PRIMARY);
            mFirstStart = false;
        }
    }

    @Override
    public void onStop() {
        AppLog.msg("onStop");
        super.onStop();
        HeadsetStatus.getInstance().unregisterListener(mHeadsetReceiver);
    }

    @Override
    public void onResume() {
        AppLog.msg("onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        AppLog.msg("onPause");
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.msg("onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        AppLog.msg("onDestroy");
        super.onDestroy();
    }

    /**
     * Requests the current status again, using the same path as the first start.
     */
    public void onAnimationStop(){
        AppLog.msg("onAnimuStop");
        JabraServiceUtils.get(JabraServiceConnector.COMMAND_GET_CURRENT_STATUS_PRIMARY);
    }
}
