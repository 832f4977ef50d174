/*
 * Starts or stops the EnchantedOverlay service from call events on the primary and secondary
 * device. It remembers whether each device is ringing and notes when one has just begun. Only when
 * the jabra_window preference is on does it start the overlay for a new ring while the app is not
 * visible.
 */
package com.lanvobex.jabraconnect.service.modules;

import android.content.Context;
import android.content.Intent;

import com.lanvobex.jabraconnect.ActivityWatcher;
import com.lanvobex.jabraconnect.App;
import com.lanvobex.jabraconnect.EnchantedOverlay;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.Preferences;

public class RingerPopupWatcher implements ServiceModule {

    /**
     * Ringing state per device, updated on every call event even when the preference is off.
     */
    boolean mRingingPrimary = false;
    boolean mRingingSecondary = false;

    @Override
    public void onEvent(Context context, int type, String value, boolean b) {
        boolean startedRinging = false;

        switch(type) {
            case TYPE_CALL_PRIMARY:
                // Any value other than ring, including UNKNOWN or hold, counts as not ringing.
                boolean primaryRinging = value.equals(ServiceModule.CALL_RING);

                if (primaryRinging && !mRingingPrimary)
                    startedRinging = true;
                mRingingPrimary = primaryRinging;
                if (startedRinging)
                    AppLog.msg("Primary to ring");

                break;
            case TYPE_CALL_SECONDARY:
                boolean secondaryRinging = value.equals(ServiceModule.CALL_RING);

                if (secondaryRinging && !mRingingSecondary)
                    startedRinging = true;
                mRingingSecondary = secondaryRinging;
                if (startedRinging)
                    AppLog.msg("Secondary to ring");

                break;
            // Events of other types return before any logging or service call.
            default:
                return;
        }

        /*
        * The overlay is started only when a device has just switched to ringing;
        * it is stopped when no device rings or the application is visible.
        * */

        AppLog.msg(">>>>> [OVERLAY WATCHER] <<<<<");
        AppLog.msg("======= START");
        AppLog.msg("ringing primary:    " + mRingingPrimary);
        AppLog.msg("ringing secondary:  " + mRingingSecondary);
        AppLog.msg("App Visible:        " + ActivityWatcher.isApplicationVisible());

        if (!Preferences.isEnabled("jabra_window", false)) {
            AppLog.msg("Window not active");
            AppLog.msg("======= END");
        } else if (!ActivityWatcher.isApplicationVisible() && startedRinging) {
            App.getContext().startService(new Intent(App.getContext(), EnchantedOverlay.class));
            AppLog.msg("Overlay service was started");
            AppLog.msg("======= END");
        } else {
            AppLog.msg(!mRingingPrimary, !mRingingSecondary, ActivityWatcher.isApplicationVisible());
            // Reached when the preference is on and either nothing just began ringing or the app
            // is visible. For example, a primary ring that stops while the secondary still rings
            // leaves the overlay running.
            if ((!mRingingPrimary && !mRingingSecondary) || ActivityWatcher.isApplicationVisible()) {

                App.getContext().stopService(new Intent(App.getContext(), EnchantedOverlay.class));
                AppLog.msg("Overlay service was stopped");
                AppLog.msg("======= END");
            } else {
                AppLog.msg("Nothing happened");
                AppLog.msg("======= END");
            }
        }
    }
}
