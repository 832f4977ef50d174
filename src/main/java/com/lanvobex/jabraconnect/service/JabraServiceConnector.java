/*
 * Runs as a foreground Android service that binds to an external headset service and relays
 * commands and replies between the app and that service. Commands arrive as start intents carrying
 * string extras for command, type and data. onStartCommand turns each one into a numbered Message
 * sent through the bound Messenger, or answers it from cached state. Replies reach
 * ServiceRequestHandler on the main thread, which replaces the cached Headset, drives the
 * connection status through processConnectionStatus and passes each derived value to every
 * ServiceModule through fireEvent. While disconnected, a HeadsetSearcher offers addresses back
 * through onHeadsetFound, and a timeout thread asks for the configuration again if a connection
 * attempt stays in progress.
 */
package com.lanvobex.jabraconnect.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.gnnetcom.jabraservice.Headset;
import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.WidgetWorker;
import com.lanvobex.jabraconnect.activities.MainActivity;
import com.lanvobex.jabraconnect.config.Const;
import com.lanvobex.jabraconnect.config.Devices;
import com.lanvobex.jabraconnect.service.modules.BroadcastSender;
import com.lanvobex.jabraconnect.service.modules.HeadsetPositionChecker;
import com.lanvobex.jabraconnect.service.modules.HeadsetStatusUpdater;
import com.lanvobex.jabraconnect.service.modules.NotificationChanger;
import com.lanvobex.jabraconnect.service.modules.RingerPopupWatcher;
import com.lanvobex.jabraconnect.service.modules.ServiceModule;
import com.lanvobex.jabraconnect.service.modules.Vibrater;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.Preferences;
import com.lanvobex.jabraconnect.utils.VersionChecker;
import com.lanvobex.lib.utils.ObjectStringSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements IHeadsetFoundListener so that the HeadsetSearcher it creates in
 * startSearchingForHeadset can hand candidate addresses back through onHeadsetFound.
 */
public class JabraServiceConnector extends Service implements IHeadsetFoundListener {

	public static final String CLASS_NAME = "JabraServiceConnector";

    /**
     * Keys of the string extras read from every start intent. TAG_ACTION and TAG_DEVICE below are
     * read as ints, and only when the type extra equals TYPE_ACTION.
     */
    public static final String TAG_COMMAND = "cmd";
    public static final String TAG_TYPE = "type";
    public static final String TAG_DATA = "data";

    public static final String TAG_ACTION = "action";
    public static final String TAG_DEVICE = "device";
    public static final String TYPE_GET = "GET";
    public static final String TYPE_SET = "SET";
    public static final String TYPE_ACTION =  "ACTION";

    // Response control commands

    public static final String COMMAND_CONFIG = "cmd_config";
    /**
     * Values of the cmd extra. onStartCommand tests them in a chain of independent if blocks
     * rather than an else-if chain, so the order of those blocks is the order in which a command
     * is handled.
     */
    public static final String COMMAND_SOUND_PROFILE = "cmd_sndprf";
    public static final String COMMAND_ANC = "cmd_anc";
    public static final String COMMAND_FORCE_CONNECTION = "cmd_force_connection";
    public static final String COMMAND_BATTERY_LEVEL = "cmd_battery_level";
    public static final String COMMAND_GET_HEADSET_ID = "command_get_headset_id";
    public static final String COMMAND_GET_ADDRESS = "cmd_get_addr";
    public static final String COMMAND_SERVICE_GET = "cmd_service_get";
    public static final String COMMAND_MOTION_ANSWER = "command_motion_answer";
    public static final String COMMAND_MOTION_ECO = "command_motion_eco";
    public static final String COMMAND_MOTION_ENV = "command_motion_env";
    public static final String COMMAND_GET_CURRENT_STATUS_PRIMARY = "command_current_status";

    public static final String COMMAND_BOND = "command_bond";
    public static final String COMMAND_UNBOND = "command_unbond";
    public static final String COMMAND_PAUSE_PAIRING = "cmd_pause_pairing";
    public static final String COMMAND_PAIRING_MODE = "cmd_pairing";

    public static final String COMMAND_SET_NOTIFICATION_ICON = "command_notification_icon";
    public static final String COMMAND_SET_NOTIFICATION_TEXT = "command_notification_text";

    // Action message types

    public static final int ACTION_CALL_ANSWER = 400;
    /**
     * These are not translated: a TYPE_ACTION intent sends its TAG_ACTION int directly as
     * Message.what, with TAG_DEVICE as arg1, so these numbers are the message codes themselves.
     * ACTION_HEADSET_FOCUS_CHANGE is the one value that can instead be answered locally while
     * focus is faked.
     */
    public static final int ACTION_CALL_REJECT = 402;
    public static final int ACTION_CALL_ENDCALL = 404;
    public static final int ACTION_HEADSET_FOCUS_CHANGE = 406;
    public static final int ACTION_VOLUME_UP = 408;
    public static final int ACTION_VOLUME_DOWN = 410;
    public static final int ACTION_CALL_HOLD = 412;

	/**
	 * True only between the first onServiceConnected and the next unbind or disconnect.
	 * restartSelf, the pause-pairing command and onDestroy check it before calling unbindService.
	 */
	private boolean mBound = false;
    /**
     * Set when the binding connects and cleared in onServiceDisconnected. While null,
     * onStartCommand returns before any command that needs the bound service, and
     * sendServiceMessage fails into its NullPointerException path.
     */
    private Messenger mService = null;
	/**
	 * Set as replyTo on every outgoing message, so all replies come back to ServiceRequestHandler.
	 * It is built in a field initializer, so its Handler uses the looper of the thread that
	 * constructs the service.
	 */
	final Messenger mMessenger = new Messenger(new ServiceRequestHandler());
    /**
     * Written only by processConnectionStatus. It is read by the delayed 502 checks, by the
     * timeout thread and by every command that behaves differently when connected.
     */
    String mConnectionStatus = "";
    boolean mConnectionRetried = false;
    /**
     * mFocusedLocal records which phone the last reported focus belonged to. mFakeFocus,
     * recomputed on each status reply, makes focus-change actions toggle locally instead of going
     * to the bound service.
     */
    boolean mFocusedLocal = true;
    boolean mFakeFocus = false;
    /**
     * Address of the headset that was tried or connected last. It is loaded from preferences in
     * onCreate, sent with message 500 on connect, and saved back to preferences when a reply shows
     * the headset connected.
     */
    String mCurrentAddress = "xx:xx:xx:xx:xx:xx";
    /**
     * "0" marks the product id as unknown. It is reset to "0" when the status becomes disconnected
     * or in progress, and set from reply 117.
     */
    String mCurrentPID = "0";
    /**
     * The firmware version last reported. A reply fires a version event only when its version
     * differs from this field, so clearing it makes the next reply report and check the version
     * again.
     */
    String mCurrentVersion = "";
    /**
     * The last Headset snapshot received in any reply. The battery command reads it as a cache,
     * and the sound-profile command edits and resends it.
     */
    Headset mHeadset = new Headset();
    /**
     * Time in milliseconds of the last pairing pause; 0 means no pause. onHeadsetFound refuses
     * connections until Const.PAIRING_PAUSE_CONNECTION has passed since this time.
     */
    long mLastConnectionPause = 0;
    /**
     * Non-null while a headset search is running. It is created and cleared only inside runnables
     * posted to mHandler.
     */
    HeadsetSearcher mHeadsetSearcher;
    Handler mHandler = new Handler();
    /**
     * Receivers of every fireEvent call, in array order. The array stays empty until the end of
     * onCreate.
     */
    ServiceModule[] mModules = {};
    NotificationCompat.Builder builder;
    Notification mNotification;
    /**
     * Both icon and text are kept in fields because each notification command changes one of them
     * and rebuilds the whole notification from both.
     */
    int mNotificationIcon = R.drawable.notification_not_connected;
    String mNotificationText = "";
    PendingIntent mPendingNotificationIntent;
    NotificationManager mNotificationManager;

