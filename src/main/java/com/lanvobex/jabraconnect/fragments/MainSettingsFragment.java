/*
 * Hosts the settings screen as up to four tabs whose fragments and titles depend on which headset
 * is connected. A HeadsetStatus listener, registered in onResume and removed in onPause and
 * onDestroy, passes connection and product-id changes to onNewPid. onNewPid picks a fragment class
 * for each of four containers along with the matching tab titles. The classes are only stored in
 * mFutureFragments, and updateTab shows one container and instantiates its pending class when that
 * tab is shown. Fragments are tagged with their container id as a string, which is how
 * refreshSettings, replaceTabContent and the cleanup find them.
 */
package com.lanvobex.jabraconnect.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.config.Devices;
import com.lanvobex.jabraconnect.service.JabraServiceUtils;
import com.lanvobex.jabraconnect.service.modules.ServiceModule;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;
import com.lanvobex.jabraconnect.view.ScrollingTabsView;

/**
 * Settings fragment which dynamically uses specific fragments for each device
 * It has dynamic tabs, which can be different for each headset
 */
public class MainSettingsFragment extends Fragment {

    /**
     * Each array lists tab title ids in tab order. onTabChanged maps every title to a container
     * number, so a title must match the container its class gets in onNewPid. For example,
     * NOT_CONNECTED's two titles map to containers 1 and 2, which hold OffCallSettingsFragment and
     * PrivacySettingsFragment.
     */
    public static final int[] NOT_CONNECTED = {R.string.settings_tab_call_nc, R.string.settings_tab_privacy_nc};

    public static final int[] SUPREME = {R.string.settings_tab_sound_supreme, R.string.settings_tab_call, R.string.settings_tab_privacy};

    public static final int[] EXTREME = {R.string.settings_tab_sound_extreme, R.string.settings_tab_call, R.string.settings_tab_privacy};

    public static final int[] COPENHAGEN = {R.string.settings_tab_sound, R.string.settings_tab_call_motion, R.string.settings_tab_battery, R.string.settings_tab_privacy_motion};

    /**
     * Same array object as EXTREME, so both headsets get identical tabs.
     */
    public static final int[] STONE3 = EXTREME;

    public static final int[] STEALTH_UC = {R.string.settings_tab_sound_stealth_uc, R.string.settings_tab_call, R.string.settings_tab_battery, R.string.settings_tab_privacy_stealth_uc};

    View mSettingsView;
    /**
     * Container number 1 to 4 of the visible tab. It stays 0 until the first updateTab, and
     * refreshSettings treats 0 as invalid.
     */
    private int mLastActiveTab = 0;
    /**
     * Pending fragment class per container, filled by prepareTabContent and cleared by updateTab
     * once instantiated. A null entry means there is nothing new to create.
     */
    Class[] mFutureFragments = new Class[4];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettingsView = inflater.inflate(R.layout.settings_main, container, false);

        // Container 2 is shown first, before onResume reads any headset data.
        updateTab(2);

        // Tab switching
        ((ScrollingTabsView) mSettingsView.findViewById(R.id.tabs_switcher)).setOnTabChangedListener(new
                ScrollingTabsView.OnTabChangedListener() {

                    @Override
                    public void onTabChanged(int tabId) {
                        // The title id decides the container. Sound titles use 1; call titles use
                        // 2, except the not-connected call title, which uses 1; battery uses 3;
                        // privacy titles use 2, 3 or 4 depending on the tab set. An unknown id
                        // leaves the current tab.
                        switch (tabId) {
                            case R.string.settings_tab_call:
                                updateTab(2);
                                break;

                            case R.string.settings_tab_call_nc:
                                updateTab(1);
                                break;

                            case R.string.settings_tab_call_motion:
                                updateTab(2);
                                break;

                            case R.string.settings_tab_sound:
                                updateTab(1);
                                break;

                            case R.string.settings_tab_sound_supreme:
                                updateTab(1);
                                break;

                            case R.string.settings_tab_sound_extreme:
                                updateTab(1);
                                break;

                            case R.string.settings_tab_sound_stealth_uc:
                                updateTab(1);
                                break;

                            case R.string.settings_tab_battery:
                                updateTab(3);
                                break;

                            case R.string.settings_tab_privacy_nc:
                                updateTab(2);
                                break;

                            case R.string.settings_tab_privacy:
                                updateTab(3);
                                break;

                            case R.string.settings_tab_privacy_motion:
                                updateTab(4);
                                break;

                            case R.string.settings_tab_privacy_stealth_uc:
                                updateTab(4);
                                break;

                            default:
                                break;
                        }
                    }

                    @Override
                    public void onSwitchingBegin() {
                        AppLog.msg("Switching begins");
                    }

                    @Override
                    public void onSwitchingStop() {
                        AppLog.msg("Switching ends");
                        // When the tab slide ends, the now-visible fragment is notified through
                        // refreshSettings.
                        refreshSettings();
                    }
                }
        );

