/*
 * Turns headset voice recognition on and off for a Bluetooth headset. It picks one of three paths
 * by the running SDK level: SCO audio through AudioManager on the oldest level, and the
 * BluetoothHeadset API reached by reflection on the others. Each enable path stores the headset
 * handle, the chosen device or the AudioManager in static fields, and the matching disable path
 * reads them back and clears them, so disable must follow an enable on the same path. On the
 * reflection paths the start happens inside a dynamic-proxy service listener, and a refusal there
 * goes to the caller's fail callback instead of an exception. Reflection failures and runtime
 * errors are logged and rethrown wrapped in VoiceRecognitionException.
 */
package com.lanvobex.jabraconnect.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * All members are static, so there is one switch per process, and a second enable overwrites the
 * stored handle from the first.
 */
public class VoiceRecognitionSwitcher  {

    /**
     * Holds the BluetoothHeadset instance, either built by enableV9's constructor call or handed
     * to the V11 listener; while it is null the V9 and V11 disable paths throw "Was not enabled".
     */
    private static Object headsetObject;
    /**
     * The device that accepted startVoiceRecognition on the V11 path; disableV11 passes it back to
     * stopVoiceRecognition.
     */
    private static Object connectedDevice;

    /**
     * Set only by enableV8 and read by disableV8, which nulls it afterwards, so a repeated V8
     * disable only resets the field.
     */
    private static AudioManager audioManager;

    /**
     * Returned by isEnabled. enableV9 sets it once the headset is constructed, the V11 listener
     * sets it only when a device accepts, and the V9 and V11 disables clear it.
     */
    private static boolean enabled = false;

    /**
     * Dispatch on SDK_INT: above GINGERBREAD_MR1 uses V11, above FROYO uses V9, anything else uses
     * V8. For example, SDK_INT 10 is not above 10 but is above 8, so enableV9 runs. The V8 path
     * ignores failCallback.
     */
    public static void enable(Context context, Runnable failCallback) throws VoiceRecognitionException {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
            enableV11(context, failCallback);
        else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            enableV9(context, failCallback);
        else
            enableV8(context);
    }

    /**
     * Uses the same thresholds as enable, so the teardown matches the path that was started on
     * this device.
     */
    public static void disable() throws VoiceRecognitionException {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
            disableV11();
        else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            disableV9();
        else
            disableV8();
    }

    // For Android SDK 2.2 ==================================================
    
    private static void enableV8(Context context) {

        AppLog.msg("+@@ Using V8 method");
        // Kept in the field so that disableV8 stops SCO on the same AudioManager.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        AppLog.msg("+@@ SCO started");
        audioManager.startBluetoothSco(); // start broadcast from headset "ACTION_SCO_AUDIO_STATE_CHANGED"
    
    }
    
    private static void disableV8() {

        AppLog.msg("-@@ Using V8 method");
        
        // Null when enableV8 never ran; in that case only the reset below happens.
        if (audioManager != null) {
            AppLog.msg("Bluetooth SCO disabled");
            audioManager.stopBluetoothSco();
        }
        
        audioManager = null;
        
    }
    // ******************************************************************

    // Android SDK 2.3 & 2.3.3: the headset API is hidden and reached through reflection

