package com.lanvobex.jabraconnect.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;

/**
 * Checks of the headset service app, the headset firmware, the operator and the phone model.
 */
public class VersionChecker {

    public static final String CLASS_NAME = "VersionChecker";

    public static final String JABRA_SERVICE_PACKAGE = "com.gnnetcom.jabraservice";
    /**
     * The oldest headset service app (its versionCode) that answers the requests the app sends.
     */
    public static final int JABRA_SERVICE_MIN_VERSION = 10;

    /**
     * Operators (MCC + MNC) for which the location features are off. None is known.
     */
    private static final List<String> BLACKLISTED_OPERATORS = Arrays.asList();
    /**
     * Phone models whose Bluetooth SCO audio crashes; audio notes are hidden on them. None is known.
     */
    private static final List<String> SCO_CRASHABLE_MODELS = Arrays.asList();

    public static boolean isJabraServiceInstalled(Context context) {
        return getJabraServiceInfo(context) != null;
    }

    public static boolean isJabraServiceVersionOk(Context context) {
        PackageInfo info = getJabraServiceInfo(context);
        return info != null && info.versionCode >= JABRA_SERVICE_MIN_VERSION;
    }

    private static PackageInfo getJabraServiceInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(JABRA_SERVICE_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * version is "major.minor", possibly followed by more; one that does not parse is not too old.
     */
    public static boolean isHeadsetVersionTooOld(String version, int minMajor, int minMinor) {
        String[] parts = version.trim().split("[^0-9]+");
        try {
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return major < minMajor || (major == minMajor && minor < minMinor);
        } catch (NumberFormatException e) {
            AppLog.msg(CLASS_NAME, "Unknown version format", version);
            return false;
        }
    }

    public static boolean isOperatorBlacklisted(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && BLACKLISTED_OPERATORS.contains(tm.getNetworkOperator());
    }

    public static boolean isBluetoothSCOCrashable() {
        return SCO_CRASHABLE_MODELS.contains(Build.MODEL);
    }
}
