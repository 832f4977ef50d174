/*
 * Starts the headset connector service and the widget update service each time this receiver gets
 * a broadcast.
 */
package com.lanvobex.jabraconnect.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvobex.jabraconnect.WidgetWorker;
import com.lanvobex.jabraconnect.service.JabraServiceConnector;
import com.lanvobex.jabraconnect.utils.AppLog;

public class ServiceStarter extends BroadcastReceiver {

	public static final String CLASS_NAME = "ServiceStarter";
	
	@Override
	public void onReceive(Context context, Intent intent)	{				
		AppLog.msg(CLASS_NAME, "User detected! (He just started to use device)");
		// The intent's action is not checked, so any broadcast this receiver is registered for
		// starts both services.
		Intent startIntent = new Intent(context, JabraServiceConnector.class);
        context.startService(startIntent);
        Intent startWidgetworkerIntent = new Intent(context, WidgetWorker.UpdateService.class);
        context.startService(startWidgetworkerIntent);
	}
}
