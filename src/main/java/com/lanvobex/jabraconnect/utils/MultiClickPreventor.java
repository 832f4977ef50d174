/*
 * Lets through at most one click per 500 ms window, shared by all callers in the process.
 */
package com.lanvobex.jabraconnect.utils;

public class MultiClickPreventor {
	
	public static final long CLICK_TIMEOUT = 500L;
		
	private static long sTime = 0;

	public static boolean clickTest() {
        boolean test;
        long time = System.currentTimeMillis();
        // Rejected clicks leave the timestamp alone: a click at 1000 ms passes, at 1500 ms fails,
        // at 1501 ms passes.
        if(sTime + CLICK_TIMEOUT < time) {
            sTime = time;
            test = true;
        } else {
            test = false;
        }
        return test;
	}
	
}
