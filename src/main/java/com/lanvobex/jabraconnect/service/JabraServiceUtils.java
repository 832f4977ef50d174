/*
 * Static helpers that turn get, set and feature requests into start intents for
 * JabraServiceConnector, carrying its TAG_ extras for command, type and data. Each sender builds
 * and logs the intent, but starts the service only when isCommandAllowed() finds neither the
 * offline nor the service-disabled preference set; otherwise the request is dropped.
 * getOnceThrottled() puts a per-command 10 second block and a shared send time in front of
 * get(int).
 */
package com.lanvobex.jabraconnect.service;

import android.content.Intent;
import android.util.SparseArray;

import com.lanvobex.jabraconnect.App;
import com.lanvobex.jabraconnect.service.modules.ServiceModule;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;
import com.lanvobex.jabraconnect.utils.Preferences;

public class JabraServiceUtils {

	public static final String CLASS_NAME = "JabraServiceUtils";

    public static final int FEATURE_INTELLITONE = 202;
    public static final int FEATURE_MUTE_REMINDER = 204;
    public static final int FEATURE_VOICE_COMMANDS = 212;
    public static final int FEATURE_BUSY_LIGHT_INDICATOR = 210;
    public static final int FEATURE_ANC = 208;
    public static final int FEATURE_PRESENCE = 216;

    /**
     * 500 ms step for the shared send time; COMMAND_ONCE_TIMEOUT is 20 steps, i.e. 10000 ms.
     */
    private static final long COMMAND_THROTTLE_TIMEOUT = 500;   //mSec
    private static final long COMMAND_ONCE_TIMEOUT = COMMAND_THROTTLE_TIMEOUT * 20;   //10 Sec
    /**
     * Per command, the time before which another getOnceThrottled() call is dropped.
     */
    private static SparseArray<Long> mCommandFilter = new SparseArray<Long>();
    /**
     * Shared send time for getOnceThrottled(); it starts at class load.
     */
    private static long globalThrottleTime = System.currentTimeMillis();

    public static void get(String command) {
        AppLog.msg(CLASS_NAME, "GET", command);
        Intent callService = new Intent(App.getContext(), JabraServiceConnector.class);
        callService.putExtra(JabraServiceConnector.TAG_COMMAND, command);
        callService.putExtra(JabraServiceConnector.TAG_TYPE, JabraServiceConnector.TYPE_GET);
        callService.putExtra(JabraServiceConnector.TAG_DATA, "");
        
        if (isCommandAllowed())
        	App.getContext().startService(callService); 
    }

