/*
 * Keeps a fixed registry of supported headsets, keyed by the decimal string of an int id and built
 * once in a static block. Each Device holds resource ids for a display name and a manual, its
 * accepted Bluetooth names, a version pair and a battery constant. Once the registry is filled,
 * the Bluetooth names of every Device are copied into one flat list, which getAcceptableNames
 * serves. A lookup for an id with no entry, such as NONE, falls back to 0, an unknown resource or
 * null instead of throwing.
 */
package com.lanvobex.jabraconnect.config;

import com.lanvobex.jabraconnect.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class Devices {

    public static final int NONE = -1;
    public static final int JABRA_SUPREME = 2362;
    public static final int JABRA_EXTREME2 = 2368;
    public static final int JABRA_STEALTH_UC = 2403;
    public static final int JABRA_STONE3 = 2386;
    public static final int JABRA_COPENHAGEN = 2379;

    /**
     * Keys are "" + id, so JABRA_STONE3 becomes "2386". Every lookup must build its key the same
     * way.
     */
    private static final HashMap<String, Device> sDevices = new HashMap<String, Device>();
    /**
     * This list is filled only at the end of the static block below, after all devices have been
     * put.
     */
    private static final ArrayList<String> sAccepted_bluetooth_names = new ArrayList<String>();

    static {
        Device d = new Device();
        d.name = R.string.headset_supreme;
        d.bluetooth_names = new String[] {"SUPREME", "SUPREM"};
        d.manual = R.array.manual_html_sources_supreme;
        d.minMayorVersion = 2;
        d.minMinorVersion = 5;
        d.batteryConstant = 330;
        sDevices.put("" + JABRA_SUPREME, d);

        d = new Device();
        d.name = R.string.headset_extreme2;
        d.bluetooth_names = new String[]{"EXTREME2"};
        d.manual = R.array.manual_html_sources_extreme2;
        d.minMayorVersion = 4;
        // No batteryConstant is set here, so it keeps Java's default of 0, the same value
        // getBatteryConstant returns for an unknown id.
        d.minMinorVersion = 4;
        sDevices.put("" + JABRA_EXTREME2, d);

        d = new Device();
        d.name = R.string.headset_motion;
        d.bluetooth_names = new String[] {"COPENHAGEN", "MOTION"};
        d.manual = R.array.manual_html_sources_motion;
        d.minMayorVersion = 1;
        d.minMinorVersion = 24;
        d.batteryConstant = 449;
        sDevices.put("" + JABRA_COPENHAGEN, d);

        d = new Device();
        d.name = R.string.headset_stone3;
        d.bluetooth_names = new String[]{"STONE"};
        d.manual = R.array.manual_html_sources_stone3;
        d.minMayorVersion = 1;
        d.minMinorVersion = 12;
        d.batteryConstant = 120;
        sDevices.put("" + JABRA_STONE3, d);

        d = new Device();
        d.name = R.string.headset_stealth_uc;
        d.bluetooth_names = new String[] {"STEALTH", "Stealt"};
        d.manual = R.array.manual_html_sources_stealth_uc;
        d.minMayorVersion = 1;
        d.minMinorVersion = 12;
        d.batteryConstant = 360;
        sDevices.put("" + JABRA_STEALTH_UC, d);

        // HashMap iteration order is not insertion order, so the flat name list need not follow
        // the order in which devices are added above.
        for (String key : sDevices.keySet()) {
            Collections.addAll(sAccepted_bluetooth_names, sDevices.get(key).bluetooth_names);
        }

    }

    /**
     * Returns 0 both for an unregistered id and for a device whose constant was never set.
     */
    public static int getBatteryConstant(int pid) {
        Device d = sDevices.get("" + pid);
        if (d == null) {
            return 0;
        }
        return d.batteryConstant;
    }

    /**
     * Copies the names into a new array on each call, so callers can change the result without
     * touching the registry list.
     */
    public static String[] getAcceptableNames() {
        return sAccepted_bluetooth_names.toArray(new String[sAccepted_bluetooth_names.size()]);
    }

    /**
     * For a missing id, get returns null and reading .manual from it throws NullPointerException.
     * That exception is caught, and the unknown-manual array is returned instead.
     */
    public static int getManualResource(int pid) {
        try {
            return sDevices.get("" + pid).manual;
        } catch (NullPointerException e) {
            return R.array.manual_html_sources_unknown;
        }
    }

    public static int getName(int pid) {
        try {
            return sDevices.get("" + pid).name;
        } catch (NullPointerException e) {
            return R.string.headset_unknown;
        }
    }

    /**
     * Returns null for an id with no entry, so callers must check before reading fields.
     */
    public static Device getDevice(int pid) {
        try {
            return sDevices.get("" + pid);
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Plain mutable holder. The name and manual fields are Android resource ids (R.string and
     * R.array), not text.
     */
    public static class Device {
        public int name;
        public String[] bluetooth_names;
        public int manual;
        /**
         * The version pair is stored per device, for example 2 and 5 for the SUPREME entry.
         */
        public int minMayorVersion;
        public int minMinorVersion;
        public int batteryConstant;
    }

}
