/*
 * Stand-in for Google Play services (com.google.android.gms.common): the served play-services-base
 * versions lack getOpenSourceSoftwareLicenseInfo, and the Play services app is not on this phone.
 * Services count as available when a package com.google.android.gms is installed; otherwise the
 * answer is SERVICE_MISSING, with a plain error dialog.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
