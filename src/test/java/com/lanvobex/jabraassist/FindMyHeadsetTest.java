/*
 * Robolectric tests of the find-my-headset pins. Each test gets a simulated phone with the headset
 * service app and a remembered headset in reach. connect() waits for the link, and fix() feeds GPS
 * locations through the LocationManager shadow. The tests check the records in db_map_pins and
 * what LocateActivity, GooglePlayServicesTestActivity and LocateImageActivity show. Location
 * permission is granted per test, so its absence can be tested too.
 */
package com.lanvobex.jabraassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvobex.jabraassist.activities.GooglePlayServicesTestActivity;
import com.lanvobex.jabraassist.activities.LocateActivity;
import com.lanvobex.jabraassist.activities.LocateImageActivity;
import com.lanvobex.jabraconnect.Phone;
import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.activities.MainActivity;
import com.lanvobex.jabraconnect.service.JabraServiceUtils;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;
import com.lanvobex.jabraconnect.utils.PositionConverter;
import com.lanvobex.jabraconnect.utils.Preferences;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

/** Find my headset: pins where the headset connected and was lost, and the screens that show them. */
@RunWith(RobolectricTestRunner.class)
public class FindMyHeadsetTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own Phone, which
     * leave() closes afterwards.
     */
    private final Phone phone = new Phone().installHeadsetService();

    @After
    public void leave() {
        phone.close();
    }

    @Before
    public void headsetInReach() {
        phone.rememberHeadset();
        // 2362 is the headset number that later shows up in the pin's device-name field and on the
        // locate screen as "Supreme".
        phone.headset(2362, "SUPREME Office", "3.1", 80, true);
    }

    private void connect() throws Exception {
        // Waits up to 10 s for status slot 1000 to read "connected", and asserts on the result so
        // a timeout fails the test. It then requests the headset id and lets queued work finish.
        assertTrue(phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "connected".equals(HeadsetStatus.getInstance().getLastData(1000));
            }
        }, 10000));
        JabraServiceUtils.get("command_get_headset_id");
        phone.settle();
    }

    /**
     * Builds a GPS fix with accuracy 12 and the current time, delivers it through the shadow
     * LocationManager and settles. That accuracy is what the locate screen prints as "(12 m)".
     */
    private void fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        phone.settle();
    }

    private static List<DataRecord> pins() {
        return DataStore.getDB("db_map_pins").getRecords();
    }

    @Test
    public void connectAndLossLeavePinsWithThePositionOfAFix() throws Exception {
        phone.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        connect();
        // On connect a pin is written before any fix exists, with the _noloc type. The following
        // fix rewrites that same record in place, dropping the suffix, and the count stays at one.
        assertEquals(1, pins().size());
        assertEquals("pin_type_auto_connected_noloc", pins().get(0).get("db_map_pins_field_type"));
        fix(55.6761, 12.5683);
        DataRecord pin = pins().get(0);
        assertEquals("pin_type_auto_connected", pin.get("db_map_pins_field_type"));
        assertEquals("2362", pin.get("db_map_pins_field_dev_name"));
        // The latitude is stored in the field named phase_alpha and is checked after decoding with
        // PositionConverter, to within 1e-6.
        assertEquals(55.6761, PositionConverter.fromDatabase(pin.get("db_map_pins_field_phase_alpha")), 1e-6);

        phone.headsetService.linkLost();
        phone.settle();
        // After the link is lost, the next fix turns the single pin into a disconnected one
        // carrying the new longitude 12.6 in phase_gamma.
        fix(55.7000, 12.6000);
        // the newest pin of the headset replaces the older ones
        assertEquals(1, pins().size());
        pin = pins().get(0);
        assertEquals("pin_type_auto_disconnected", pin.get("db_map_pins_field_type"));
        assertEquals(12.6, PositionConverter.fromDatabase(pin.get("db_map_pins_field_phase_gamma")), 1e-6);
    }

    @Test
    public void withoutLocationPermissionThePinHasNoPosition() throws Exception {
        // Permission was never granted here, so the fix arrives but the pin keeps its _noloc type.
        connect();
        fix(55.6761, 12.5683);
        assertEquals("pin_type_auto_connected_noloc", pins().get(0).get("db_map_pins_field_type"));
    }

    @Test
    public void autosaveOffMakesNoPins() throws Exception {
        // With the find_my_jabra preference off, a completed connection must leave the store
        // empty.
        Preferences.setEnabled("find_my_jabra", false);
        connect();
        assertTrue(pins().isEmpty());
    }

    /**
     * Fetches the adapter's view for one position; simple_list_item_1 rows are TextViews, so the
     * cast holds.
     */
    private String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void locateScreenShowsThePinsAndFollowsNewOnes() throws Exception {
        phone.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // The screen is launched before connecting, so its rows can only arrive through the change
        // notification while it is shown.
        LocateActivity locate = phone.launch(LocateActivity.class);
        // LocateActivity sets a bare ListView as its content, which makes it the first child of
        // android.R.id.content.
        ListView list = (ListView) ((ViewGroup) locate.findViewById(android.R.id.content)).getChildAt(0);
        connect();
        assertEquals(1, list.getAdapter().getCount());
        // Before any fix the single row ends with the no-position text. The fix rewrites the same
        // row, which still counts as one, to start with name and wording and end with the
        // formatted position.
        assertTrue(row(list, 0).endsWith("Position not known"));
        fix(55.6761, 12.5683);
        assertEquals(1, list.getAdapter().getCount());
        String shown = row(list, 0);
        assertTrue(shown, shown.startsWith("Supreme\nConnected "));
        assertTrue(shown, shown.endsWith("55.67610, 12.56830 (12 m)"));
    }

    /**
     * Opens the ring pin on the main screen. The tap point is 42 degrees clockwise from the top at
     * 97 % of half the ring width, near the outer edge. That tap must start
     * GooglePlayServicesTestActivity, which is then launched with the same intent.
     */
    private GooglePlayServicesTestActivity openPin() {
        phone.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = phone.launch(MainActivity.class);
        phone.draw(main);
        View ring = main.findViewById(R.id.rcv_ring);
        // getWidth() / 2 is integer division, so a width of 401 gives 200 and r = 194.0.
        double r = ring.getWidth() / 2 * 0.97;
        float x = (float) (ring.getWidth() / 2 + r * Math.sin(Math.toRadians(42)));
        float y = (float) (ring.getHeight() / 2 - r * Math.cos(Math.toRadians(42)));
        // DOWN and UP at the same point, 10 ms apart, make a tap rather than a drag.
        ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        ring.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        Intent test = shadowOf(main).getNextStartedActivity();
        assertEquals(GooglePlayServicesTestActivity.class.getName(), test.getComponent().getClassName());
        return phone.launch(GooglePlayServicesTestActivity.class, test).get();
    }

    @Test
    public void ringPinOpensTheLocateScreenWhenPlayServicesAreThere() {
        // Registering a package named com.google.android.gms makes Play services look present; the
        // test screen must then start LocateActivity and finish itself.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(phone.app.getPackageManager()).installPackage(gms);
        GooglePlayServicesTestActivity test = openPin();
        assertEquals(LocateActivity.class.getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());
        assertTrue(test.isFinishing());
    }

    @Test
    public void missingPlayServicesShowTheErrorAndCloseWithIt() {
        // Without that package an error dialog must show, and dismissing it must finish the test
        // screen.
        GooglePlayServicesTestActivity test = openPin();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        error.dismiss();
        phone.settle();
        assertTrue(test.isFinishing());
    }

    @Test
    public void locateImageIsShown() throws Exception {
        // Writes a 64×48 JPEG to locate_image.jpg in the app's files directory;
        // LocateImageActivity must then show a drawable in its image view.
        FileOutputStream out = new FileOutputStream(phone.app.getFilesDir() + "/locate_image.jpg");
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        LocateImageActivity screen = phone.launch(LocateImageActivity.class);
        assertNotNull(((ImageView) screen.findViewById(R.id.map_locate_image)).getDrawable());
    }
}
