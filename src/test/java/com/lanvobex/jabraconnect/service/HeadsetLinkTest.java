/*
 * Tests the app's link to the headset service. The Phone helper puts a headset in reach, and
 * settle() runs the queued messages between the app and the service. The test then reads what
 * arrived in the app's status store, the saved preferences, the notification or the latest toast.
 * status() builds the condition phone.waitFor polls when the app reaches a state only after a
 * delay, as in the search for a headset.
 */
package com.lanvobex.jabraconnect.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.lanvobex.jabraconnect.Phone;
import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.WidgetWorker;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HeadsetLinkTest {

    private final Phone phone = new Phone().installHeadsetService();

    @After
    public void leave() {
        phone.close();
    }

    /**
     * Compares with value on the left, so a key with no data yet gives false rather than throwing.
     */
    static Callable<Boolean> status(final int key, final String value) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return value.equals(HeadsetStatus.getInstance().getLastData(key));
            }
        };
    }

    @Test
    public void storedAddressConnectsAndRefreshes() throws Exception {
        // With the address remembered, the connection comes within one settle: "connected" under
        // key 1000 and the battery percent as text under key 0.
        phone.rememberHeadset();
        phone.headset(2362, "SUPREME Office", "3.1", 80, true);
        phone.settle();
        assertEquals("connected", HeadsetStatus.getInstance().getLastData(1000));
        assertEquals("80", HeadsetStatus.getInstance().getLastData(0));

        // The pid comes only on request; the model's pid arrives under key 9002 as a string.
        JabraServiceUtils.get("command_get_headset_id");
        phone.settle();
        assertEquals("2362", HeadsetStatus.getInstance().getLastData(9002));

        // registered (300): the service's own news reaches the app
        phone.headsetService.incomingCall("+4511223344");
        phone.settle();
        // incomingCall set the call status to 4, ringing, and the app reports it as "ring" under
        // key 2000, with the number under key 8.
        assertEquals("ring", HeadsetStatus.getInstance().getLastData(2000));
        assertEquals("+4511223344", HeadsetStatus.getInstance().getLastData(8));
    }

    @Test
    public void withoutStoredAddressTheSearchConnectsTheLinkedBondedHeadset() throws Exception {
        // With no address remembered, the first settle leaves the app disconnected. Only the
        // search that follows connects, within 10 s, and it stores the headset's address under
        // last_bt_address.
        phone.headset(2379, "MOTION Office", "1.30", 55, true);
        phone.settle();
        assertEquals("disconnected", HeadsetStatus.getInstance().getLastData(1000));
        assertTrue(phone.waitFor(status(1000, "connected"), 10000));
        assertEquals(Phone.HEADSET_ADDRESS, PreferenceManager.getDefaultSharedPreferences(phone.app)
                .getString("last_bt_address", null));
    }

    @Test
    public void searchLeavesAnUnlinkedHeadsetAlone() throws Exception {
        // The headset is not linked, and a second bonded device is added. The test waits until key
        // 3000 holds anything, then gives the search 2500 ms more before checking that nothing
        // connected.
        phone.headset(2379, "MOTION Office", "1.30", 55, false);
        phone.bond("00:11:22:33:44:55", "Car kit");
        assertTrue(phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return HeadsetStatus.getInstance().getLastData(3000) != null;
            }
        }, 10000));
        Thread.sleep(2500);
        phone.settle();
        assertEquals("disconnected", HeadsetStatus.getInstance().getLastData(1000));
    }

    private Notification notification() {
        // Looks the notification up by the id R.id.notification; it is null if the app never
        // posted one under that id.
        NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(R.id.notification);
    }

    @Test
    public void notificationShowsBatteryWhileConnected() throws Exception {
        phone.rememberHeadset();
        phone.headset(2362, "SUPREME Office", "3.1", 80, true);
        phone.settle();
        assertEquals(R.drawable.sb_75, notification().getSmallIcon().getResId());
        assertEquals("Headset battery: 80%", shadowOf(notification()).getContentText());
        assertEquals("Headset Companion", shadowOf(notification()).getContentTitle());
    }

    @Test
    public void notificationShowsDisconnectedWithoutHeadset() throws Exception {
        phone.rememberHeadset();
        phone.settle();
        assertEquals(R.drawable.notification_disconnected, notification().getSmallIcon().getResId());
        assertEquals(phone.app.getString(R.string.notification_disconnected),
                shadowOf(notification()).getContentText());
    }

    @Test
    public void oldFirmwareIsReported() throws Exception {
        phone.rememberHeadset();
        // Firmware "2.1" on this model brings the too-old toast, while "2.5" in the next test
        // brings no toast at all. Both tests fetch the pid first and then read the toasts.
        phone.headset(2362, "SUPREME Office", "2.1", 80, true);
        phone.settle();
        JabraServiceUtils.get("command_get_headset_id");
        phone.settle();
        assertEquals("The firmware of your Supreme is too old. Please update it.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void currentFirmwareIsNotReported() throws Exception {
        phone.rememberHeadset();
        phone.headset(2362, "SUPREME Office", "2.5", 80, true);
        phone.settle();
        JabraServiceUtils.get("command_get_headset_id");
        phone.settle();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void bootStartsConnectorAndWidget() {
        // The broadcast is limited to the app's own package; after settle() both the connector and
        // the widget update service are running.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(phone.app.getPackageName()));
        phone.settle();
        assertNotNull(phone.service(JabraServiceConnector.class));
        assertNotNull(phone.service(WidgetWorker.UpdateService.class));
    }
}
