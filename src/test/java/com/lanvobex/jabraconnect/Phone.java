/*
 * Sets up the device side that the app's Robolectric tests need. A new Phone resets the app's
 * static state, switches Bluetooth on, signs the app's package, answers phone-number lookups and
 * feeds the media player and microphone fixed data. Tests call installHeadsetService before
 * headset, because headset hands its device to the service instance installed there. Robolectric
 * only records started and stopped services, so settle drains those intents into the
 * ServiceControllers kept in mServices. Most helpers end with settle so each step finishes before
 * the test checks it. launch records screens so close can end them together with the services.
 */
package com.lanvobex.jabraconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.SparseArray;
import android.view.View;

import com.gnnetcom.jabraservice.Headset;
import com.gnnetcom.jabraservice.JabraService;
import com.lanvobex.jabraconnect.activities.CallLogActivity;
import com.lanvobex.jabraconnect.service.JabraServiceUtils;
import com.lanvobex.jabraconnect.service.modules.BroadcastSender;
import com.lanvobex.jabraconnect.service.modules.HeadsetPositionChecker;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;
import com.lanvobex.jabraconnect.utils.VersionChecker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The phone under Robolectric: what a phone does that Robolectric does not. It runs the services
 * that are started, carries the headset service app (its stand-in) and Bluetooth, and grants
 * permissions as a user would.
 */
public class Phone {

    /**
     * Package name under which installHeadsetService registers the package and its bindable
     * service component.
     */
    public static final String HEADSET_SERVICE_PACKAGE = "com.gnnetcom.jabraservice";
    /**
     * The one address that headset, bond and rememberHeadset share, so the stored address and the
     * bonded device match.
     */
    public static final String HEADSET_ADDRESS = "00:1A:7D:DA:71:13";

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service instance built by installHeadsetService, null until then; headset() and the
     * tests drive this object directly to report calls and changes.
     */
    public JabraService headsetService;
    /**
     * Services started through settle, one controller per service class; a later start of a
     * running class reuses its controller, and a stop or stopSelf removes it.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> mServices =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    /**
     * Every device bonded so far; the whole set goes to the adapter on each bond, so earlier bonds
     * stay visible.
     */
    private final Set<BluetoothDevice> mBonded = new HashSet<BluetoothDevice>();
    /**
     * Screens opened by launch, kept so close can end them.
     */
    private final List<ActivityController<? extends Activity>> mActivities =
            new ArrayList<ActivityController<? extends Activity>>();

