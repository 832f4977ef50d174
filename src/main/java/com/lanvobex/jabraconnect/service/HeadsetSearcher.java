/*
 * Finds a supported headset and reports it to an IHeadsetFoundListener. The constructor asks the
 * service for a list of headset addresses; when that reply arrives, onACLDataUpdated() runs once.
 * It registers a Bluetooth receiver for connection and bond changes and, if the adapter is on,
 * scans the bonded devices on a new thread. Devices whose names contain an acceptable name go to
 * processDevice(), which reports one address found in the list per turn and queues the others.
 * processNextDevice() gives the queue another turn, and dismiss() stops further reports.
 */
package com.lanvobex.jabraconnect.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.lanvobex.jabraconnect.App;
import com.lanvobex.jabraconnect.config.Const;
import com.lanvobex.jabraconnect.config.Devices;
import com.lanvobex.jabraconnect.service.modules.ServiceModule;
import com.lanvobex.jabraconnect.utils.AppLog;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;
import com.lanvobex.lib.utils.ObjectStringSerializer;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Set;

/**
 * Searches for known headsets among the paired devices and listens for bluetooth connection changes.
 */
public class HeadsetSearcher implements Runnable {

    public final static String CLASS_NAME = "HeadsetSearcher";
    
    
    private BluetoothAdapter mBluetoothAdapter = null;
    private BroadcastReceiver mStatusReceiver = null;

    /**
     * Addresses waiting for a turn, oldest first and without duplicates; it is also the lock
     * shared by processDevice() and processNextDevice().
     */
    private final ArrayList<String> mFoundDevices = new ArrayList<String>();
    /**
     * Set once a headset is reported in the current turn. Only processNextDevice() clears it, so
     * until then every later device is queued.
     */
    private boolean mDeviceInfoSent = false;
    /**
     * Addresses from the service reply. processDevice() iterates it, so it must be set before
     * devices are processed, which onACLDataUpdated() ensures for the scan and receiver paths.
     */
    ArrayList<String> mACLHeadsets=null;

    boolean mInitialized = false;

    private IHeadsetFoundListener mHeadsetFoundListener;
    private HeadsetStatus.HeadsetStatusListener mAclListener;

    /**
     * Held softly: if the context has been reclaimed, the receiver is neither registered nor
     * unregistered.
     */
    private final SoftReference<Context> mContext;

    /**
     * Call to initial startup of application. Discovery could take much time.
     *
     * @param context  current context
     * @param listener listener to receive notifications about found headset
     */
    public HeadsetSearcher(Context context, IHeadsetFoundListener listener) {

        mHeadsetFoundListener = listener;
        mContext = new SoftReference<Context>(context);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        assert (mBluetoothAdapter != null): "Device does not support bluetooth";
        
        // The listener removes itself on the first type-3000 reply, so later replies are ignored.
        // dismiss() removes it when no reply came.
        HeadsetStatus.getInstance().registerListener(mAclListener = new HeadsetStatus.HeadsetStatusListener() {
			@Override
			public void onReceive(int request_type, String data) {
				try {
					if (request_type == ServiceModule.TYPE_ACL_DATA) {
						// Unregistered before parsing, so even a malformed reply ends the
						// listening. Parse failures are rethrown unchecked on the thread that
						// delivers the reply.
						HeadsetStatus.getInstance().unregisterListener(this);
						Object object = ObjectStringSerializer.fromString(data);
						if (object instanceof ArrayList<?>) {
							mACLHeadsets = (ArrayList<String>) object;
							onACLDataUpdated();
						}else{
							throw new IOException( "Serialized object is not in correct format");
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
				
			}
		});
        // Sends get request 508 after Const.INTERNAL_DELAY_ACL on a separate thread, so the
        // constructor returns at once; the listener above waits for the TYPE_ACL_DATA reply.
        new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					AppLog.msg("ACL request delay 4 seconds");
					Thread.sleep(Const.INTERNAL_DELAY_ACL);
					AppLog.msg("ACL request");
					JabraServiceUtils.get(508);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
        }).start();
    }
    
    private void onACLDataUpdated() {
    	
    	// mInitialized limits this to one run per searcher. A null listener means dismiss()
    	// already ran, so nothing is registered.
    	if (mInitialized)
    		return;
    	
    	mInitialized = true;

        if (mHeadsetFoundListener == null) {
            return;
        }

        // Registered before the enabled check, so connections made after Bluetooth is turned on
        // are still seen.
        registerBroadcastReceiver();

        SharedPreferences bt_pref = App.getContext().getSharedPreferences("BT_ENABLING", Context.MODE_PRIVATE);

        if (!mBluetoothAdapter.isEnabled() ) {
            AppLog.msg("Bluetooth disabled...");
            return;
        }

        bt_pref.edit().putBoolean("bt_checked", false).commit();

        AppLog.msg(CLASS_NAME, "Starting discovery");
        new Thread(this).start();
    }

    /**
     * Waits 2 seconds on a new thread before reading the name and bond state. A matching bonded
     * device goes to processDevice() with force set, so it is reported even when another headset
     * was already reported or it is missing from the service list.
     */
    private void handleFoundDevice(final BluetoothDevice device) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                }