    public JabraServiceConnector() {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Sets up the foreground notification, starts binding to the headset service and creates the
     * modules that receive events. It stops at once when either disabling preference is set.
     */
    public void onCreate()
    {
        super.onCreate();
        AppLog.msg(CLASS_NAME, "Service creation");
        // onStartCommand checks the same two preferences again. Here they stop the service before
        // any notification, binding or module is set up.
        if(Preferences.isEnabled("connectivity_offline",false) || Preferences.isEnabled("service_disabled",false))            {
            stopSelf();
            return;
        }
        // The all-zero default is the value onServiceConnected treats as "no saved headset", so a
        // first run starts searching instead of connecting.
        mCurrentAddress = PreferenceManager.getDefaultSharedPreferences(this).getString("last_bt_address", "00:00:00:00:00:00");

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Starts the widget update service alongside this one.
        startService(new Intent(this,WidgetWorker.UpdateService.class));

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP makes a tap on the notification reuse an open MainActivity
        // instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mPendingNotificationIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        builder = new NotificationCompat.Builder(this);

        mNotification = builder.setContentIntent(mPendingNotificationIntent)
                .setSmallIcon(mNotificationIcon)
                .setTicker(getString(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(mNotificationText)
                .build();

        // The same id is used here, in startForeground and in the two later rebuilds, so each
        // update replaces this notification instead of adding one.
        mNotificationManager.notify(R.id.notification,mNotification);
        startForeground(R.id.notification, mNotification);

        // The binding result arrives later through mConnection. Until the next statement runs,
        // mModules is still the empty array, so any event fired before it reaches no module.
        restartSelf();

        mModules = new ServiceModule[]
                {
                        new Vibrater(),
                        new HeadsetStatusUpdater(),
                        new BroadcastSender(),
                        new NotificationChanger(),
                        new RingerPopupWatcher(),
                        new HeadsetPositionChecker()
                };
    }

    /**
     * Drops any current binding and then binds again, provided VersionChecker accepts the
     * installed headset service; otherwise the whole service stops. A new binding leads to
     * onServiceConnected, which sends the stored address.
     */
    private void restartSelf()
    {
        if (mBound)
        {
            AppLog.msg(CLASS_NAME, "UNBINDING JABRA SERVICE (restart)");
            unbindService(mConnection);
            mBound = false;
        }
        if(VersionChecker.isJabraServiceVersionOk(this))
        {
            if (!mBound)
            {
                // Android from version 5 rejects binding with an implicit service intent, so the
                // action string is first resolved to an explicit component.
                if(bindService(createExplicitFromImplicitIntent(getApplicationContext(),new Intent("com.gnnetcom.jabraservice.JabraService")), mConnection, Context.BIND_AUTO_CREATE))
                    AppLog.msg(CLASS_NAME, "Service bound");
                else
                    AppLog.msg(CLASS_NAME, "Service bounding error");
            } else
                sendServiceMessage(300);
        } else
        {
            stopSelf();
        }
    }

    /**
     * Resolves an implicit intent to one explicit service component. It returns a copy with the
     * component set only when exactly one installed service matches; zero or several matches give
     * null.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        // Retrieve the matching services
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        Intent explicitIntent = null;
        if ((resolveInfo != null) && (resolveInfo.size() == 1)) {
            ResolveInfo serviceInfo = resolveInfo.get(0);
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);

            explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);
        }

        return explicitIntent;
    }

    /**
     * Handles one command intent per call. Notification and forced-connection commands work
     * without a bound service; every later command needs mService to be set. START_STICKY asks the
     * system to restart the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_NOT_STICKY here keeps the system from restarting a service that the preferences
        // have disabled.
        if(Preferences.isEnabled("connectivity_offline",false) || Preferences.isEnabled("service_disabled",false))
        {
            stopSelf();
            return START_NOT_STICKY;
        }

        String cmd;
        String type;
        String data;

        // A null intent, missing extras or a missing command throws here; the command is skipped
        // and the service stays sticky.
        try
        {
            Bundle b = intent.getExtras();
            cmd   = b.getString(TAG_COMMAND);
            if (cmd == null) throw new NullPointerException("no command");
            type = b.getString(TAG_TYPE);
            data  = b.getString(TAG_DATA);
        }
        catch(java.lang.NullPointerException e)
        {
            AppLog.msg("System call without parameters");
            return START_STICKY;
        }

        if(cmd.equals(COMMAND_SET_NOTIFICATION_ICON))
        {
            assert type.equals(TYPE_SET);
            // data must be a decimal resource id; Integer.parseInt throws NumberFormatException
            // for anything else, and nothing in this method catches it.
            mNotificationIcon = Integer.parseInt(data);
            mNotification = builder.setContentIntent(mPendingNotificationIntent)
                    .setSmallIcon(mNotificationIcon)
                    .setTicker(getString(R.string.app_name))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(mNotificationText)
                    .build();
            mNotificationManager.notify(R.id.notification, mNotification);
        }

        if(cmd.equals(COMMAND_SET_NOTIFICATION_TEXT))
        {
            assert type.equals(TYPE_SET);
            mNotificationText = data;
            mNotification = builder.setContentIntent(mPendingNotificationIntent)
                    .setSmallIcon(mNotificationIcon)
                    .setTicker(getString(R.string.app_name))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(mNotificationText)
                    .build();
            mNotificationManager.notify(R.id.notification, mNotification);
        }

        // When unbound, this rebinds and onServiceConnected sends the address as the current one;
        // a wait here on the main thread would hold that callback back.
        if (cmd.equals(COMMAND_FORCE_CONNECTION))
        {
            assert type.equals(TYPE_SET);
            if (!mBound)
            {
                // Stored first so that the onServiceConnected call triggered by restartSelf sends
                // this address as the one to connect to.
                mCurrentAddress = data;
                restartSelf();
            }
            else
                sendServiceMessage(500, "com.gnnetcom.jabraservice.headsetaddress", data);

            // After 4000 ms, 502 is sent only if the status is still "connecting" or
            // "disconnected". The status is set to "connecting" just after this is posted.
            AppLog.msg("Delaying sending 502 for 4 seconds");
            // Posted to the main thread, where the replies and status changes are handled.
            mHandler.postDelayed(new Runnable()
            {
                public void run()
                {
                    if (mConnectionStatus.equals(ServiceModule.CONNECTION_IN_PROGRESS) || mConnectionStatus.equals(ServiceModule.CONNECTION_DISCONNECTED))
                    {
                        AppLog.msg("Connection status has not been changed, 4 seconds has passed");
                        sendServiceMessage(502);
                    }
                }
            }, Const.INTERNAL_DELAY_502);
            // Moving to in progress starts the timeout thread if none is running, resets the
            // product id and stops any search. If the status was already in progress, nothing
            // changes.
            processConnectionStatus(ServiceModule.CONNECTION_IN_PROGRESS);
            // Clearing the pause lets onHeadsetFound connect again at once, even right after a
            // pairing pause.
            mLastConnectionPause = 0;
        }

        // Without a bound Messenger, every remaining command is dropped and callers are told the
        // primary connection is disconnected. Pause-pairing, bonding and the local queries below
        // are dropped too.
        if (mService == null)
        {
            fireEvent(ServiceModule.TYPE_CONNECTION_PRIMARY, ServiceModule.CONNECTION_DISCONNECTED,true);
            return START_STICKY;
        }




        // A config request sent while not connected is ignored without any reply event.
        if((mConnectionStatus.equals(ServiceModule.CONNECTION_CONNECTED)) && (cmd.equals(COMMAND_CONFIG)))
        {
            assert type.equals(TYPE_GET);
            assert data.equals("");
            sendServiceMessage(110);
        }
        if(cmd.equals(COMMAND_SERVICE_GET))
        {
            // data is forwarded unchanged as a message code, so "112" sends message 112.
            // Non-numeric data throws NumberFormatException.
            sendServiceMessage(Integer.parseInt(data));
        }

        if(cmd.equals(COMMAND_SOUND_PROFILE)) //data = 1,2 or 3
        {
            if(type.equals(TYPE_GET))
            {
                if (mConnectionStatus.equals(ServiceModule.CONNECTION_CONNECTED))
                    sendServiceMessage(102);
                else
                {
                    fireEvent(ServiceModule.TYPE_SOUND_MODE,ServiceModule.NOT_SUPPORTED,true);
                }
            } else if(type.equals(TYPE_SET))
            {
                Headset h = mHeadset;

                // The profile is 1-based in the command and 0-based in the headset. For example,
                // data "2" stores soundMode 1, and a later reply with soundMode 1 is reported as
                // SOUND_MODE_P2.
                h.soundMode = Integer.parseInt(data) - 1;
                h.soundModeNumberParam = 1;

                // The whole cached Headset is sent with message 200, so fields other than the two
                // set above go back with whatever values the last reply held.
                Bundle b = new Bundle();
                b.putSerializable("com.gnnetcom.jabraservice.headset",h);
                sendServiceMessage(200,0, b);

            }
        }

        if(cmd.equals(COMMAND_MOTION_ANSWER))
        {
            if(type.equals(TYPE_GET))
            {
                if (mConnectionStatus.equals(ServiceModule.CONNECTION_CONNECTED))
                    sendServiceMessage(122);
                else
                {
                    fireEvent(ServiceModule.TYPE_MOTION_ANSWER_CALL,ServiceModule.NOT_SUPPORTED,true);
                }
            } else if(type.equals(TYPE_SET))
            {
                // Boolean.parseBoolean is true only for "true" in any case, so any other data
                // turns the feature off.
                boolean boolValue = Boolean.parseBoolean(data);
                // arg1 picks the feature bit and arg2 repeats that bit to enable it or gives 0 to
                // disable it: answer call uses bit 1, eco mode bit 2 and environment mode bit 4.
                // For example, disabling eco mode sends (214, 2, 0).
                sendServiceMessage(214, 1, (boolValue?1:0));


            }
        }
        if(cmd.equals(COMMAND_MOTION_ECO))
        {
            if(type.equals(TYPE_GET))
            {
                if (mConnectionStatus.equals(ServiceModule.CONNECTION_CONNECTED))
                    sendServiceMessage(122);
                else
                {
                    fireEvent(ServiceModule.TYPE_MOTION_ECO_MODE,ServiceModule.NOT_SUPPORTED,true);
                }
            } else if(type.equals(TYPE_SET))
            {
                boolean boolValue = Boolean.parseBoolean(data);
                sendServiceMessage(214, 2, (boolValue?2:0));

            }
        }
        if(cmd.equals(COMMAND_MOTION_ENV))
        {
            if(type.equals(TYPE_GET))
            {
                if (mConnectionStatus.equals(ServiceModule.CONNECTION_CONNECTED))
                    sendServiceMessage(122);
                else
                {
                    fireEvent(ServiceModule.TYPE_MOTION_ENVIR_MODE,ServiceModule.NOT_SUPPORTED,true);
                }
            } else if(type.equals(TYPE_SET))
            {
                boolean boolValue = Boolean.parseBoolean(data);
                sendServiceMessage(214, 4, (boolValue?4:0));

            }
        }

        if(cmd.equals(COMMAND_ANC))
        {
            if(mConnectionStatus.equals(ServiceModule.CONNECTION_CONNECTED))
            {
                if(type.equals(TYPE_GET))
                    sendServiceMessage(114);
                else if(type.equals(TYPE_SET))
                {
                    // The ANC level goes in arg1 with no bundle.
                    sendServiceMessage(208, Integer.parseInt(data), null);
                }
            }
            else
            {
                fireEvent(ServiceModule.TYPE_ANC_LEVEL,ServiceModule.NOT_SUPPORTED,true);
            }
        }
        if(cmd.equals(COMMAND_BATTERY_LEVEL))
        {
            if(mConnectionStatus.equals(ServiceModule.CONNECTION_CONNECTED))
            {
                assert type.equals(TYPE_GET);
                assert data.equals("");

                // A battery percentage of 0 is read as "not reported yet", so the value is
                // requested with 112 instead of being answered from the cache.
                if((mHeadset != null) && (mHeadset.batteryPercent != 0))
                {
                    fireEvent(ServiceModule.TYPE_BATTERY_LEVEL,""+mHeadset.batteryPercent,true);
                }
                else
                    sendServiceMessage(112);
            }
            else
                fireEvent(ServiceModule.TYPE_BATTERY_LEVEL,"0",true);
        }

        if(cmd.equals(COMMAND_GET_HEADSET_ID))
        {
            assert type.equals(TYPE_GET);

            // The id is requested only while connected and still unknown. Otherwise the cached
            // value is returned, which can be "0" when disconnected.
            if((mConnectionStatus.equals(ServiceModule.CONNECTION_CONNECTED)) && (mCurrentPID.equals("0")))
                sendServiceMessage(116);
            else
                fireEvent(ServiceModule.TYPE_HEADSET_ID, mCurrentPID,true);
        }


        if(cmd.equals(COMMAND_PAIRING_MODE))
        {
            assert type.equals(TYPE_SET);
            assert data.equals("");


            // Sends 506, waits one second on the calling thread, then sends COMMAND_PAUSE_PAIRING
            // through JabraServiceUtils.set.
            sendServiceMessage(506);
            try
            {
                Thread.sleep(1000);
            } catch (InterruptedException e)
            {
            }
            JabraServiceUtils.set(COMMAND_PAUSE_PAIRING, "");
        }

        if(cmd.equals(COMMAND_GET_ADDRESS))
        {
            assert type.equals(TYPE_GET);
            // Answered from the cached address without contacting the bound service, but only once
            // the mService check above has passed.
            fireEvent(ServiceModule.TYPE_BT_ADDR, mCurrentAddress,true);
        }

        if(cmd.equals(COMMAND_GET_CURRENT_STATUS_PRIMARY))
        {
            assert type.equals(TYPE_GET);
            fireEvent(ServiceModule.TYPE_CONNECTION_PRIMARY, mConnectionStatus,true);
        }

        if(cmd.equals(COMMAND_PAUSE_PAIRING))
        {
            assert type.endsWith(TYPE_SET);
            // Records the pause time that onHeadsetFound compares against, then drops the binding.
            mLastConnectionPause = System.currentTimeMillis();
            if (mBound)
            {
                AppLog.msg(CLASS_NAME, "UNBINDING JABRA SERVICE");
                unbindService(mConnection);
                mBound = false;
            }
        }

        if(cmd.equals(COMMAND_BOND))
        {
            assert type.endsWith(TYPE_SET);

            // The address goes first with 500, so the bonding request 510 and the unbonding
            // request 512 act on that headset. Their replies 511 and 513 are handled at the top of
            // ServiceRequestHandler.
            sendServiceMessage(500, "com.gnnetcom.jabraservice.headsetaddress", data);
            sendServiceMessage(510);
            stopSearchingForHeadset();
        }

        if(cmd.equals(COMMAND_UNBOND))
        {
            assert type.endsWith(TYPE_SET);

            sendServiceMessage(500, "com.gnnetcom.jabraservice.headsetaddress", data);
            sendServiceMessage(512);
            stopSearchingForHeadset();
        }

        // Checked independently of cmd: any intent whose type is TYPE_ACTION runs this block,
        // whatever its command.
        if(TYPE_ACTION.equals(type))
        {
            try
            {
                Bundle b = intent.getExtras();
                // Bundle.getInt returns 0 for a missing key, so an intent without these extras
                // sends message 0 with device 0.
                int action = b.getInt(TAG_ACTION);
                int device = b.getInt(TAG_DEVICE);

                AppLog.msg(CLASS_NAME, "Action execute: "+action+" : "+device);
                if((action == ACTION_HEADSET_FOCUS_CHANGE) && (mHeadset != null))
                {
                    // While focus is faked, each focus change is answered locally by alternating
                    // the reported focus. For example, with mFocusedLocal true it fires the remote
                    // device type and flips the flag; the next request fires "3" and flips it
                    // back.
                    if(!mFakeFocus)
                    {
                        AppLog.msg(CLASS_NAME, "Focus change");
                        sendServiceMessage(action, device, null);
                    } else
                    {
                        AppLog.msg(CLASS_NAME, "Fake focus - faking change");
                        if(mFocusedLocal)
                            fireEvent(ServiceModule.TYPE_FOCUSED_DEVICE, ""+mHeadset.deviceTypeRemote,true);
                        else
                            fireEvent(ServiceModule.TYPE_FOCUSED_DEVICE, "3",true);
                        mFocusedLocal = !mFocusedLocal;
                    }

                }
                else
                    sendServiceMessage(action,device, null);
            }
            catch(java.lang.NullPointerException e){}
        }
        return START_STICKY;
    }

    /**
     * Passes one event to every module in array order. The forced flag is handed through unchanged
     * for each module to interpret.
     */
    private void fireEvent(int event, String value, boolean forced)
    {
        for(ServiceModule module: mModules)
            module.onEvent(this, event, value, forced);
    }

    /**
     * These overloads fill in defaults (0 arguments, null bundle or a one-key bundle) and all end
     * in the four-argument version.
     */
    private void sendServiceMessage(int message, String key, String data)
    {
        Bundle b = new Bundle();
        b.putString(key, data);
        sendServiceMessage(message, 0, b);
    }

    private void sendServiceMessage(int message)
    {
        sendServiceMessage(message, 0, null);
    }

    private void sendServiceMessage(int message, int argument, Bundle bundle)
    {
        sendServiceMessage(message, argument, 0, bundle);
    }

    private void sendServiceMessage(int message, int argument, int argument2)
    {
        sendServiceMessage(message, argument, argument2, null);
    }

    /**
     * Builds and sends one Message. On failure the status becomes disconnected, which starts a
     * headset search, and restartSelf rebinds or stops the service.
     */
    private void sendServiceMessage(int message, int argument, int argument2, Bundle bundle)
    {

        AppLog.msg(CLASS_NAME, "Sending to SERVICE: ", message, "argument", argument, "argument2", argument2, "bundle", bundle);
        try
        {
            Message msg = Message.obtain(null, message, argument, argument2);
            // Without replyTo, the bound service would have no Messenger to send its reply to.
            msg.replyTo = mMessenger;
            msg.setData(bundle);
            mService.send(msg);
        }
        catch (RemoteException e)
        {
            processConnectionStatus(ServiceModule.CONNECTION_DISCONNECTED);
            AppLog.msg(CLASS_NAME, "sendServiceMessage failed", e);
            e.printStackTrace();
            restartSelf();
        }
        catch (NullPointerException e2)
        {
            processConnectionStatus(ServiceModule.CONNECTION_DISCONNECTED);
            AppLog.msg(CLASS_NAME, "sendServiceMessage failed", e2);
            e2.printStackTrace();
            restartSelf();
        }
    }

    /**
     * Called by HeadsetSearcher with a candidate address. An automatic find is ignored while a
     * connection is already in progress or established; a user-prompted find can still switch
     * headsets.
     */
    public void onHeadsetFound(String btaddress, boolean promptedUser)
    {
        if (!promptedUser && (mConnectionStatus.equals(ServiceModule.CONNECTION_IN_PROGRESS) || mConnectionStatus.equals(ServiceModule.CONNECTION_CONNECTED)))
        {
            AppLog.msg(CLASS_NAME, "Connection while connecting not supported");
            return;
        }

        // For example, with a pause recorded at time T, a connection is made only once the current
        // time passes T + Const.PAIRING_PAUSE_CONNECTION. mLastConnectionPause 0 lets every
        // connection through.
        if((mLastConnectionPause + Const.PAIRING_PAUSE_CONNECTION) < System.currentTimeMillis()) //1 minute pairing pause
        {
            AppLog.msg(CLASS_NAME, "Connecting to : " + btaddress);
            mCurrentAddress = btaddress;
            sendServiceMessage(500, "com.gnnetcom.jabraservice.headsetaddress", btaddress);

            // Only user-prompted connections schedule the 502 follow-up; automatic ones rely on
            // the timeout thread started by the status change below.
            if (promptedUser)
            {
                AppLog.msg("Delaying sending 502 for 4 seconds");
                // Posted to the main thread, where the replies and status changes are handled.
                mHandler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        if (mConnectionStatus.equals(ServiceModule.CONNECTION_IN_PROGRESS) || mConnectionStatus.equals(ServiceModule.CONNECTION_DISCONNECTED))
                        {
                            AppLog.msg("Connection status has not been changed, 4 seconds has passed");
                            sendServiceMessage(502);
                        }
                    }
                }, Const.INTERNAL_DELAY_502);
            }
            processConnectionStatus(ServiceModule.CONNECTION_IN_PROGRESS);
        } else
        {
            AppLog.msg(CLASS_NAME, "Connection to " + btaddress + " + not made - pairing pause");
        }
    }