    public static void enableV9(Context context, final Runnable failCallback) throws VoiceRecognitionException {

        AppLog.msg("+@@ Using V9 method");
        AppLog.msg("Enable");

        try {

            // Both classes are loaded by name, so if either is absent the call fails with
            // ClassNotFoundException, which is wrapped below.
            Class<?> headsetClass = Class.forName("android.bluetooth.BluetoothHeadset");
            Class<?> listenerClass = Class.forName("android.bluetooth.BluetoothHeadset$ServiceListener");
            // The dynamic proxy implements the listener interface, and every listener call goes
            // through invoke. Only onServiceConnected does work; every call returns null.
            Object proxyObject = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[] {listenerClass}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

                    if (method.getName().equals("onServiceConnected")) {
                        // method signature overridden
                        // void onServiceConnected()

                        // need to call startVoiceRecognition
                        Method methods[] = headsetObject.getClass().getDeclaredMethods();

                        // Looks for each declared startVoiceRecognition that returns primitive
                        // boolean, which skips overloads with other return types, and invokes each
                        // match with no arguments.
                        for (Method currentMethod : methods) {
                            if (!currentMethod.getName().equals("startVoiceRecognition"))
                                continue;
                            if (currentMethod.getGenericReturnType() != Boolean.TYPE)
                                continue;

                            AppLog.msg("Invoking startVoiceRecognition");
                            currentMethod.setAccessible(true);
                            // Reflection boxes the boolean. False means the system refused and
                            // failCallback runs, but "Ready" is still logged.
                            Boolean success = (Boolean) currentMethod.invoke(headsetObject);

                            if (!success) {
                                AppLog.msg("Fail from system (Voice recognition was disabled)");
                                failCallback.run();
                            }

                            AppLog.msg("Ready");

                        }
                    }
                    return null;
                }
            });

            //BluetoothHeadset(context, listener)
            Constructor<?> constructOptimer = headsetClass.getConstructor(new Class[] {Context.class, listenerClass});
            // The listener reads headsetObject, so this assignment has to be in place before
            // onServiceConnected is delivered. An exception thrown inside the constructor arrives
            // as InvocationTargetException.
            headsetObject = constructOptimer.newInstance(context, proxyObject);
        }
        // processing exceptions
        catch (NoSuchMethodException e) {
            AppLog.msg(e);
            throw new VoiceRecognitionException(e);
        } catch (InstantiationException e) {
            AppLog.msg(e);
            throw new VoiceRecognitionException(e);
        } catch (IllegalAccessException e) {
            AppLog.msg(e);
            throw new VoiceRecognitionException(e);
        } catch (InvocationTargetException e) {
            AppLog.msg(e);
            throw new VoiceRecognitionException(e);
        } catch (ClassNotFoundException e) {
            AppLog.msg(e);
            throw new VoiceRecognitionException(e);
        } catch (RuntimeException e) {
            // intercept runtime errors which may occur during call into hidden api
            // and pass them on wrapped as a checked exception
            AppLog.msg(e);
            throw new VoiceRecognitionException(e);
        }
        // Reached only when construction succeeded; whether recognition actually started is known
        // later, in the listener.
        enabled = true;

        AppLog.msg("Enable success");

    }

    public static void enableV11(Context context, final Runnable failCallback) throws VoiceRecognitionException {

        AppLog.msg("+@@ Using V11 method");
        AppLog.msg("Enable");

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        try {

            final Class<?> headsetClass = Class.forName("android.bluetooth.BluetoothHeadset");
            // On this path the listener is BluetoothProfile.ServiceListener, whose
            // onServiceConnected gets the profile id in args[0] and the headset proxy in args[1].
            Class<?> listenerClass = Class.forName("android.bluetooth.BluetoothProfile$ServiceListener");
            Object proxyObject = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[] {listenerClass}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

                    if (method.getName().equals("onServiceConnected")) {
                        // method signature overridden
                        // void onServiceConnected(int profile, BluetoothProfile proxy)

                        headsetObject = headsetClass.cast(args[1]);
                        AppLog.msg(headsetObject);

                        // getConnectedDevices and startVoiceRecognition are matched by name only;
                        // if a name occurs more than once, the last match in the array is used.
                        Method methods[] = headsetObject.getClass().getDeclaredMethods();

                        Method getConnectedDevices = null;
                        Method startVoiceRecognition = null;

                        for (Method currentMethod : methods) {

                            if (currentMethod.getName().equals("getConnectedDevices"))
                                getConnectedDevices = currentMethod;
                            else if (currentMethod.getName().equals("startVoiceRecognition"))
                                startVoiceRecognition = currentMethod;
                        }

                        // Devices are tried in list order. The first one for which
                        // startVoiceRecognition returns TRUE is stored, and the listener returns
                        // at once.
                        List<BluetoothDevice> connectedDevices = (List<BluetoothDevice>) getConnectedDevices.invoke(headsetObject);

                        for ( BluetoothDevice connectedDevice : connectedDevices) {

                            Boolean success = (Boolean) startVoiceRecognition.invoke(headsetObject, connectedDevice);

                            // Boolean.TRUE.equals also counts a null result as a refusal.
                            if (Boolean.TRUE.equals(success)) {
                                VoiceRecognitionSwitcher.connectedDevice = connectedDevice;
                                AppLog.msg("Voice recognition enabled");
                                enabled = true; return null;
                            }
                        }

                        // Reached when the device list is empty or every device refused.
                        AppLog.msg("No devices accepted voice recognition");
                        failCallback.run();

                    }
                    return null;
                }
            });

            Method getProfileProxy = null;
            // Only methods declared on the adapter's own runtime class are searched.
            Method[] methods = bluetoothAdapter.getClass().getDeclaredMethods();
            // The last declared method with this name is kept.
            for (Method currentMethod : methods) {
                if (currentMethod.getName().equals("getProfileProxy"))
                    getProfileProxy = currentMethod;
            }
            // Request a Headset proxy object, result sent to BluetoothProfile.ServiceListener
            getProfileProxy.invoke(bluetoothAdapter, context, proxyObject, BluetoothProfile.HEADSET);

        }
        // processing exceptions
        catch (ClassNotFoundException e) {
            AppLog.msg(e);
            throw new VoiceRecognitionException(e);
        } catch (InvocationTargetException e) {
            AppLog.msg(e);
            throw new VoiceRecognitionException(e);
        } catch (IllegalAccessException e) {
            AppLog.msg(e);
            throw new VoiceRecognitionException(e);
        } catch (RuntimeException e) {
            // intercept runtime errors which may occur during call into hidden api
            // and pass them on wrapped as a checked exception
            AppLog.msg(e);
            throw new VoiceRecognitionException(e);
        }

        // Logged once the proxy request has been made; connectedDevice and enabled are set later,
        // and only if a device accepts.
        AppLog.msg("Enable success");
    }

    public static void disableV9() throws VoiceRecognitionException {

        AppLog.msg("-@@ Using V9 method");
        AppLog.msg("Disable");

        try {
            // The throw still passes through finally, which leaves headsetObject null.
            if (headsetObject == null) {
                AppLog.msg("Was not enabled");
                throw new VoiceRecognitionException(new Throwable("Was not enabled"));
            }

            // One declared-method array serves two passes: first each boolean
            // stopVoiceRecognition, then each void method whose name starts with "close".
            // Recognition is therefore stopped before the headset is closed.
            Method[] noArgMethod = headsetObject.getClass().getDeclaredMethods();

            for (Method currentMethod : noArgMethod) {
                if (!currentMethod.getName().equals("stopVoiceRecognition"))
                    continue;
                if (currentMethod.getGenericReturnType() != Boolean.TYPE)
                    continue;
                currentMethod.setAccessible(true);
                AppLog.msg("Invoking stopVoiceRecognition");
                currentMethod.invoke(headsetObject);
            }

            for (Method currentMethod : noArgMethod) {
                if (!currentMethod.getName().startsWith("close"))
                    continue;
                if (currentMethod.getGenericReturnType() != Void.TYPE)
                    continue;
                currentMethod.setAccessible(true);
                AppLog.msg("Invoking close");
                currentMethod.invoke(headsetObject);

            }


        } catch (InvocationTargetException e) {
            AppLog.msg(e);
            throw new VoiceRecognitionException(e);
        } catch (IllegalAccessException e) {
            AppLog.msg(e);
            throw new VoiceRecognitionException(e);
        }
        finally {
            // Cleared whether the calls succeed or throw, so a repeated disable throws "Was not
            // enabled" and the next enable builds a fresh handle.
            headsetObject = null;
        }
        // Skipped when an exception propagates, so enabled keeps its earlier value in that case.
        enabled = false;

        AppLog.msg("Disable success");
    }

    public static void disableV11() throws VoiceRecognitionException {

        AppLog.msg("-@@ Using V11 method");
        AppLog.msg("Disable");


        try {
            // Both fields are needed because stopVoiceRecognition is called for the device that
            // accepted it.
            if (headsetObject == null || connectedDevice == null) {
                AppLog.msg("Was not enabled");
                throw new VoiceRecognitionException(new Throwable("Was not enabled"));
            }

            Method[] methods = headsetObject.getClass().getDeclaredMethods();

            Method stopVoiceRecognition = null;

            // As in enableV11, the last declared method with this name is used.
            for (Method currentMethod : methods) {
                if (currentMethod.getName().equals("stopVoiceRecognition"))
                    stopVoiceRecognition = currentMethod;
            }

            AppLog.msg("Invoking stopVoiceRecognition");
            stopVoiceRecognition.invoke(headsetObject, connectedDevice);

        } catch (InvocationTargetException e) {
            AppLog.msg(e);
            throw new VoiceRecognitionException(e);
        } catch (IllegalAccessException e) {
            AppLog.msg(e);
            throw new VoiceRecognitionException(e);
        }
        finally {
            // The proxy from getProfileProxy is handed back, also when no device accepted.
            if (headsetObject != null)
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, (BluetoothProfile) headsetObject);
            // Both fields are reset even after an error, so the next enable must obtain a new
            // profile proxy.
            headsetObject = null;
            connectedDevice = null;
        }
        enabled = false;

        AppLog.msg("Disable success");
    }

    /**
     * Logs the current state on every call before returning it.
     */
    public static boolean isEnabled() {
        AppLog.msg(" @@" + (enabled ? "Enabled" : "Disabled"));
        return enabled;
    }

    /**
     * Wraps each reflection or runtime failure raised in this class. The constructor is
     * package-private, so code outside this package can catch the exception but cannot create it.
     */
    public static class VoiceRecognitionException extends Exception {
        VoiceRecognitionException(Throwable cause) {
            super(cause);
        }
    }
}