                if (device.getName() != null) {
                    boolean eligibility = false;
                    // Case-insensitive substring match, e.g. the name "Foo X Pro" matches an
                    // accepted "x pro".
                    for (String accepted_bluetooth_name : Devices.getAcceptableNames()) {
                        if (device.getName().toLowerCase().contains(accepted_bluetooth_name.toLowerCase()))
                            eligibility = true;
                    }

                    if (eligibility) {
                        AppLog.msg(CLASS_NAME, "Found", device.getAddress());

                        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            AppLog.msg(CLASS_NAME, "Bounded: ", device.getAddress());
                            processDevice(device.getAddress(), true);
                        } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                            AppLog.msg(CLASS_NAME, "Still bounding???", device.getAddress());
                        } else {
                            AppLog.msg(CLASS_NAME, "Not bounded... Not interested...", device.getAddress());
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Register new BroadcastReceiver to receive device's change state
     * like Device connected / disconnected / bond changed
     */
    private void registerBroadcastReceiver() {
        // Only connection and bond-change events act, both through handleFoundDevice(); the two
        // disconnect actions are received and ignored.
        mStatusReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Device connected
                if (android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    AppLog.msg(CLASS_NAME, "Device connected");
                    handleFoundDevice(device);
                } else if (android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                    // Device disconnection was requested
                } else if (android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    // Device disconnected
                } else if (android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    // Device bond state changed
                    AppLog.msg(CLASS_NAME, "Device bound state changed");
                    handleFoundDevice(device);
                }
            }
        };

