/*
 * Holds the full name string of a custom permission as a constant.
 */
package com.lanvobex.jabraconnect;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.lanvobex.jabraconnect.permission" +
                ".MAPS_RECEIVE";
    }
}
