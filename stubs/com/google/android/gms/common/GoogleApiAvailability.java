/*
 * Stand-in for Google Play services (com.google.android.gms.common): the served play-services-base
 * versions lack getOpenSourceSoftwareLicenseInfo, and the Play services app is not on this phone.
 * Services count as available when a package com.google.android.gms is installed; otherwise the
 * answer is SERVICE_MISSING, with a plain error dialog.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {

    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("This feature needs Google Play services, which are missing on this phone (error "
                        + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /** The licences of the open source software in Play services; null when they are missing. */
    public String getOpenSourceSoftwareLicenseInfo(Context context) {
        if (isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            return null;
        }
        return "Google Play services\n\nThis stand-in holds no third-party software, so it lists no licences.";
    }
}