        Context context = mContext.get();
        if (context != null) {
            IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
            IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            IntentFilter filter4 = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

            // One receiver is registered once per filter, and a single unregisterReceiver() in
            // dismiss() removes all four registrations.
            context.registerReceiver(mStatusReceiver, filter1);
            context.registerReceiver(mStatusReceiver, filter2);
            context.registerReceiver(mStatusReceiver, filter3);
            context.registerReceiver(mStatusReceiver, filter4);
        }
    }

    /**
     * Search the bonded devices for acceptable headsets.
     */
    private void processKnownList() {
        if (mBluetoothAdapter.getState() == BluetoothDevice.BOND_BONDED) {
            Set<BluetoothDevice> bonded_devices = mBluetoothAdapter.getBondedDevices();

            for (BluetoothDevice device : bonded_devices) {
                if (device.getName() != null) {
                    AppLog.msg(CLASS_NAME, "Queuing: " + device.getName());

                    // break stops at the first matching name, so each bonded device is processed
                    // once; unlike the receiver path, these calls are not forced.
                    for (String accepted_bluetooth_name : Devices.getAcceptableNames()) {
                        if (device.getName() != null &&
                                device.getName().toLowerCase().contains(accepted_bluetooth_name.toLowerCase())) {
                            AppLog.msg(CLASS_NAME, "Found", device.getAddress());

                            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                                AppLog.msg(CLASS_NAME, "Bounded: ", device.getAddress());
                                processDevice(device.getAddress());
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Call if the previously found headset was processed and the next queued
     * headset should be processed. With an empty queue the searcher only listens passively.
     */
    public void processNextDevice() {

        AppLog.msg(CLASS_NAME, "Request to process next device");

        // Clearing mDeviceInfoSent opens a new turn in which one address from the service list can
        // be reported.
        synchronized (mFoundDevices) {
            mDeviceInfoSent = false;

            if (mFoundDevices.size() == 0) {
                AppLog.msg(CLASS_NAME, "Going to passive listening mode");
                return;
            }

            // Oldest queued address first. processDevice queues it again if it is not in the ACL
            // list, so each queued address gets one turn until one is reported.
            for (int turns = mFoundDevices.size(); turns > 0 && !mDeviceInfoSent; turns--) {
                // E.g. queue [A, B] with only B in the service list: A is removed and queued
                // again, giving [B, A]; then B is reported and the loop stops, leaving [A].
                String addr = mFoundDevices.remove(0);
                processDevice(addr);
            }
        }
    }

    /**
     * Release resources: drops the listeners and unregisters the broadcast receiver.
     */
    public void dismiss() {
        // Clearing the listener first makes any later processDevice() return without reporting or
        // queuing, and makes onACLDataUpdated() return before registering.
        mHeadsetFoundListener = null;
        HeadsetStatus.getInstance().unregisterListener(mAclListener);
        Context context = mContext.get();
        if (context != null && mStatusReceiver != null)
            try {
                // unregisterReceiver() throws IllegalArgumentException when the receiver was never
                // registered, e.g. when the context was gone at registration time.
                context.unregisterReceiver(mStatusReceiver);
            }catch (IllegalArgumentException e) {
                AppLog.msg("Status receiver was not registred");
            }
    }

    private void processDevice(String addr) {
        processDevice(addr, false);
    }

    /**
     * Looks addr up in mACLHeadsets, then works under the queue lock. If addr is in the list and
     * nothing was reported this turn, it is reported unforced. Otherwise it is reported with force
     * when force_if_registered is set, and it is queued unless it is already there.
     */
    private void processDevice(String addr, boolean force_if_registered) {

        AppLog.msg(CLASS_NAME, "Analyzing ", addr);

        // Read once, so a concurrent dismiss() cannot null it between the check and the call.
        final IHeadsetFoundListener listener = mHeadsetFoundListener;
        
        boolean seen_before = false;
        for(String headset_addr : mACLHeadsets) {
        	if (addr.equals(headset_addr)) {
        		seen_before = true;
        	}
        }

        AppLog.msg("SeenBefore", seen_before);
        
        synchronized (mFoundDevices) {
            if (listener == null) {
                AppLog.msg("HeadsetFoundListener is found");
                return;
            }

            // process only first device in. Use queue to pick rest devices but only one first found within current session.
            // real updating should follow after broadcasting. In case of failure call processNextDevice and continue search session or
            // go to receive mode
            if (!mDeviceInfoSent && seen_before) {
                mDeviceInfoSent = true;
                AppLog.msg(CLASS_NAME, "Processing", addr);
                listener.onHeadsetFound(addr, false);
            } else {
                // keep device in mind
                if (force_if_registered) {
                    AppLog.msg(CLASS_NAME, "Forced as priority device", addr);
                    listener.onHeadsetFound(addr, force_if_registered);
                }

                AppLog.msg(CLASS_NAME, "Queued", addr);

                // found stays true only when addr is not already queued, which keeps the queue
                // free of duplicates.
                boolean found = true;

                for (String log_addr : mFoundDevices) {
                    if (addr.equals(log_addr)) {
                        found = false;
                    }
                }
                if (found) {
                    mFoundDevices.add(addr);
                }
            }
        }
    }

    /**
     * Runs on the thread started by onACLDataUpdated(), which keeps the bonded-device scan off the
     * caller's thread.
     */
    @Override
    public void run() {
        // one more time iterate through list of paired devices to restore non-discovered device
        processKnownList();
    }
}
