/*
 * Walks the pairing wizard on a simulated phone: the ring tile on the main screen, the
 * ActionSelectionActivity router, search, pairing, the not-found manuals, and the second-device
 * reconnection. Each step is tested by launching the activity the previous one started, read
 * through next(), instead of going through a real back stack. pass() moves the main looper's clock
 * forward, and because this package is instrumented the wizard's wall-clock reads move with it.
 * connectedHeadset() polls until HeadsetStatus reports connected, so later steps build on a
 * headset the app already sees.
 */
package com.lanvobex.jabraconnect.activities.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gnnetcom.jabraservice.Headset;
import com.lanvobex.jabraconnect.Phone;
import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.activities.MainActivity;
import com.lanvobex.jabraconnect.service.JabraServiceConnector;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The pairing wizard. Its time-outs read the wall clock, which here follows the phone's clock
 * (instrumented package), so minutes can pass at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.lanvobex.jabraconnect.activities.pairing"})
public class PairingTest {

    private final Phone phone = new Phone().installHeadsetService();

    @After
    public void leave() {
        phone.close();
    }

    // An intent with a component names an activity; one without is an action, such as the
    // Bluetooth enable request, so its action string is returned. If nothing was started,
    // getComponent() is called on null and the test fails.
    private static String next(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
    }

    private static String title(Activity wizard) {
        return ((TextView) wizard.findViewById(R.id.wizard_header)).getText().toString();
    }

    // Idling for the given span runs every delayed main-thread task that falls due in it; settle()
    // then lets the follow-up work finish.
    private void pass(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        phone.settle();
    }