    public static void getOnceThrottled(int get_command) {
        Long timeToSend = mCommandFilter.get(get_command);
        // Calls inside the block are discarded, not deferred.
        if (timeToSend != null && timeToSend > System.currentTimeMillis()) {
            AppLog.msg("NOT Sending to SERVICE: getOnceThrottled ", get_command);
            return;
        } else {
            // The block is set to 10 s from now before the send is scheduled, so a repeat call
            // during the wait is also dropped.
            mCommandFilter.put(get_command, System.currentTimeMillis() + COMMAND_ONCE_TIMEOUT);

            //1. Increment globalThrottleTime if needed
            if (globalThrottleTime < System.currentTimeMillis()) {
                //Prolonging
                globalThrottleTime += COMMAND_THROTTLE_TIMEOUT;
                //There is no active commands in the queue
                if (globalThrottleTime < System.currentTimeMillis()) {
                    globalThrottleTime = System.currentTimeMillis();
                }
            }

            // While the shared time is still ahead, a command waits until that same time. Once it
            // has passed, it moves 500 ms on, or to now if that still lies behind. E.g. time 900
            // at now 1000 becomes 1400 and the command waits 400 ms. Time 100 at now 1000 gives
            // 600, still behind, so it becomes 1000 and the command goes at once.
            final long timeout = globalThrottleTime - System.currentTimeMillis();

            //2. GetCommand in separate thread after timeout
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The wait runs on its own thread so the caller never blocks; get(int) still
                    // applies isCommandAllowed() when the wait ends.
                    if (timeout > 0)
                        try {
                            Thread.sleep(timeout);
                        } catch (InterruptedException e) {
                        }
                    get(get_command);
                }
            }).start();

        }
    }

    /**
     * Unlike get(String), this sends the number as data under COMMAND_SERVICE_GET and sets no
     * TAG_TYPE.
     */
    public static void get(int get_command) {
        AppLog.msg(CLASS_NAME, "GET", get_command);
        Intent callService = new Intent(App.getContext(), JabraServiceConnector.class);
        callService.putExtra(JabraServiceConnector.TAG_COMMAND, JabraServiceConnector.COMMAND_SERVICE_GET);
        callService.putExtra(JabraServiceConnector.TAG_DATA, "" + get_command);

        if (isCommandAllowed())
            App.getContext().startService(callService);
    }

    public static void set(String command, String data) {
        AppLog.msg(CLASS_NAME, "SET", command, data);
        Intent callService = new Intent(App.getContext(), JabraServiceConnector.class);
        callService.putExtra(JabraServiceConnector.TAG_COMMAND, command);
        callService.putExtra(JabraServiceConnector.TAG_TYPE, JabraServiceConnector.TYPE_SET);
        callService.putExtra(JabraServiceConnector.TAG_DATA, data);
        if (isCommandAllowed())
            App.getContext().startService(callService);
    }

    /**
     * The feature and value travel twice: as the TAG_ACTION and TAG_DEVICE integers and as the
     * "feature : value" text, e.g. "208 : 3".
     */
    public static void action(int feature, int value) {
        AppLog.msg(CLASS_NAME, "ACTION", feature + " : " + value);
        Intent callService = new Intent(App.getContext(), JabraServiceConnector.class);
        callService.putExtra(JabraServiceConnector.TAG_COMMAND, "");
        callService.putExtra(JabraServiceConnector.TAG_TYPE, JabraServiceConnector.TYPE_ACTION);
        callService.putExtra(JabraServiceConnector.TAG_DATA, feature + " : " + value);
        callService.putExtra(JabraServiceConnector.TAG_ACTION, feature);
        callService.putExtra(JabraServiceConnector.TAG_DEVICE, value);
        if (isCommandAllowed())
            App.getContext().startService(callService);
    }

    /**
     * Builds the same intent as action(), taking the value from getFeatureValue() when enabling
     * and 0 when disabling.
     */
    public static void setEnabled(int feature, boolean enable) {

        AppLog.msg(enable ? "ENABLE" : "DISABLE", getFeatureLogName(feature));

        Intent callService = new Intent(App.getContext(), JabraServiceConnector.class);
        callService.putExtra(JabraServiceConnector.TAG_COMMAND, "");
        callService.putExtra(JabraServiceConnector.TAG_TYPE, JabraServiceConnector.TYPE_ACTION);
        callService.putExtra(JabraServiceConnector.TAG_DATA, feature + " : " + (enable ? getFeatureValue(feature) : 0));
        callService.putExtra(JabraServiceConnector.TAG_ACTION, feature);
        callService.putExtra(JabraServiceConnector.TAG_DEVICE, enable ? getFeatureValue(feature) : 0);
        if (isCommandAllowed())
            App.getContext().startService(callService);
    }

    /**
     * Value sent when enabling. For ANC it is the third comma-separated field of the last ANC
     * level data, e.g. "a,b,4" gives 4; no data, fewer than three fields or a non-number give 1.
     * Features without a case, such as presence or busy light, also get 1.
     */
    private static int getFeatureValue(int feature) {
        switch (feature) {
            case FEATURE_ANC:
                String data = HeadsetStatus.getInstance().getLastData(ServiceModule.TYPE_ANC_LEVEL);
                if (data != null)
                    try {
                        return Integer.parseInt(data.split(",")[2]);
                    } catch (ArrayIndexOutOfBoundsException err) {
                    }
                catch (NumberFormatException err) {
                }
                return 1;
            case FEATURE_MUTE_REMINDER:
                return 20;
            case FEATURE_INTELLITONE:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * Both preferences default to false, so commands go through unless one of them is set.
     */
    private static boolean isCommandAllowed() {
        return !Preferences.isEnabled("connectivity_offline", false) && !Preferences.isEnabled("service_disabled", false);
    }

    /**
     * Used only for logging; a feature without a case, such as FEATURE_PRESENCE, logs as its
     * number, "216".
     */
    private static String getFeatureLogName(int feature) {
        switch (feature) {
            case FEATURE_ANC:
                return "ActiveNoise cancellation";
            case FEATURE_BUSY_LIGHT_INDICATOR:
                return "Busy light indicator";
            case FEATURE_INTELLITONE:
                return "Intellitone";
            case FEATURE_MUTE_REMINDER:
                return "Mute reminder";
            case FEATURE_VOICE_COMMANDS:
                return "Voice commands";
            default:
                return "" + feature;
        }
    }
}
