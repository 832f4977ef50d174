/*
 * Robolectric tests of the ring on the main screen. Before each test the headset is remembered and
 * connected, and MainActivity is launched and drawn. Calls come from the simulated headset
 * service, and taps at angles on the ring answer, hold, resume, end or reject them. Each step is
 * checked through HeadsetStatus slot 2000 and the caller display. Further tests cover the battery
 * popup and the pairing wizard opened from WorkerAppActivity.
 */
package com.lanvobex.jabraconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanvobex.jabraconnect.activities.MainActivity;
import com.lanvobex.jabraconnect.activities.WorkerAppActivity;
import com.lanvobex.jabraconnect.activities.pairing.ActionSelectionActivity;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Call control: the ring on the main screen, driven by taps, with the headset service answering. */
@RunWith(RobolectricTestRunner.class)
public class CallControlTest {

    private final Phone phone = new Phone().installHeadsetService();

    @After
    public void leave() {
        phone.close();
    }
    private MainActivity main;

    @Before
    public void connectAndLaunch() {
        phone.rememberHeadset();
        phone.headset(2362, "SUPREME Office", "3.1", 80, true);
        main = phone.launch(MainActivity.class);
        // Drawing gives the ring its size; tapRing computes its tap point from getWidth and
        // getHeight, which are zero before layout.
        phone.draw(main);
    }

    /** A tap on the ring at that angle (degrees clockwise from the top), in the middle of the ring. */
    static void tapRing(Phone phone, Activity activity, float angle) {
        View ring = activity.findViewById(R.id.rcv_ring);
        double r = ring.getWidth() / 2 * 0.65;
        float x = (float) (ring.getWidth() / 2 + r * Math.sin(Math.toRadians(angle)));
        float y = (float) (ring.getHeight() / 2 - r * Math.cos(Math.toRadians(angle)));
        long t = SystemClock.uptimeMillis();
        ring.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ring.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        phone.settle();
        phone.draw(activity);
    }

    private String callerShown() {
        return ((TextView) main.findViewById(R.id.worker_caller_display)).getText().toString();
    }

    /**
     * Slot 2000 carries the call state, read as "ring", "active", "hold" or "idle" in these tests.
     */
    private String call() {
        return HeadsetStatus.getInstance().getLastData(2000);
    }

    @Test
    public void callFromRingingThroughAnswerHoldToEnd() {
        // With no call in progress the display shows "Headset connected" instead of a number.
        assertEquals("Headset connected", callerShown());
        phone.headsetService.incomingCall("+4511223344");
        phone.settle();
        phone.draw(main);
        assertEquals("ring", call());
        assertEquals("+4511223344", callerShown());

        // The same green spot cycles a call from ringing to active, then to hold and back to
        // active, depending on the state it is in.
        tapRing(phone, main, -15);  // green: answer
        assertEquals("active", call());
        assertEquals("+4511223344", callerShown());

        tapRing(phone, main, -15);  // green: hold
        assertEquals("hold", call());
        tapRing(phone, main, -15);  // green: take back
        assertEquals("active", call());

        // Ending the call returns the state to idle and the display to its no-call text.
        tapRing(phone, main, 45);   // red: end
        assertEquals("idle", call());
        assertEquals("Headset connected", callerShown());
    }

    @Test
    public void redRejectsARingingCall() {
        phone.headsetService.incomingCall("+4511223344");
        phone.settle();
        phone.draw(main);
        // On a ringing call the red spot rejects instead of ending, leaving the state idle.
        tapRing(phone, main, 45);
        assertEquals("idle", call());
    }

    @Test
    public void batteryTileShowsTalkTimeThatHidesAfterFourSeconds() throws Exception {
        // 180 degrees is the bottom of the ring, where the battery tile opens the talk-time popup.
        tapRing(phone, main, 180);
        final View popup = main.findViewById(R.id.rcv_battery_popup_layout);
        assertEquals(View.VISIBLE, popup.getVisibility());
        // Supreme: 330 min at full charge; 80 % gives 264 min, rounded down to 30 min steps
        assertEquals("Talk time remaining:\n4h",
                ((TextView) main.findViewById(R.id.rcv_battery_popup_text)).getText().toString());
        // The popup must turn GONE within 6 s. Each check advances the main looper by 400 ms
        // between two draws, so the hide delay passes in simulated time.
        assertTrue(phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                phone.draw(main);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
                phone.draw(main);
                return popup.getVisibility() == View.GONE;
            }
        }, 6000));
    }

    @Test
    public void olderCallScreenOpensThePairingWizard() {
        Activity worker = phone.launch(WorkerAppActivity.class);
        phone.draw(worker);
        // Permission is granted after drawing but before the tap, and the tap at 60 degrees on the
        // older call screen must start ActionSelectionActivity.
        phone.grant(android.Manifest.permission.ACCESS_FINE_LOCATION);
        tapRing(phone, worker, 60);
        Intent next = shadowOf(worker).getNextStartedActivity();
        assertEquals(ActionSelectionActivity.class.getName(), next.getComponent().getClassName());
    }
}