    private Headset connectedHeadset() throws Exception {
        phone.rememberHeadset();
        Headset h = phone.headset(2362, "SUPREME Office", "3.1", 80, true);
        // The poll stops at the 10000 limit passed to waitFor, and the assertion fails if the
        // status never reads connected.
        assertTrue(phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "connected".equals(HeadsetStatus.getInstance().getLastData(1000));
            }
        }, 10000));
        return h;
    }

    @Test
    public void ringTileAsksForLocationThenOpensTheWizard() {
        MainActivity main = phone.launch(MainActivity.class);
        // Drawing gives the ring its real size; without it the width and height are 0 and every
        // point below falls on the origin.
        phone.draw(main);
        View ring = main.findViewById(R.id.rcv_ring);
        // The tile point lies 65 % of half the width from the center, 60 degrees clockwise from
        // the top. For a 200 by 200 ring: x = 100 + 65·sin 60° ≈ 156.3 and y = 100 − 65·cos 60° =
        // 67.5.
        float x = ring.getWidth() / 2f + ring.getWidth() / 2f * 0.65f * (float) Math.sin(Math.toRadians(60));
        float y = ring.getHeight() / 2f - ring.getWidth() / 2f * 0.65f * (float) Math.cos(Math.toRadians(60));
        // a press on the tile that a parent takes over, then a tap near the middle in its direction:
        // neither opens anything
        float nearX = ring.getWidth() / 2f + (x - ring.getWidth() / 2f) * 0.1f;
        // Both near points lie 10 % of the way from the center toward the tile point, on the same
        // line; in the 200-pixel example that is about (105.6, 96.8).
        float nearY = ring.getHeight() / 2f + (y - ring.getHeight() / 2f) * 0.1f;
        ring.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        ring.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 5, android.view.MotionEvent.ACTION_CANCEL, x, y, 0));
        ring.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 6, android.view.MotionEvent.ACTION_DOWN, nearX, nearY, 0));
        ring.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 7, android.view.MotionEvent.ACTION_UP, nearX, nearY, 0));
        assertNull(shadowOf(main).getLastRequestedPermission());
        // A full down and up on the tile itself must request the permission with code 204 before
        // anything opens.
        ring.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        ring.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(204, shadowOf(main).getLastRequestedPermission().requestCode);
        // Granting the request lets the main screen go on to the router.
        phone.answerPermissionRequest(main, true);
        assertEquals(ActionSelectionActivity.class.getName(), next(main));
    }

    @Test
    public void routerPicksTheStep() throws Exception {
        // The router is checked three times in order: Bluetooth off leads to the system enable
        // request, Bluetooth on without a headset leads to the searcher, and a connected headset
        // leads to the second-device info screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, next(phone.launch(ActionSelectionActivity.class)));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        assertEquals(HeadsetSearcherActivity.class.getName(), next(phone.launch(ActionSelectionActivity.class)));
        connectedHeadset();
        assertEquals(DevicePairingInfoActivity.class.getName(), next(phone.launch(ActionSelectionActivity.class)));
    }

    @Test
    public void searchPairsTheHeadsetAndEndsHappy() {
        Headset h = phone.headset(2362, "SUPREME Office", "3.1", 80, false);
        // The headset starts with bonded at 0, and a finished pairing must leave it at 3, as
        // checked below.
        h.bonded = 0;
        phone.settle();
        HeadsetSearcherActivity search = phone.launch(HeadsetSearcherActivity.class);
        assertEquals("Find your headset", title(search));
        // An unrelated device is discovered first; the searcher must skip it, and the DEVICE extra
        // must carry only the headset address.
        phone.discover("00:11:22:33:44:55", "Car kit");
        phone.discover(Phone.HEADSET_ADDRESS, "SUPREME Office");
        // Two seconds of clock let the searcher's delayed step start the pairing activity.
        pass(2);
        Intent pairing = shadowOf(search).getNextStartedActivity();
        assertEquals(HeadsetPairingActivity.class.getName(), pairing.getComponent().getClassName());
        assertEquals(Phone.HEADSET_ADDRESS, pairing.getStringExtra("DEVICE"));

        // The pairing screen is launched with the searcher's own intent so that it receives the
        // DEVICE extra.
        HeadsetPairingActivity pair = phone.launch(HeadsetPairingActivity.class, pairing).get();
        assertEquals("Pairing SUPREME Office", title(pair));
        phone.settle();
        assertEquals(3, h.bonded);
        assertEquals(HeadsetHappyEndActivity.class.getName(), next(pair));
        assertEquals("connected", HeadsetStatus.getInstance().getLastData(1000));
        HeadsetHappyEndActivity end = phone.launch(HeadsetHappyEndActivity.class);
        assertEquals("Headset paired", title(end));
        assertEquals(View.VISIBLE, end.findViewById(R.id.wizard_button).getVisibility());
    }

    @Test
    public void nothingFoundInTimeOffersTheMiniManuals() {
        HeadsetSearcherActivity search = phone.launch(HeadsetSearcherActivity.class);
        // The clock is moved past the search time first; a later discovery of an unrelated device
        // then ends in the not-found screen.
        pass(301);
        phone.discover("00:11:22:33:44:55", "Car kit");
        assertEquals(HeadsetNotFoundActivity.class.getName(), next(search));

        HeadsetNotFoundActivity notFound = phone.launch(HeadsetNotFoundActivity.class);
        assertEquals("Headset not found", title(notFound));
        // Tapping the content box opens the manual selector; choosing one hides the selector and
        // swaps both the text and the picture to that manual.
        notFound.findViewById(R.id.wizard_content_box).performClick();
        assertEquals(View.VISIBLE, notFound.findViewById(R.id.wp_manual_selector).getVisibility());
        notFound.findViewById(R.id.wp_motion).performClick();
        assertEquals(View.GONE, notFound.findViewById(R.id.wp_manual_selector).getVisibility());
        assertEquals(phone.app.getString(R.string.pair_mini_manual_motion),
                ((TextView) notFound.findViewById(R.id.wizard_content)).getText().toString());
        assertEquals(R.drawable.wiz_motion_big,
                shadowOf(((ImageView) notFound.findViewById(R.id.wizard_image)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void secondDeviceIsPairedAndReported() throws Exception {
        Headset h = connectedHeadset();
        DevicePairingInfoActivity info = phone.launch(DevicePairingInfoActivity.class);
        info.findViewById(R.id.wizard_button_start).performClick();
        assertEquals(DeviceReconnectionActivity.class.getName(), next(info));

        // The connector is read before the reconnection screen starts, so assertSame can prove
        // that the same instance outlives the pause.
        JabraServiceConnector connector = phone.service(JabraServiceConnector.class);
        DeviceReconnectionActivity reconnect = phone.launch(DeviceReconnectionActivity.class);
        // the connector pauses: it lets the headset service go, and stays to keep its pause
        assertTrue(phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(phone.app).getBoundServiceConnections().isEmpty();
            }
        }, 5000));
        assertSame(connector, phone.service(JabraServiceConnector.class));
        // in pairing mode the headset pairs with the other phone
        h.connectedRemote = Headset.ConnectStatus.CONNECTED;
        phone.discover(Phone.HEADSET_ADDRESS, "SUPREME Office");
        // 21 seconds of clock pass while the headset reports the other phone as connected.
        pass(21);
        // the headset is forced back to this phone: the connector binds again without holding up
        // the main thread
        long handoff = System.nanoTime();
        phone.discover("00:11:22:33:44:55", "Car kit");
        // The discover call must return in under 4 seconds, 4 000 000 000 nanoseconds on the nano
        // clock.
        assertTrue(System.nanoTime() - handoff < 4000000000L);
        assertTrue(phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !shadowOf(phone.app).getBoundServiceConnections().isEmpty();
            }
        }, 5000));
        // 15 more seconds end the reconnection wait, after which the result screen must have been
        // started.
        pass(15);
        assertEquals(DeviceConnectionResultActivity.class.getName(), next(reconnect));

        DeviceConnectionResultActivity result = phone.launch(DeviceConnectionResultActivity.class);
        assertEquals("Second device connected", title(result));
    }

    @Test
    public void secondDeviceScreenLeftDuringTheWaitOpensNoResult() throws Exception {
        Headset h = connectedHeadset();
        // The controller is kept so the screen can be destroyed in the middle of the wait.
        ActivityController<DeviceReconnectionActivity> reconnect = phone.launch(DeviceReconnectionActivity.class, null);
        h.connectedRemote = Headset.ConnectStatus.CONNECTED;
        phone.discover(Phone.HEADSET_ADDRESS, "SUPREME Office");
        pass(21);
        phone.discover("00:11:22:33:44:55", "Car kit");
        // The screen is destroyed before the last 15 seconds pass, so the result step that falls
        // due then must not start an activity.
        reconnect.pause().stop().destroy();
        pass(15);
        assertNull(shadowOf(reconnect.get()).getNextStartedActivity());
    }

    @Test
    public void secondDeviceMissingIsReported() throws Exception {
        // A connected headset with no second device seen gives the not-connected title on the
        // result screen.
        connectedHeadset();
        DeviceConnectionResultActivity result = phone.launch(DeviceConnectionResultActivity.class);
        assertEquals("Second device not connected", title(result));
    }
}
