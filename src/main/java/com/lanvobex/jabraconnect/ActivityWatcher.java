package com.lanvobex.jabraconnect;

import com.lanvobex.jabraconnect.utils.AppLog;

import java.util.ArrayList;

/**
 * Keeps a static count of started activities and tells listeners when the app becomes visible or
 * hidden. Correct counts rely on one setActivityEnded call for each setActivityStarted call.
 */
public class ActivityWatcher {

    public static final String CLASS_NAME = "ActivityWatcher";

    // The application still counts as foreground for this long
    // after the last activity was stopped (e.g. during screen rotation).
    public static final long WAIT_TIME = 1500L;

    // will store last time when activity was stopped
    private static long lastActive = 0L;

    private static boolean foreground = false;

    private static int sActivitiesVisible = 0;

    public static boolean isApplicationForeground(){
        // compare current time with last activity stop event
        return System.currentTimeMillis() <= lastActive + WAIT_TIME || foreground;
    }

    public static void setActivityStarted(){
        // Counted first: interrupting ends the pending notifier's sleep early, and it then runs its
        // visibility check at once.
        sActivitiesVisible++;
        if (sNotifierThread != null) {sNotifierThread.interrupt();}
        foreground = true;

        //notify listeners that the app is visible
        // Listeners are notified on every activity start, even when another activity was already
        // visible.
        applicationBecameVisible();

        showState();
    }

    public static void setActivityEnded(){
        lastActive = System.currentTimeMillis();
        foreground = false;

        //notify about app becoming hidden if needed
        sActivitiesVisible--;
        // Each stop starts its own thread that waits WAIT_TIME and reports invisibility only if no
        // activity is visible by then.
        sNotifierThread = new Thread(sNotifierRunnable);
        sNotifierThread.start();

        showState();
    }

    public static boolean isApplicationVisible(){
        return sActivitiesVisible > 0;
    }

    private static synchronized void applicationBecameInvisible(){
        for (ActivityWatcherListener listener : sListeners) {
            listener.onApplicationBecameInvisible();
        }
    }

    private static synchronized void applicationBecameVisible(){
        for (ActivityWatcherListener listener : sListeners) {
            listener.onApplicationBecameVisible();
        }
    }


    private static ArrayList<ActivityWatcherListener> sListeners = new ArrayList<>();

    private static Thread sNotifierThread = null;

    private static Runnable sNotifierRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(WAIT_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Cleared before notifying, so a later start does not interrupt a finished thread.
            sNotifierThread = null;

            //notify about app becoming hidden if needed
            if (!isApplicationVisible()) {
                applicationBecameInvisible();
            }
        }
    };

    /**
     * A listener already registered is not added twice, so it gets one call per event.
     */
    public synchronized static void registerListener(ActivityWatcherListener listener) {
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public synchronized static void unregisterListener(ActivityWatcherListener listener) {
        sListeners.remove(listener);
    }

    private static void showState() {
        AppLog.msg("=== Activity state:",
                "foreground",  isApplicationForeground() ? "true" : "false",
                "visible",  isApplicationVisible() ? "true" : "false");
    }

    public interface ActivityWatcherListener {
        public void onApplicationBecameVisible();
        public void onApplicationBecameInvisible();
    }
}