    /**
     * Stops the search, tells the modules that both connections are down and releases the binding.
     * The events are fired while the modules still exist.
     */
    public void onDestroy()
    {

        AppLog.msg(CLASS_NAME, "Self destruction");

        stopSearchingForHeadset();
        fireEvent(ServiceModule.TYPE_CONNECTION_SECONDARY,ServiceModule.CONNECTION_DISCONNECTED,true);
        fireEvent(ServiceModule.TYPE_CONNECTION_PRIMARY,ServiceModule.CONNECTION_DISCONNECTED,true);
        if (mBound)
            unbindService(mConnection);
        super.onDestroy();
    }



    /**
     * Receives binding results. A first connection sends 300 and then connects to the stored
     * address or starts a search; a repeated callback while already bound only sends 300 again.
     */
    private final ServiceConnection mConnection = new ServiceConnection()
    {
        public static final String CLASS_NAME = "JabraServiceConnector.ServiceConnection";

        public void onServiceConnected(ComponentName className, IBinder service)
        {
            AppLog.msg(CLASS_NAME, "onServiceConnected");

            if(!mBound)
            {
                // mBound is set only after message 300 has been sent, so the check above still
                // sees a first connection while that message goes out.
                mService = new Messenger(service);

                sendServiceMessage(300);
                mBound = true;

                // BluetoothAdapter.checkBluetoothAddress accepts only upper-case hex pairs joined
                // by colons, so the all-zero default and malformed stored values both lead to the
                // disconnected branch, which starts a search.
                if ((!mCurrentAddress.equals("00:00:00:00:00:00")) && (BluetoothAdapter.checkBluetoothAddress(mCurrentAddress)))
                {
                    sendServiceMessage(500, "com.gnnetcom.jabraservice.headsetaddress", mCurrentAddress);
                    processConnectionStatus(ServiceModule.CONNECTION_IN_PROGRESS);
                } else
                    processConnectionStatus(ServiceModule.CONNECTION_DISCONNECTED);


            } else
            {
                sendServiceMessage(300);
            }

        }
        // Losing the bound service ends this service too: the foreground notification is removed
        // and stopSelf is called.
        public void onServiceDisconnected(ComponentName className)
        {
            AppLog.msg(CLASS_NAME, "onServiceDisconnected");
            mService = null;
            mBound = false;
            stopForeground(true);
            stopSelf();
        }
    };

