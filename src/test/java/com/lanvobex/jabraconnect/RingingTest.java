/*
 * Drives incoming calls from the headset service object and checks the floating popup window and
 * the phone's vibration. connected installs the service, remembers the headset, links it and
 * settles before each test, and leave closes the phone so no screen or service outlives it. ring
 * and headsetService.changed produce headset events, and JabraServiceUtils.action is called with
 * fixed arguments between steps. popup finds the window by a view that only it holds.
 */
package com.lanvobex.jabraconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.gnnetcom.jabraservice.Headset;
import com.lanvobex.jabraassist.activities.LocateActivity;
import com.lanvobex.jabraconnect.activities.MainActivity;
import com.lanvobex.jabraconnect.activities.ManPageActivity;
import com.lanvobex.jabraconnect.service.JabraServiceUtils;
import com.lanvobex.jabraconnect.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** A call rings while the app is not on screen: the popup over other apps, and the vibration. */
@RunWith(RobolectricTestRunner.class)
public class RingingTest {

    /**
     * JUnit builds a new instance for each test, so each test starts with a fresh Phone and reset
     * statics.
     */
    private final Phone phone = new Phone().installHeadsetService();
    private Headset headset;

    @Before
    public void connected() {
        phone.rememberHeadset();
        headset = phone.headset(2362, "SUPREME Office", "3.1", 80, true);
        phone.settle();
    }

    @After
    public void leave() {
        phone.close();
    }

    private View popup() {
        // Views added through the window manager, which is where the popup is placed over other
        // apps.
        ShadowWindowManagerImpl wm = Shadow.extract(phone.app.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            // Only the popup holds popup_close, so the first match is returned; null means no
            // popup is shown.
            if (v.findViewById(R.id.popup_close) != null) {
                return v;
            }
        }
        return null;
    }

    private void ring() {
        // No contact is added for this number, so a name lookup in Contacts returns no rows.
        phone.headsetService.incomingCall("+4511223344");
        phone.settle();
    }

    @Test
    public void popupComesWithTheRingAndGoesWhenAnswered() {
        Preferences.setEnabled("jabra_window", true);
        ring();
        // The popup comes with the overlay service running, found through Phone.service.
        assertNotNull(phone.service(EnchantedOverlay.class));
        assertNotNull(popup());
        // After this action the overlay must have stopped itself: settle destroys self-stopped
        // services, so service() gives null.
        JabraServiceUtils.action(400, 3);
        phone.settle();
        assertNull(phone.service(EnchantedOverlay.class));
        assertNull(popup());
    }

    @Test
    public void popupStaysWhenTheCallEndsAsTheSecondDeviceRings() {
        Preferences.setEnabled("jabra_window", true);
        ring();
        // one update of the headset: the caller on this phone hangs up, the PC rings
        headset.callStatus = 0;
        headset.connectedRemote = Headset.ConnectStatus.CONNECTED;
        headset.deviceTypeRemote = 0;
        headset.callStatusRemote = 4;
        phone.headsetService.changed();
        phone.settle();
        assertNotNull(phone.service(EnchantedOverlay.class));
        assertNotNull(popup());
    }

    @Test
    public void noPopupWhenSwitchedOff() {
        // The window setting is not enabled here, so a ring alone must show nothing.
        ring();
        assertNull(popup());
    }

    @Test
    public void popupClosesAndReturnsToTheApp() {
        Preferences.setEnabled("jabra_window", true);
        ring();
        popup().findViewById(R.id.popup_return_to_jabra).performClick();
        phone.settle();
        // The return button must start MainActivity and remove the popup.
        assertEquals(MainActivity.class.getName(),
                shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
        assertNull(popup());
    }

    @Test
    public void popupIsDraggedAndKeepsItsPlace() {
        Preferences.setEnabled("jabra_window", true);
        ring();
        View handle = popup().findViewById(R.id.popup_drag_handler);
        // The finger goes down at (5,5) and moves to (55,35), 50 right and 30 down, which is the
        // expected place when nothing was stored before.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 55, 35, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 55, 35, 0));
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) popup().getLayoutParams();
        assertEquals(50, at.x);
        assertEquals(30, at.y);
        // The new x is stored in the popup's preferences file.
        assertEquals(50, phone.app.getSharedPreferences("JabraFloatingWindow", 0).getInt("JabraFloatingWindowX", 0));

        popup().findViewById(R.id.popup_close).performClick();
        phone.settle();
        assertNull(popup());
        // After the close and this action, a new ring builds the popup again, and it must come
        // back at 50,30.
        JabraServiceUtils.action(402, 3);
        phone.settle();
        ring();
        at = (WindowManager.LayoutParams) popup().getLayoutParams();
        assertEquals(50, at.x);
        assertEquals(30, at.y);
    }

    @Test
    public void firstDragAfterARestartStartsWhereThePopupIs() {
        Preferences.setEnabled("jabra_window", true);
        // Stored place 0,100 plus a drag of 5,5 gives 5,105; starting from the constructor's reset
        // 10,10 would give 15,15.
        phone.app.getSharedPreferences("JabraFloatingWindow", 0).edit()
                .putInt("JabraFloatingWindowX", 0).putInt("JabraFloatingWindowY", 100).commit();
        ring();
        View handle = popup().findViewById(R.id.popup_drag_handler);
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 10, 0));
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) popup().getLayoutParams();
        assertEquals(5, at.x);
        assertEquals(105, at.y);
    }

    @Test
    public void noPopupOverTheAppsOwnScreens() {
        Preferences.setEnabled("jabra_window", true);
        // ManPageActivity is given its html extra and stays resumed while the phone rings.
        ActivityController<ManPageActivity> page = phone.launch(ManPageActivity.class,
                new Intent().putExtra("html", "pairing.html"));
        ring();
        assertNull(popup());
        JabraServiceUtils.action(402, 3);
        // The first screen is stopped before the second ring, so only LocateActivity is in front
        // then.
        page.pause().stop();
        phone.launch(LocateActivity.class);
        ring();
        assertNull(popup());
    }

    @Test
    public void phoneVibratesWhileTheSecondDeviceRings() {
        // Only vibration is enabled, and the ring is on the remote device, with no incomingCall on
        // this phone.
        Preferences.setEnabled("jabra_vibrate", true);
        Vibrator vibrator = (Vibrator) phone.app.getSystemService(Context.VIBRATOR_SERVICE);
        headset.connectedRemote = Headset.ConnectStatus.CONNECTED;
        headset.deviceTypeRemote = 0;
        headset.callStatusRemote = 4;
        phone.headsetService.changed();
        phone.settle();
        assertTrue(shadowOf(vibrator).isVibrating());
        // The pattern alternates wait and buzz: wait 25, buzz 100, wait 100, buzz 300, wait 1875,
        // 2400 ms a cycle; repeat index 0 replays it from the start until cancelled.
        assertArrayEquals(new long[]{25, 100, 100, 300, 1875}, shadowOf(vibrator).getPattern());
        assertEquals(0, shadowOf(vibrator).getRepeat());
        // This action must stop the vibration.
        JabraServiceUtils.action(400, 0);
        phone.settle();
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