        return mSettingsView;
    }

    /**
     * Finds the fragment in the last active container by its string tag and calls onAnimationStop
     * if it is a SettingsFragment. With mLastActiveTab at 0, index -1 throws
     * ArrayIndexOutOfBoundsException, which is only logged.
     */
    private void refreshSettings() {
        if (getActivity() != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            String[] tabs = {String.valueOf(R.id.fragment_container1), String.valueOf(R.id.fragment_container2),
                    String.valueOf(R.id.fragment_container3), String.valueOf(R.id.fragment_container4)};
            try {
                String tag = tabs[mLastActiveTab - 1];
                Fragment f = fm.findFragmentByTag(tag);
                if (f != null && f instanceof SettingsFragment) {
                    ((SettingsFragment) f).onAnimationStop();
                }

            } catch (ArrayIndexOutOfBoundsException e) {
                AppLog.msg("Invalid last tab id");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        freeResources();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing unregisters the listener and removes all tab fragments, and onResume rebuilds
        // them from the cached status.
        freeResources();
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshResources();
    }

    /**
     * mLastActiveTab is set before the Runnable is handed to the UI thread. Inside it, only the
     * chosen container stays visible and the other three are GONE.
     */
    private void updateTab(final int tabId) {
        mLastActiveTab = tabId;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLog.msg("Updating tab: ", tabId);
                mSettingsView.findViewById(R.id.fragment_container1).setVisibility(tabId == 1 ? View.VISIBLE : View.GONE);
                mSettingsView.findViewById(R.id.fragment_container2).setVisibility(tabId == 2 ? View.VISIBLE : View.GONE);
                mSettingsView.findViewById(R.id.fragment_container3).setVisibility(tabId == 3 ? View.VISIBLE : View.GONE);
                mSettingsView.findViewById(R.id.fragment_container4).setVisibility(tabId == 4 ? View.VISIBLE : View.GONE);
                try {
                    switch (tabId) {
                        case 1:
                            // The pending class is created by reflection and then cleared, so
                            // returning to this tab keeps the existing fragment instead of
                            // building a new one. newInstance needs an accessible no-argument
                            // constructor, and its failures are rethrown as RuntimeException.
                            if (mFutureFragments[0] != null) {
                                replaceTabContent(R.id.fragment_container1, (Fragment) mFutureFragments[0].newInstance());
                                mFutureFragments[0] = null;
                            }
                            break;
                        case 2:
                            if (mFutureFragments[1] != null) {
                                replaceTabContent(R.id.fragment_container2, (Fragment) mFutureFragments[1].newInstance());
                                mFutureFragments[1] = null;
                            }
                            break;
                        case 3:
                            if (mFutureFragments[2] != null) {
                                replaceTabContent(R.id.fragment_container3, (Fragment) mFutureFragments[2].newInstance());
                                mFutureFragments[2] = null;
                            }
                            break;
                        case 4:
                            if (mFutureFragments[3] != null) {
                                replaceTabContent(R.id.fragment_container4, (Fragment) mFutureFragments[3].newInstance());
                                mFutureFragments[3] = null;
                            }
                            break;
                        default:
                            break;
                    }

                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (java.lang.InstantiationException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * On a connection event the cached product id is used. If none is cached, the not-connected
     * tabs are shown and getOnceThrottled(116) is called. Any connection state other than
     * CONNECTION_CONNECTED also falls back to the not-connected tabs. Product-id events pass their
     * data straight to onNewPid.
     */
    HeadsetStatus.HeadsetStatusListener mListener = new HeadsetStatus.HeadsetStatusListener() {
        @Override
        public void onReceive(int id, String data) {
            switch (id) {
                // connection/disconnection
                case ServiceModule.TYPE_CONNECTION_PRIMARY:
                    if (ServiceModule.CONNECTION_CONNECTED.equals(data)) {
                        String pid = HeadsetStatus.getInstance().getLastData(ServiceModule.TYPE_HEADSET_ID);
                        if (pid == null) {
                            onNewPid(null);
                            JabraServiceUtils.getOnceThrottled(116);
                        } else {
                            onNewPid(pid);
                        }

                    } else {
                        onNewPid(null);
                    }
                    break;

                // PID data
                case ServiceModule.TYPE_HEADSET_ID:
                    onNewPid(data);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Last pid handled by onNewPid. Because it starts as a non-null string, a first onNewPid(null)
     * is not skipped as unchanged.
     */
    String oldPid = "";

    private void onNewPid(String pid) {
        // A repeated pid, or null twice, returns early, so tabs are rebuilt only on a change.
        // oldPid keeps the raw string even when it then fails to parse.
        if ((oldPid == null && pid == null) || (oldPid != null && oldPid.equals(pid))) return;
        else oldPid = pid;

        int intPid = 0;
        try {
            // A pid that is not a whole number, such as "12a", or a null pid throws
            // NumberFormatException here. It becomes null and gives the not-connected tabs.
            intPid = Integer.parseInt(pid);
        } catch (NumberFormatException ignored) {
            pid = null;
        } catch (NullPointerException never) {
            pid = null;
        }

        try {
            if (pid == null) {
                prepareTabContent(OffCallSettingsFragment.class, PrivacySettingsFragment.class, null, null);
                ((ScrollingTabsView) mSettingsView.findViewById(R.id.tabs_switcher)).setupSections(NOT_CONNECTED);
            } else {
                // Only the five listed device names set tabs. Any other name changes nothing,
                // though refreshSettings still runs. A NullPointerException in this block, for
                // example while mSettingsView is not inflated yet, is logged and stops the
                // rebuild.
                Devices.Device device = Devices.getDevice(intPid);
                switch (device.name) {
                    case R.string.headset_supreme:
                        prepareTabContent(SupremeSoundSettingsFragment.class, OffCallSettingsFragment.class, PrivacySettingsFragment.class, null);
                        ((ScrollingTabsView) mSettingsView.findViewById(R.id.tabs_switcher)).setupSections(SUPREME);
                        break;

                    case R.string.headset_extreme2:
                        prepareTabContent(ExtremeSoundSettingsFragment.class, OffCallSettingsFragment.class, PrivacySettingsFragment.class, null);
                        ((ScrollingTabsView) mSettingsView.findViewById(R.id.tabs_switcher)).setupSections(EXTREME);
                        break;

                    case R.string.headset_motion:
                        prepareTabContent(MotionSoundSettingsFragment.class, CallSettingsFragment.class, BatterySettingsFragment.class, PrivacySettingsFragment.class);
                        ((ScrollingTabsView) mSettingsView.findViewById(R.id.tabs_switcher)).setupSections(COPENHAGEN);
                        break;

                    case R.string.headset_stealth_uc:
                        prepareTabContent(StealthUCSoundSettingsFragment.class, StealthUCCallSettingsFragment.class, StealthUCBatterySettingsFragment.class, PrivacySettingsFragment.class);
                        ((ScrollingTabsView) mSettingsView.findViewById(R.id.tabs_switcher)).setupSections(STEALTH_UC);
                        break;

                    case R.string.headset_stone3:
                        prepareTabContent(ExtremeSoundSettingsFragment.class, OffCallSettingsFragment.class, PrivacySettingsFragment.class, null);
                        ((ScrollingTabsView) mSettingsView.findViewById(R.id.tabs_switcher)).setupSections(STONE3);
                        break;

                    default:
                        break;
                }
            }
            refreshSettings();
        } catch (NullPointerException e) {
            AppLog.msg("NullPointer");
        }
    }

    /**
     * A null class means that tab has no fragment, so there is nothing to switch to.
     * If all classes are null, all tab fragments are removed.
     */
    private void prepareTabContent(Class class1, Class class2, Class class3, Class class4) {
        // Without an attached activity nothing is stored and earlier pending classes stay. For a
        // partial set, fragments already in the containers are left in place, and
        // replaceTabContent swaps each one when updateTab shows its tab.
        if (getActivity() != null) {
            mFutureFragments[0] = class1;
            mFutureFragments[1] = class2;
            mFutureFragments[2] = class3;
            mFutureFragments[3] = class4;
            // Only the all-null case, used by freeResources, removes fragments right away, by
            // looking up each container's tag and removing all of them in one transaction.
            if (class1 == class2 && class2 == class3 && class3 == class4 && class4 == null) {
                AppLog.msg("Cleaning out all fragments");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction tr = fragmentManager.beginTransaction();
                        Fragment old = fragmentManager.findFragmentByTag(String.valueOf(R.id.fragment_container1));
                        if (old != null) {
                            tr.remove(old);
                            old.onStop();
                        }
                        old = fragmentManager.findFragmentByTag(String.valueOf(R.id.fragment_container2));
                        if (old != null) {
                            tr.remove(old);
                            old.onStop();
                        }
                        old = fragmentManager.findFragmentByTag(String.valueOf(R.id.fragment_container3));
                        if (old != null) {
                            tr.remove(old);
                            old.onStop();
                        }
                        old = fragmentManager.findFragmentByTag(String.valueOf(R.id.fragment_container4));
                        if (old != null) {
                            tr.remove(old);
                            old.onStop();
                        }
                        // The state may be saved already when this runs from onDestroy.
                        tr.commitAllowingStateLoss();
                    }
                });
            }
        }
    }

    /**
     * Removes the fragment tagged with this container id and adds f under the same tag in one
     * transaction, keeping at most one tagged fragment per container. A null f only removes. This
     * uses commit, which, unlike the cleanup's commitAllowingStateLoss, does not allow state loss.
     */
    private void replaceTabContent(int framelayout, Fragment f) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction tr = fragmentManager.beginTransaction();
        Fragment old = fragmentManager.findFragmentByTag("" + framelayout);
        if (old != null) {
            tr.remove(old);
            old.onStop();
        }
        if (f != null) tr.add(framelayout, f, "" + framelayout);
        tr.commit();
    }

    public void freeResources() {
        // The listener is removed first, so status events cannot rebuild tabs while they are being
        // cleared. An IllegalStateException raised while clearing is logged, not thrown.
        HeadsetStatus.getInstance().unregisterListener(mListener);
        try {
            prepareTabContent(null, null, null, null);
        } catch (IllegalStateException e) {
            AppLog.msg("Illegal state on tab content nullifying");
        }
    }

    public void refreshResources() {
        // Registering before reading the cache means changes arriving from now on still reach
        // onNewPid.
        HeadsetStatus.getInstance().registerListener(mListener);

        // Reset so that the next onNewPid call rebuilds the tabs even when the pid matches the one
        // seen before the pause, since freeResources removed the fragments.
        oldPid = "";

        AppLog.msg("Refreshing state");
        if (ServiceModule.CONNECTION_CONNECTED.equals(HeadsetStatus.getInstance().getLastData(ServiceModule.TYPE_CONNECTION_PRIMARY))) {
            String pid = HeadsetStatus.getInstance().getLastData(ServiceModule.TYPE_HEADSET_ID);
            if (pid == null) {
                onNewPid(null);
                // This path calls the unthrottled get, while the listener path uses
                // getOnceThrottled.
                JabraServiceUtils.get(116);
            } else {
                onNewPid(pid);
            }
        } else {
            onNewPid(null);
        }
        refreshSettings();
    }
}