    /**
     * Runs on the looper of the thread that created mMessenger. The order of checks matters:
     * bonding replies and ACL lists return early, replies showing a headset not connected return
     * after setting the status, and only the rest reach the per-reply switch.
     */
    class ServiceRequestHandler extends Handler
    {
        public void handleMessage(Message msg)
        {
            Bundle b = msg.getData();
            // arg1 and arg2 of each reply are read as a reply value and a status; a status of -1
            // is treated below as a disconnect.
            int reply = msg.arg1;
            int status = msg.arg2;
            Headset headset = (Headset)b.getSerializable("com.gnnetcom.jabraservice.headset");
            if (headset != null)
            {
                // Every reply that carries a headset replaces the cache, including bonding replies
                // that return early.
                mHeadset = headset;
                AppLog.msg(CLASS_NAME, "\n==================\n" + headset.toString() + "\n==================\n");
            }

            if((msg.what == 511) || (msg.what == 513))
            {
                if(headset != null)
                {
                    String value;
                    // Bonded values map 3, 2 and 1 to bonded, in progress and unbonding; any other
                    // value means not bonded. A bonding reply without a headset fires nothing.
                    switch (headset.bonded)
                    {
                        case 3:
                            value = ServiceModule.BONDING_BONDED;
                            break;
                        case 2:
                            value = ServiceModule.BONDING_IN_PROGRESS;
                            break;
                        case 1:
                            value = ServiceModule.BONDING_UNBONDING;
                            break;
                        default:
                            value = ServiceModule.BONDING_NONE;
                            break;
                    }
                    fireEvent(ServiceModule.TYPE_BONDING, value, true);
                }
                return;
            }


            // A reply of 111 always re-fires the primary status, because forceUpdate is true even
            // when the status is unchanged. When the headset is connected the method goes on, and
            // 111 is handled again in the switch below.
            if(msg.what == 111)
            {
                AppLog.msg(CLASS_NAME, "Sending out config reply");
                if(headset != null)
                {
                    if(!headset.connected.equals(Headset.ConnectStatus.CONNECTED))
                    {

                        if(headset.connected.equals(Headset.ConnectStatus.CONNECTING))
                            processConnectionStatus(ServiceModule.CONNECTION_IN_PROGRESS,true);
                        else
                            processConnectionStatus(ServiceModule.CONNECTION_DISCONNECTED,true);
                        return;
                    }

                    processConnectionStatus(ServiceModule.CONNECTION_CONNECTED,true);
                }
            }        

            if (msg.what == 509)
            {
                ArrayList<String> ids = b.getStringArrayList("com.gnnetcom.jabraservice.headset_acl_connected");
                // A reply without the list is treated as an empty one, so an event is still fired.
                if(ids == null)
                    ids = new ArrayList<String>();

                AppLog.msg("ACL connected:" + ids.size() + "," + ids);

                try
                {
                    // The list travels to the modules as a single string made by
                    // ObjectStringSerializer.
                    String output = ObjectStringSerializer.toString(ids);

                    fireEvent(ServiceModule.TYPE_ACL_DATA, output, true);
                } catch (IOException e)
                {
                    AppLog.msg("Serialization exception :(");
                }
                return;
            }

            // A reply without a headset is only logged here and carries on. In the switch, the
            // large case group then runs nothing and falls through into the 117 block, which also
            // needs a headset.
            if(headset == null)
                AppLog.msg(CLASS_NAME, "Headset as null received from service", "msg", msg.what, "reply", reply, "status", status);
            else
            {
                // Any headset that is not connected sets the status from its own state and stops
                // here, so every later use of headset inside the switch sees it connected.
                if (!headset.connected.equals(Headset.ConnectStatus.CONNECTED))
                {
                    if(headset.connected.equals(Headset.ConnectStatus.CONNECTING))
                        processConnectionStatus(ServiceModule.CONNECTION_IN_PROGRESS);
                    else
                        processConnectionStatus(ServiceModule.CONNECTION_DISCONNECTED);
                    return;
                } else
                {
                    processConnectionStatus(ServiceModule.CONNECTION_CONNECTED);
                }
            }

            //Whoa, disconnected
            if ((status == -1))
            {
                AppLog.msg(CLASS_NAME, "Status = disconnected");
                processConnectionStatus(ServiceModule.CONNECTION_DISCONNECTED);
                return;
            }
            else
            {
                // At this point a non-null headset is always connected, so this call leaves the
                // status unchanged.
                if (headset != null)
                    processConnectionStatus(ServiceModule.CONNECTION_CONNECTED);
            }
            // Each feature block below fires on a pair of reply codes, and its forced flag is true
            // only for the first code of the pair (for example 105 but not 203). The general
            // events are forced only for 601 and 111.
            switch (msg.what)
                {
                case 101:
                case 103:
                case 105:
                case 107:
                case 111:
                case 113:
                case 115:
                case 119:
                case 121:
                case 123:
                case 125:
                case 201:
                case 203:
                case 205:
                case 209:
                case 211:
                case 213:
                case 215:
                case 217:
                case 601:
                {
                    if (headset != null)
                    {
                        if(headset.connected == Headset.ConnectStatus.CONNECTED)
                        {
                            // A connected headset ends any search, and its address is saved so the
                            // next onCreate reconnects to it.
                            stopSearchingForHeadset();
                            mCurrentAddress = headset.bluetoothAddress;
                            PreferenceManager.getDefaultSharedPreferences(JabraServiceConnector.this).edit().putString("last_bt_address", mCurrentAddress).commit();
                        }
                        if(headset.connected == Headset.ConnectStatus.NOTCONNECTED)
                        {
                            processConnectionStatus(ServiceModule.CONNECTION_DISCONNECTED);
                        }
                        // An empty version is ignored. A new version fires event 4 and is compared
                        // with the minimum for the device looked up by mCurrentPID; until reply 117
                        // sets it, it is "0", and 117 has the version checked again.
                        if(!headset.version.trim().equals("") && !headset.version.equals(mCurrentVersion))
                        {
                            mCurrentVersion = headset.version;
                            fireEvent(ServiceModule.TYPE_VERSION, mCurrentVersion,true);
                            // mCurrentPID always holds digits here ("0" or a positive id from
                            // reply 117), so the parse succeeds. Devices.getDevice may return
                            // null, and then the minimum-version check is skipped.
                            Devices.Device minVersionDevice = Devices.getDevice(Integer.parseInt(mCurrentPID));
                            if(minVersionDevice != null)
                            {
                                if(VersionChecker.isHeadsetVersionTooOld(mCurrentVersion, minVersionDevice.minMayorVersion, minVersionDevice.minMinorVersion))
                                {
                                    // Three long toasts are queued one after another, so the
                                    // warning stays on screen about three times as long.
                                    for(int j = 0; j < 3; j++)
                                        Toast.makeText(JabraServiceConnector.this, String.format(getString(R.string.jabra_firmware_old), getString(minVersionDevice.name)), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        // The battery event is fired only for a positive percentage, and it is
                        // forced only for replies 113 and 111.
                        if (headset.batteryPercent > 0)
                            fireEvent(ServiceModule.TYPE_BATTERY_LEVEL, ""+headset.batteryPercent,((msg.what == 113) || (msg.what == 111)));

                        try{
                            if (headset.activeNoiseCancellationSupport.equals(Headset.Supported.YES))
                                fireEvent(ServiceModule.TYPE_ANC_LEVEL, headset.activeNoiseCancellationMin + "," + headset.activeNoiseCancellationGain + "," + headset.activeNoiseCancellationMax, (msg.what == 115) || (msg.what == 111));
                            else
                                fireEvent(ServiceModule.TYPE_ANC_LEVEL,Headset.Supported.UNKNOWN==headset.activeNoiseCancellationSupport? ServiceModule.UNKNOWN : ServiceModule.NOT_SUPPORTED,(msg.what == 115) || (msg.what == 111));
                        }catch(java.lang.NullPointerException n)
                        {
                            fireEvent(ServiceModule.TYPE_ANC_LEVEL, ServiceModule.UNKNOWN,(msg.what == 115) || (msg.what == 111));
                        }
                        if (headset.soundModeSupport == Headset.Supported.YES)
                        {
                            String returnValue = ServiceModule.UNKNOWN;
                            if(headset != null)
                            {
                                // The mode is mapped only when soundModeNumberParam is 1, the same
                                // value the sound-profile command sets before sending. Any other
                                // count leaves the result UNKNOWN, and an out-of-range mode falls
                                // back to P1.
                                if(headset.soundModeNumberParam == 1)
                                {
                                    switch(headset.soundMode)
                                    {
                                        case 0:
                                            returnValue = ServiceModule.SOUND_MODE_P1;
                                            break;
                                        case 1:
                                            returnValue = ServiceModule.SOUND_MODE_P2;
                                            break;
                                        case 2:
                                            returnValue = ServiceModule.SOUND_MODE_P3;
                                            break;
                                        default:
                                            returnValue = ServiceModule.SOUND_MODE_P1;
                                    }
                                }
                            }
                            fireEvent(ServiceModule.TYPE_SOUND_MODE, returnValue ,(msg.what == 103)||(msg.what == 111));
                        }
                        else
                            fireEvent(ServiceModule.TYPE_SOUND_MODE, ServiceModule.NOT_SUPPORTED,(msg.what == 103)||(msg.what == 111));
                        // Each remote connection state fires the matching secondary connection
                        // event.
                        switch(headset.connectedRemote)
                        {
                            case CONNECTED:
                                fireEvent(ServiceModule.TYPE_CONNECTION_SECONDARY, ServiceModule.CONNECTION_CONNECTED,(msg.what == 601)||(msg.what == 111));
                                break;
                            case CONNECTING:
                                fireEvent(ServiceModule.TYPE_CONNECTION_SECONDARY, ServiceModule.CONNECTION_IN_PROGRESS,(msg.what == 601)||(msg.what == 111));
                                break;
                            case NOTCONNECTED:
                                fireEvent(ServiceModule.TYPE_CONNECTION_SECONDARY, ServiceModule.CONNECTION_DISCONNECTED ,(msg.what == 601)||(msg.what == 111));
                                break;
                        }
                        // Call status 2 and 3 both count as hold, and 4 and 5 both count as ring.
                        // Other values fire no call event.
                        switch(headset.callStatus)
                        {
                            case 0:
                                fireEvent(ServiceModule.TYPE_CALL_PRIMARY, ServiceModule.CALL_IDLE, (msg.what == 601)||(msg.what == 111));
                                break;
                            case 1:
                                fireEvent(ServiceModule.TYPE_CALL_PRIMARY, ServiceModule.CALL_ACTIVE, (msg.what == 601)||(msg.what == 111));
                                break;
                            case 2:
                            case 3:
                                fireEvent(ServiceModule.TYPE_CALL_PRIMARY, ServiceModule.CALL_HOLD, (msg.what == 601)||(msg.what == 111));
                                break;
                            case 4:
                            case 5:
                                fireEvent(ServiceModule.TYPE_CALL_PRIMARY, ServiceModule.CALL_RING, (msg.what == 601)||(msg.what == 111));
                                break;
                        }
                        switch(headset.callStatusRemote)
                        {
                            case 0:
                                fireEvent(ServiceModule.TYPE_CALL_SECONDARY, ServiceModule.CALL_IDLE, (msg.what == 601)||(msg.what == 111));
                                break;
                            case 1:
                                fireEvent(ServiceModule.TYPE_CALL_SECONDARY, ServiceModule.CALL_ACTIVE, (msg.what == 601)||(msg.what == 111));
                                break;
                            case 2:
                            case 3:
                                fireEvent(ServiceModule.TYPE_CALL_SECONDARY, ServiceModule.CALL_HOLD, (msg.what == 601)||(msg.what == 111));
                                break;
                            case 4:
                            case 5:
                                fireEvent(ServiceModule.TYPE_CALL_SECONDARY, ServiceModule.CALL_RING, (msg.what == 601)||(msg.what == 111));
                                break;
                        }
                        // Caller ids are sent when non-empty or when the call is idle, so an idle
                        // state passes on the current, possibly empty, caller id.
                        if((headset.callCallerId.trim().equals("") == false) || (headset.callStatus == 0))
                            fireEvent(ServiceModule.TYPE_CALLER_ID_LOCAL, headset.callCallerId ,(msg.what == 601)||(msg.what == 111));

                        if((headset.callCallerIdRemote.trim().equals("") == false) || (headset.callStatusRemote == 0))
                            fireEvent(ServiceModule.TYPE_CALLER_ID_REMOTE, headset.callCallerIdRemote ,(msg.what == 601)||(msg.what == 111));

                        // Focus is faked when both phones are busy and at least one of them is ringing
                        mFakeFocus = false;
                        // mHeadset is the same object as headset here, because it was replaced at
                        // the top of the method. For example, with both phones connected,
                        // callStatus 4 and callStatusRemote 1: they are not both 1, neither is 0,
                        // and (4 & 4) + (1 & 4) = 4, so focus is faked. With statuses 2 and 3 the
                        // sum is 0, and focus is not faked.
                        if((mHeadset.connected == Headset.ConnectStatus.CONNECTED) && (mHeadset.connectedRemote == Headset.ConnectStatus.CONNECTED))
                            if((mHeadset.callStatus == 1) && (mHeadset.callStatusRemote == 1))
                                mFakeFocus = false;
                            else
                                if((mHeadset.callStatus == 0) || (mHeadset.callStatusRemote == 0))
                                    mFakeFocus = false;
                                else
                                    if(((mHeadset.callStatus & 4) + (mHeadset.callStatusRemote & 4)) > 0)
                                        mFakeFocus = true;

                        // A real focus report also resets mFocusedLocal, which sets where the
                        // local toggle starts the next time focus is faked. It is true only for
                        // targetPhone 3.
                        if(!mFakeFocus)
                        {
                            fireEvent(ServiceModule.TYPE_FOCUSED_DEVICE, "" + headset.targetPhone,(msg.what == 601)||(msg.what == 111));
                            mFocusedLocal = headset.targetPhone == 3;
                        }
                        // The remote device type is sent on every reply in this group, and the
                        // fake-focus toggle also uses it.
                        fireEvent(ServiceModule.TYPE_REMOTE_DEVICE, "" + headset.deviceTypeRemote,(msg.what == 601)||(msg.what == 111));



                        if(msg.what == 105
                        || msg.what == 203)
                        {
                            if(headset.intellitoneSupport == Headset.Supported.YES)
                                fireEvent(ServiceModule.TYPE_INTELLITONE_LEVEL ,""+headset.intelliTone,(msg.what == 105));
                            else
                                fireEvent(ServiceModule.TYPE_INTELLITONE_LEVEL,Headset.Supported.UNKNOWN==headset.intellitoneSupport? ServiceModule.UNKNOWN : ServiceModule.NOT_SUPPORTED,(msg.what == 105));


                        }
                        if(msg.what == 107
                        || msg.what == 205)
                        {
                            if(headset.muteReminderSupport == Headset.Supported.YES)
                                fireEvent(ServiceModule.TYPE_MUTE_REMINDER_TIME ,""+headset.muteReminder,(msg.what == 107));
                            else
                                fireEvent(ServiceModule.TYPE_MUTE_REMINDER_TIME,Headset.Supported.UNKNOWN==headset.muteReminderSupport? ServiceModule.UNKNOWN : ServiceModule.NOT_SUPPORTED,(msg.what == 107));
                        }

                        if (msg.what == 119 || msg.what == 211)
                        {
                            if(headset.busylightSupport == Headset.Supported.YES)
                                fireEvent(ServiceModule.TYPE_BUSYLIGHT_STATE, (headset.busylight > 0)? ServiceModule.ENABLED : ServiceModule.DISABLED,(msg.what == 119));
                            else
                                fireEvent(ServiceModule.TYPE_BUSYLIGHT_STATE,Headset.Supported.UNKNOWN==headset.busylightSupport? ServiceModule.UNKNOWN : ServiceModule.NOT_SUPPORTED,(msg.what == 119));

                        }
                        if (msg.what == 125 || msg.what == 217)
                        {
                            if(headset.autoRejectBgWaitingSupport == Headset.Supported.YES)
                                fireEvent(ServiceModule.TYPE_PRESENCE, (headset.autoRejectBgWaiting > 0)? ServiceModule.ENABLED : ServiceModule.DISABLED,msg.what == 125);
                            else
                                fireEvent(ServiceModule.TYPE_PRESENCE,Headset.Supported.UNKNOWN==headset.autoRejectBgWaitingSupport? ServiceModule.UNKNOWN : ServiceModule.NOT_SUPPORTED,msg.what == 125);
                        }
                        if (msg.what == 121 || msg.what == 213)
                        {
                            if(headset.voicepromptsSupport == Headset.Supported.YES)
                                fireEvent(ServiceModule.TYPE_VOICE_PROMPTS_STATE, (headset.voiceprompts > 0)? ServiceModule.ENABLED : ServiceModule.DISABLED,msg.what == 121);
                            else
                                fireEvent(ServiceModule.TYPE_VOICE_PROMPTS_STATE,Headset.Supported.UNKNOWN==headset.voicepromptsSupport? ServiceModule.UNKNOWN : ServiceModule.NOT_SUPPORTED,msg.what == 121);
                        }

                        if(msg.what == 123 || msg.what == 215)
                        {
                            // One motion reply updates all three motion settings, matching the
                            // single 122 request sent by the three motion GET commands.
                            if(headset.motionsensorSupport == Headset.Supported.YES)
                            {
                                fireEvent(ServiceModule.TYPE_MOTION_ANSWER_CALL, (headset.motionsensorAnswercall > 0)? ServiceModule.ENABLED : ServiceModule.DISABLED,(msg.what == 123));
                                fireEvent(ServiceModule.TYPE_MOTION_ECO_MODE, (headset.motionsensorEcoMode > 0)? ServiceModule.ENABLED : ServiceModule.DISABLED,(msg.what == 123));
                                fireEvent(ServiceModule.TYPE_MOTION_ENVIR_MODE, (headset.motionsensorEnvironmentalMode > 0)? ServiceModule.ENABLED : ServiceModule.DISABLED,(msg.what == 123));
                            }
                            else
                            {
                                fireEvent(ServiceModule.TYPE_MOTION_ANSWER_CALL, Headset.Supported.UNKNOWN==headset.motionsensorSupport? ServiceModule.UNKNOWN : ServiceModule.NOT_SUPPORTED,(msg.what == 123));
                                fireEvent(ServiceModule.TYPE_MOTION_ECO_MODE, Headset.Supported.UNKNOWN==headset.motionsensorSupport? ServiceModule.UNKNOWN : ServiceModule.NOT_SUPPORTED,(msg.what == 123));
                                fireEvent(ServiceModule.TYPE_MOTION_ENVIR_MODE, Headset.Supported.UNKNOWN==headset.motionsensorSupport? ServiceModule.UNKNOWN : ServiceModule.NOT_SUPPORTED,(msg.what == 123));
                            }
                        }



                        String value;
                        // The same bonding mapping as the 511/513 path is used, but the event is
                        // not forced because it comes with every general reply.
                        switch (headset.bonded)
                        {
                            case 3:
                                value = ServiceModule.BONDING_BONDED;
                                break;
                            case 2:
                                value = ServiceModule.BONDING_IN_PROGRESS;
                                break;
                            case 1:
                                value = ServiceModule.BONDING_UNBONDING;
                                break;
                            default:
                                value = ServiceModule.BONDING_NONE;
                                break;
                        }
                        fireEvent(ServiceModule.TYPE_BONDING, value, false);
                        break;
                    }
                }
                // Reached for reply 117 and, through fall-through, from the group above when no
                // headset came with the reply. A pid of 0 or less leaves the stored id unchanged.
                case 117:
                {
                    if (headset != null && headset.pid > 0)
                    {
                        // mHeadset was replaced by headset at the top of the method, so this reads
                        // the pid of the same reply.
                        mCurrentPID = "" + mHeadset.pid;
                        fireEvent(ServiceModule.TYPE_HEADSET_ID, mCurrentPID, true);
                        // The version came before the model was known: check it again for this model
                        mCurrentVersion = "";
                        // Message 110 is sent here so that a fresh reply arrives while
                        // mCurrentVersion is empty, and the version block runs with the new
                        // product id.
                        sendServiceMessage(110);
                    }
                    break;
                }
                // Codes not listed, including requests echoed back, are only logged, even after
                // the status handling above has run.
                default:
                    AppLog.msg(CLASS_NAME, "Unknown reply: " + msg.what);
                }
        }
    }

    /**
     * Shorthand that fires a status event only when the status actually changes.
     */
    private void processConnectionStatus(String status)
    {
        processConnectionStatus(status, false);
    }

    /**
     * Holds the current timeout thread. It is cleared only by the connected and disconnected
     * branches, so entering in progress again without one of those in between starts no new
     * thread.
     */
    Thread mConnectionTimeoutTread = null;
    /**
     * Sleeps for Const.CONNECTION_SLEEP, or less if interrupted, then asks for the configuration
     * again through JabraServiceUtils.get(110) if the status is still in progress. An interrupt
     * from a status change ends the sleep early, and the check then finds the status known.
     */
    Runnable mConnectionTimeoutRunnable = new Runnable()
    {
        public void run()
        {
            try
            {
                Thread.sleep(Const.CONNECTION_SLEEP);
            }
            catch (InterruptedException e)
            {

            }
            AppLog.msg("Connection timeout thread executing");
            if (mConnectionStatus.equals(ServiceModule.CONNECTION_IN_PROGRESS))
            {
                AppLog.msg("Connection timeout? Sending config request");
                JabraServiceUtils.get(110);
            } else
            {
                AppLog.msg("Connection state is known");
            }
        }
    };

    /**
     * Applies a new primary connection status: it records it, notifies the modules, and then
     * starts or stops the search and the timeout thread to match. The comparison ignores case, and
     * an unchanged status fires again only when forceUpdate is set.
     */
    private void processConnectionStatus(String status, boolean forceUpdate)
    {
        if(!status.equalsIgnoreCase(mConnectionStatus))
        {
            AppLog.msg("Setting connection status: ", status);
            mConnectionStatus = status;


            // Modules get the new status before the side effects below run, so any event those
            // side effects fire comes after it.
            fireEvent(ServiceModule.TYPE_CONNECTION_PRIMARY, status,true);
            if(status.equals(ServiceModule.CONNECTION_CONNECTED))
            {
                if (mConnectionTimeoutTread != null)
                {
                    // The interrupt wakes the timeout thread early. It then finds the status no
                    // longer in progress and sends nothing.
                    mConnectionTimeoutTread.interrupt();
                    mConnectionTimeoutTread = null;
                }
                stopSearchingForHeadset();
                // A fresh connection requests the configuration (110) and the battery level (112)
                // at once, so the modules are filled without waiting to be asked.
                sendServiceMessage(110);
                sendServiceMessage(112);
            } else
            if(status.equals(ServiceModule.CONNECTION_DISCONNECTED))
            {
                if (mConnectionTimeoutTread != null)
                {
                    mConnectionTimeoutTread.interrupt();
                    mConnectionTimeoutTread = null;
                }
                // Forgetting the product id and version makes the next connection fetch and check
                // both again.
                mCurrentPID = "0";
                startSearchingForHeadset();
                mCurrentVersion = "";

            } else
            if(status.equals(ServiceModule.CONNECTION_IN_PROGRESS))
            {
                // At most one timeout thread runs at a time; repeated in-progress states reuse the
                // pending one.
                if (mConnectionTimeoutTread == null)
                {
                    mConnectionTimeoutTread = new Thread(mConnectionTimeoutRunnable);
                    mConnectionTimeoutTread.start();
                }
                mCurrentPID = "0";
                AppLog.msg(CLASS_NAME, "Starting timeout timer");
                stopSearchingForHeadset();
            }

        } else
        {
            if (forceUpdate)
                fireEvent(ServiceModule.TYPE_CONNECTION_PRIMARY, status,true);
        }
    }

    /**
     * Advances an existing search to its next device on the calling thread; otherwise it posts the
     * creation of a new searcher to mHandler. A stop posted just before a call that continues a
     * search still runs afterwards and dismisses that searcher.
     */
    void startSearchingForHeadset()
    {
        AppLog.msg(CLASS_NAME, "Call for headset search...");
        if(mHeadsetSearcher != null)
        {
            AppLog.msg(CLASS_NAME, "Continuing search for headset");
            mHeadsetSearcher.processNextDevice();
        } else
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    AppLog.msg(CLASS_NAME, "Starting search for headset");
                    mHeadsetSearcher = new HeadsetSearcher(JabraServiceConnector.this, JabraServiceConnector.this);
                }
            });

        }
    }

    void stopSearchingForHeadset()
    {
        // Always posted rather than run directly, so it runs after any search start posted earlier
        // on the same handler. The field is cleared even when no searcher exists.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(mHeadsetSearcher != null)
                {
                    AppLog.msg(CLASS_NAME, "Stopping search for headset");
                    mHeadsetSearcher.dismiss();
                }
                mHeadsetSearcher = null;
            }
        });

    }


}