    public Phone() {
        // every test is a fresh process: the app's process-wide state starts anew
        try {
            // The singleton is replaced with a new object built through its private no-argument
            // constructor, so no status from an earlier test carries over.
            Constructor<HeadsetStatus> c = HeadsetStatus.class.getDeclaredConstructor();
            c.setAccessible(true);
            setStatic(HeadsetStatus.class, "sInstance", c.newInstance());
            ((SparseArray<?>) getStatic(JabraServiceUtils.class, "mCommandFilter")).clear();
            ((SparseArray<?>) getStatic(BroadcastSender.class, "sValues")).clear();
            ((SparseArray<?>) getStatic(HeadsetPositionChecker.class, "sValues")).clear();
            setStatic(HeadsetPositionChecker.class, "sWasConected", false);
            CallLogActivity.mapZoomLevel = -1;
            setStatic(ActivityWatcher.class, "sActivitiesVisible", 0);
            setStatic(ActivityWatcher.class, "foreground", false);
            setStatic(ActivityWatcher.class, "lastActive", 0L);
            setStatic(WidgetWorker.class, "mActiveDevice", WidgetWorker.DEVICE_NONE);
            setStatic(WidgetWorker.class, "mProductType", -1);
            setStatic(WidgetWorker.class, "sUpdateGraphics", true);
            WidgetWorker.sApplicationForeground = false;
            // The overlay's static position starts at 10,10 in each test.
            setStatic(EnchantedOverlay.class, "mPositionX", 10);
            setStatic(EnchantedOverlay.class, "mPositionY", 10);
        } catch (Exception e) {
            // A renamed or missing field fails construction at once, instead of letting a test run
            // on stale values.
            throw new IllegalStateException(e);
        }
        // The adapter reports itself on from the start, so the app sees working Bluetooth.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // the other app's service is disconnected only when its process dies, not on an unbind
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Must run before any hosted screen is launched.
        hostedScreens();
        // the app is installed signed, as every app on a phone is
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082010a0282010100c0ffee")};
        // Registered for every activity the app creates; the pre-created callback runs before the
        // activity's onCreate.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle state) {
                // a hosted screen knows its host (Robolectric keeps its own parent)
                try {
                    Field parent = Activity.class.getDeclaredField("mParent");
                    parent.setAccessible(true);
                    // Only screens launched inside a host have mParent set; top-level screens are
                    // left without a parent in their shadow.
                    if (parent.get(activity) != null) {
                        shadowOf(activity).setParent((Activity) parent.get(activity));
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }

            public void onActivityCreated(Activity activity, Bundle state) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
        // NAMES is static, so contacts from an earlier test are dropped before the provider is
        // registered again.
        Contacts.NAMES.clear();
        // Registering under the contacts authority routes the app's contact queries to Contacts
        // below.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // the media player plays every file it is given: two seconds, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        // the microphone hears a quiet hum and gives its samples at their real pace (8 kHz)
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Fills the requested slice with samples alternating between +300 and -300, a
                // steady low-level signal.
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (i % 2 == 0 ? 300 : -300);
                }
                try {
                    // At 8 samples per millisecond, a read of 1600 samples sleeps 200 ms; reads of
                    // fewer than 8 samples still sleep 1 ms.
                    Thread.sleep(Math.max(1, size / 8));
                } catch (InterruptedException e) {
                    // An interrupted read returns 0 samples, so a recording thread being stopped
                    // gets no data from that read.
                    return 0;
                }
                return size;
            }
        });
    }

    /**
     * Screens hosted inside other screens (LocalActivityManager) are launched through the system
     * context, which asks the package manager for the SDK sandbox's package: there is none.
     */
    private static void hostedScreens() {
        try {
            // The system context's package manager wraps the IPackageManager it calls in its mPM
            // field; that field is swapped for a proxy around the same object.
            Context system = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext();
            PackageManager pm = system.getPackageManager();
            Field field = pm.getClass().getDeclaredField("mPM");
            field.setAccessible(true);
            final Object real = field.get(pm);
            Class<?> type = Class.forName("android.content.pm.IPackageManager");
            // The interface is loaded by name because it is not part of the public SDK.
            field.set(pm, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // Only this call gets a fixed answer without reaching the real manager.
                    if (method.getName().equals("getSdkSandboxPackageName")) {
                        return "";
                    }
                    try {
                        // Every other call goes to the real manager; unwrapping
                        // InvocationTargetException lets callers see the exception the manager
                        // itself threw.
                        return method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            }));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a static field by reflection, private ones included; the constructor uses it to reach
     * collections and clear them in place.
     */
    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Writes a static field by reflection, private ones included; boxed values such as false, 0 or
     * 0L are unboxed into primitive fields.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Installs the headset service app at that version, with its bindable service. */
    public Phone installHeadsetService(int versionCode) {
        // Only the package name and versionCode are set; the rest of PackageInfo keeps its
        // defaults.
        PackageInfo info = new PackageInfo();
        info.packageName = HEADSET_SERVICE_PACKAGE;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = HEADSET_SERVICE_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The component names the service class inside the other package, and the intent filter
        // lets a bind by that action string resolve to it.
        ComponentName cn = new ComponentName(HEADSET_SERVICE_PACKAGE, JabraService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
        shadowOf(app.getPackageManager()).addIntentFilterForService(cn,
                new IntentFilter("com.gnnetcom.jabraservice.JabraService"));
        // The service is created once here, and tests keep driving this same object through
        // headsetService.
        headsetService = Robolectric.buildService(JabraService.class).create().get();
        // Binding to that component returns this instance's binder, so the app talks to
        // headsetService and not to a newly built service.
        shadowOf(app).setComponentNameAndServiceForBindService(cn, headsetService.onBind(new Intent()));
        // Returns the phone so a field initialiser can chain it after the constructor.
        return this;
    }

    public Phone installHeadsetService() {
        // Installs at the version VersionChecker holds as its minimum.
        return installHeadsetService(VersionChecker.JABRA_SERVICE_MIN_VERSION);
    }

    /** A headset of that model, switched on, bonded with this phone and (aclConnected) linked. */
    public Headset headset(int pid, String name, String version, int battery, boolean aclConnected) {
        // Needs installHeadsetService first: headsetService is null before it, and serve would
        // then fail.
        Headset h = new Headset();
        h.bluetoothAddress = HEADSET_ADDRESS;
        h.pid = pid;
        h.version = version;
        h.batteryPercent = battery;
        h.bonded = 3;
        h.soundModeSupport = Headset.Supported.YES;
        h.soundModeNumberParam = 1;
        // Hands the headset and the link flag to the service object.
        headsetService.serve(h, aclConnected);
        // The device is bonded under the same address whether or not it is linked.
        BluetoothDevice device = bond(HEADSET_ADDRESS, name);
        if (aclConnected) {
            // the phone's hands-free profile has the headset connected
            BluetoothHeadset profile = Shadow.newInstanceOf(BluetoothHeadset.class);
            shadowOf(profile).addConnectedDevice(device);
            // Once this is registered, a getProfileProxy request for HEADSET is answered with this
            // profile, whose connected list holds the headset.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, profile);
        }
        return h;
    }

    /** The app connected to the headset before: it keeps its address. */
    public void rememberHeadset() {
        // commit writes synchronously, so the address is stored before the next settle or launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("last_bt_address", HEADSET_ADDRESS).commit();
    }

    public BluetoothDevice bond(String address, String name) {
        // Bluetooth devices compare by address, so bonding one address twice leaves one entry in
        // mBonded.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        mBonded.add(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(mBonded);
        return device;
    }

    /** The phone's contacts: name by phone number, for phone-number lookups. */
    public static class Contacts extends ContentProvider {
        /**
         * Static because the app's queries reach the provider object Robolectric builds, not this
         * Phone; addContact writes here and the constructor clears it.
         */
        static final Map<String, String> NAMES = new HashMap<String, String>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // An unknown number gives a cursor with the single DISPLAY_NAME column and no rows.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
            // A phone-lookup URI carries the number as its last path segment, returned decoded; it
            // must match the key given to addContact exactly, with no normalising.
            String name = NAMES.get(uri.getLastPathSegment());
            if (name != null) {
                cursor.addRow(new Object[]{name});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Type queries and writes are not answered: the provider only serves lookups.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    public void addContact(String name, String number) {
        // Keyed by number, so a second contact for the same number replaces the first.
        Contacts.NAMES.put(number, name);
    }

    /** A discovery run of the phone's Bluetooth sees that device (in pairing mode) and ends. */
    public void discover(String address, String name) {
        // The device is only named, not bonded, so it stays out of the adapter's bonded set.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // FOUND is sent before FINISHED, so receivers see the device before the run ends; settle
        // then delivers both and runs what they start.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        settle();
    }

    public void grant(String... permissions) {
        // Takes effect for later permission checks; it does not answer a request an activity has
        // already made.
        shadowOf(app).grantPermissions(permissions);
    }

    /** The user answers the permission request that the activity made last. */
    public void answerPermissionRequest(Activity activity, boolean allow) {
        // Needs an earlier permission request from this activity; without one, request is null.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Every permission in the request gets the same answer.
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            // Granting before the callback lets permission checks made inside
            // onRequestPermissionsResult see the new state.
            grant(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /** Runs started and stopped services and the main looper until nothing is pending. */
    @SuppressWarnings("unchecked")
    public void settle() {
        ShadowApplication shadow = shadowOf(app);
        boolean busy = true;
        // Rounds repeat while the last one started, stopped or self-stopped any service, since
        // each of those can post more work; round 501 fails.
        for (int round = 0; busy; round++) {
            if (round > 500) {
                throw new IllegalStateException("the phone does not settle");
            }
            busy = false;
            // Looper tasks run first, so the service intents they produce are collected in this
            // same round.
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> starts = new ArrayList<Intent>();
            List<Intent> stops = new ArrayList<Intent>();
            Intent next;
            // Both queues are drained fully before either is acted on.
            while ((next = shadow.getNextStartedService()) != null) {
                starts.add(next);
            }
            while ((next = shadow.getNextStoppedService()) != null) {
                stops.add(next);
            }
            // a running service that the app stopped and started again in this step ends first
            for (Intent started : starts) {
                // For a class with both a start and a stop this round, its stops are dropped and
                // the running instance destroyed, so the start below creates a new one through
                // controller; a class with a stop but no running instance keeps its stop for the
                // last loop.
                Class<?> type = serviceClass(started);
                boolean stopped = false;
                for (Iterator<Intent> it = stops.iterator(); it.hasNext(); ) {
                    if (serviceClass(it.next()) == type && mServices.containsKey(type)) {
                        it.remove();
                        stopped = true;
                    }
                }
                if (stopped) {
                    mServices.remove(type).destroy();
                }
            }
            for (Intent started : starts) {
                // busy is set even when controller returns null because the intent's class cannot
                // be resolved.
                busy = true;
                ServiceController<? extends Service> c = controller(started);
                if (c != null) {
                    // Each start passes flags 0 and start id 1, however many starts came before.
                    c.withIntent(started).startCommand(0, 1);
                }
            }
            // Iterates over a copy because entries are removed from mServices inside the loop.
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new HashMap<Class<?>, ServiceController<? extends Service>>(mServices).entrySet()) {
                // A service that called stopSelf is destroyed and forgotten, so a later start
                // creates it again.
                if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                    busy = true;
                    mServices.remove(e.getKey()).destroy();
                }
            }
            for (Intent stopped : stops) {
                busy = true;
                // A stop for a class that is not running finds no controller and is skipped,
                // though the round still counts as busy.
                ServiceController<? extends Service> c = mServices.remove(serviceClass(stopped));
                if (c != null) {
                    c.destroy();
                }
            }
        }
    }

    /** Settles until the condition holds, giving background threads real time; false on time-out. */
    public boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        // The condition is checked at least once, even with millis 0, and once more after the
        // deadline before false is returned.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            settle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Each miss sleeps 50 ms of real time, so a 200 ms wait checks the condition about
            // five times.
            Thread.sleep(50);
        }
    }

    /** The user opens that screen. */
    public <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        // setup takes the screen through create, start, post-create and resume and makes it
        // visible; settle then runs the services it started.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        mActivities.add(c);
        settle();
        return c;
    }

    public <T extends Activity> T launch(Class<T> type) {
        return launch(type, null).get();
    }

    /** The user leaves: screens close and the services end, so nothing of this run lives on. */
    public void close() {
        for (ActivityController<? extends Activity> c : mActivities) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the app itself
            }
        }
        // Services are destroyed only after the screens, and the map is cleared so service()
        // returns null afterwards.
        for (ServiceController<? extends Service> c : mServices.values()) {
            c.destroy();
        }
        mServices.clear();
        // Runs work posted by the teardown callbacks before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window, as the screen would; views that draw on demand update then. */
    public void draw(Activity activity) {
        // The frame takes the decor view's size; a zero width or height is raised to 1 because
        // Bitmap.createBitmap rejects zero sizes.
        View root = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        // Drawing calls onDraw down the view tree; settle then runs whatever those draws posted.
        root.draw(new Canvas(frame));
        settle();
    }

    /**
     * Only services started through settle are found; a service that is only bound, or has
     * stopped, gives null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> c = mServices.get(type);
        return c == null ? null : (T) c.get();
    }

    /**
     * Any failure, such as an intent without a component or a class not on the class path, gives
     * null.
     */
    private Class<?> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates the service on its first start only; later starts of a running class return the same
     * controller, so onCreate runs once per lifetime.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private ServiceController<? extends Service> controller(Intent intent) {
        Class type = serviceClass(intent);
        if (type == null) {
            return null;
        }
        ServiceController<? extends Service> c = mServices.get(type);
        if (c == null) {
            // The controller is built with the start intent and created at once; settle then sends
            // it the start command.
            c = Robolectric.buildService(type, intent).create();
            mServices.put(type, c);
        }
        return c;
    }
}
