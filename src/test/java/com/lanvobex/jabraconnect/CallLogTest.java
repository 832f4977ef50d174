/*
 * Robolectric tests of the call log. Phone-state broadcasts are turned into records in callerDB,
 * and the tests check call type and location. Records written straight into the store then drive
 * the list screen and the map inside CallLogMapHandlerActivity. The list tests cover row content,
 * label layout, the call, SMS and delete actions. The map tests cover its centring, the grouping
 * of pins, the balloon and the screen listing a pin's calls.
 */
package com.lanvobex.jabraconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.lanvobex.jabraconnect.activities.AdditionalCallersActivity;
import com.lanvobex.jabraconnect.activities.CallLogMapHandlerActivity;
import com.lanvobex.jabraconnect.overlay.MyItemizedOverlay;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/** The call log: calls recorded from the phone's call states, the list and the map. */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

    private final Phone phone = new Phone().installHeadsetService();

    @After
    public void leave() {
        phone.close();
    }

    /**
     * Sends the broadcast the system uses for call state changes, with the state and an optional
     * number, then settles so the receivers have run before the asserts.
     */
    private void callState(String state, String number) {
        phone.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        phone.settle();
    }

    private static List<DataRecord> calls() {
        return DataStore.getDB("callerDB").getRecords();
    }

    @Test
    public void unansweredRingIsAMissedCall() {
        // Ringing followed straight by idle, with no off-hook in between, must store a single
        // record of callType "2".
        callState(TelephonyManager.EXTRA_STATE_RINGING, "+4511223344");
        callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(1, calls().size());
        DataRecord call = calls().get(0);
        assertEquals("+4511223344", call.get("callerNumber"));
        assertEquals("2", call.get("callType"));
    }

    @Test
    public void answeredCallKeepsWhereItWasTaken() {
        phone.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        callState(TelephonyManager.EXTRA_STATE_RINGING, "+4511223344");
        // The fix arrives after off-hook, while the call is active; at idle the call is stored as
        // callType "1" with that latitude, compared to within 1e-9.
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.6761);
        fix.setLongitude(12.5683);
        fix.setAccuracy(20);
        shadowOf((LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        phone.settle();
        callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        DataRecord call = calls().get(0);
        assertEquals("1", call.get("callType"));
        assertEquals(55.6761, Double.parseDouble(call.get("locLatitude")), 1e-9);
    }

    /**
     * Writes a call record directly, bypassing the phone states; a latitude and longitude of 0, 0
     * stand for a call without a place in the map tests.
     */
    private void storedCall(String number, int type, double latitude, double longitude) {
        DataStore store = DataStore.getDB("callerDB");
        DataRecord call = store.createRecord();
        call.put("callerNumber", number);
        call.put("callType", type);
        call.put("callTime", System.currentTimeMillis());
        call.put("locLatitude", latitude);
        call.put("locLongitude", longitude);
        store.putRecord(call, true);
    }

    /**
     * The host runs its screens as child activities. After one second of main-looper time and a
     * settle, the child registered as "map" is returned; the list views are looked up in it as
     * well.
     */
    private Activity openLog() {
        CallLogMapHandlerActivity host = phone.launch(CallLogMapHandlerActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        phone.settle();
        return host.getLocalActivityManager().getActivity("map");
    }

    private static View row(Activity log, int position) {
        ListView list = (ListView) log.findViewById(R.id.call_list);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listShowsTheCallWithItsActions() {
        callState(TelephonyManager.EXTRA_STATE_RINGING, "+4511223344");
        callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        phone.addContact("Anna", "+4511223344");
        Activity log = openLog();
        // One call gives three adapter entries because the list adds spacer rows, and the call
        // itself is at position 1.
        assertEquals(3, ((ListView) log.findViewById(R.id.call_list)).getAdapter().getCount());
        View call = row(log, 1);
        // The contact is added only after the call was logged, yet the row must show "Anna /
        // +4511223344".
        assertEquals("Anna / +4511223344", ((TextView) call.findViewById(R.id.call_view_name)).getText().toString());
        assertEquals(R.drawable.missed,
                shadowOf(((ImageView) call.findViewById(R.id.call_view_call_type)).getDrawable()).getCreatedFromResId());

        // each button shows its word, and a touch on the word reaches the button
        View button = call.findViewById(R.id.call_view_button_call);
        ViewGroup withLabel = (ViewGroup) button.getParent();
        assertEquals("Call", ((TextView) withLabel.getChildAt(1)).getText().toString());
        assertEquals("SMS", ((TextView) ((ViewGroup) call.findViewById(R.id.call_view_button_sms).getParent()).getChildAt(1)).getText().toString());
        assertEquals("Map", ((TextView) ((ViewGroup) call.findViewById(R.id.call_view_button_map).getParent()).getChildAt(1)).getText().toString());
        // Measuring at exactly 480 px wide with unbounded height, then laying out, gives real
        // positions to compare.
        call.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        call.layout(0, 0, 480, call.getMeasuredHeight());
        for (int id : new int[] {R.id.call_view_button_call, R.id.call_view_button_sms, R.id.call_view_button_map}) {
            View image = call.findViewById(id), word = ((ViewGroup) image.getParent()).getChildAt(1);
            // Each label must lie inside its image and be centred on it. The sums of left and
            // right are compared rather than the centres, so a tolerance of 2 allows one pixel of
            // offset.
            assertTrue(word.getLeft() >= image.getLeft() && word.getRight() <= image.getRight()
                    && word.getTop() >= image.getTop() && word.getBottom() <= image.getBottom());
            assertEquals(image.getLeft() + image.getRight(), word.getLeft() + word.getRight(), 2);
            assertEquals(image.getTop() + image.getBottom(), word.getTop() + word.getBottom(), 2);
        }
        long t = SystemClock.uptimeMillis();
        // A touch at (10, 10) in the label's container must press the button, showing that the
        // label does not take the touch.
        withLabel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(button.isPressed());
        button.performClick();
        Intent dial = shadowOf(phone.app).getNextStartedActivity();
        // The call button dials at once with ACTION_CALL and a tel: URI, and the SMS button opens
        // an sms: URI for the same number.
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:+4511223344", dial.getDataString());
        call.findViewById(R.id.call_view_button_sms).performClick();
        assertEquals("sms:+4511223344", shadowOf(phone.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void longPressDeletesTheCallAfterAsking() {
        storedCall("+4511223344", 3, 0, 0);
        Activity log = openLog();
        // A long press on the call's row must ask for confirmation. The positive button empties
        // the store and leaves no rows at all, spacer rows included.
        row(log, 1).performLongClick();
        phone.settle();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete this call from the log?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
        assertTrue(calls().isEmpty());
        assertEquals(0, ((ListView) log.findViewById(R.id.call_list)).getAdapter().getCount());
    }

    @Test
    public void mapTabStaysPutWhenTheNewestCallHasNoPlace() {
        storedCall("+4599887766", 3, 56.1629, 10.2039);
        storedCall("+4533445566", 1, 0, 0);
        Activity log = openLog();
        // Row 2 holds the older call, the one with a place, so its map button centres the map
        // there. Switching to the list and back must keep that centre even though the newest call
        // has no place.
        row(log, 2).findViewById(R.id.call_view_button_map).performClick();
        log.findViewById(R.id.call_log_button_list).performClick();
        log.findViewById(R.id.call_log_button_map).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        phone.settle();
        MapView map = (MapView) ((ViewGroup) log.findViewById(R.id.call_map)).getChildAt(0);
        // Map coordinates are in millionths of a degree, so 56.1629 becomes 56162900.
        assertEquals(56162900, map.getMapCenter().getLatitudeE6());
    }

    @Test
    public void mapPinOpensItsBalloonAndTheCallsAtThatSpot() {
        storedCall("+4533445566", 1, 0, 0);
        storedCall("+4599887766", 3, 56.1629, 10.2039);
        storedCall("+4511223344", 2, 55.6761, 12.5683);
        storedCall("+4522334455", 1, 55.6761, 12.5683);
        Activity log = openLog();
        row(log, 1).findViewById(R.id.call_view_button_map).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        phone.settle();

        MapView map = (MapView) ((ViewGroup) log.findViewById(R.id.call_map)).getChildAt(0);
        // The map button zooms the map to level 15 on the chosen call.
        assertEquals(15, map.getZoomLevel());
        // one pin for the three calls; the list's spacer rows and the call without a location have none
        int pins = 0;
        for (Overlay overlay : map.getOverlays()) {
            // Pins are counted across every MyItemizedOverlay on the map, since the calls may be
            // spread over several overlays.
            if (overlay instanceof MyItemizedOverlay) pins += ((MyItemizedOverlay) overlay).size();
        }
        assertEquals(1, pins);
        long t = SystemClock.uptimeMillis();
        // The tap is 5 px above the centre of the map. The marker is drawn with its bottom centre
        // on the pin's point, so with the map centred on the pin that spot hits the marker.
        float x = map.getWidth() / 2f;
        float y = map.getHeight() / 2f - 5;
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        phone.settle();

        // the pins were grouped when the map opened at zoom 3: all three calls lie within one box
        View balloon = map.getChildAt(map.getChildCount() - 1);
        assertEquals(View.VISIBLE, balloon.getVisibility());
        assertEquals("and 2 more calls",
                ((TextView) balloon.findViewById(R.id.balloon_view_more_info)).getText().toString());
        // A click on the balloon must start AdditionalCallersActivity; launching it with that
        // intent must show three rows, one per call at that spot.
        balloon.performClick();
        Intent more = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(AdditionalCallersActivity.class.getName(), more.getComponent().getClassName());

        Activity callers = phone.launch(AdditionalCallersActivity.class, more).get();
        ListView list = (ListView) ((ViewGroup) callers.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, list.getAdapter().getCount());
    }
}
