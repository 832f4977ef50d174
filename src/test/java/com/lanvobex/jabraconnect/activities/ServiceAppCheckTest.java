/*
 * Starts MainActivity on phones where the headset service app is missing or too old, and reads the
 * message of the alert dialog shown at start. Each test builds its own Phone, and
 * startAndReadDialog stores it in the field so leave() can close it. For a missing app the test
 * also checks that the service_disabled preference is set and that no JabraServiceConnector
 * service is running.
 */
package com.lanvobex.jabraconnect.activities;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.lanvobex.jabraconnect.Phone;
import com.lanvobex.jabraconnect.service.JabraServiceConnector;
import com.lanvobex.jabraconnect.utils.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The headset service app is checked at start; the yes path ends the process, so tests stop at the dialog. */
@RunWith(RobolectricTestRunner.class)
public class ServiceAppCheckTest {

    private Phone phone;

    @After
    public void leave() {
        phone.close();
    }

    private String startAndReadDialog(Phone phone) {
        // Assigned before launch, so leave() still closes this phone if an assertion below fails.
        this.phone = phone;
        phone.launch(MainActivity.class);
        // The latest dialog is cast to the framework AlertDialog; if start showed a different
        // dialog type, the cast fails.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void missingServiceAppAsksForItAndStopsTheConnector() {
        Phone phone = new Phone();
        assertTrue(startAndReadDialog(phone).contains("was not found on this phone. Open the store to get it?"));
        assertTrue(Preferences.isEnabled("service_disabled", false));
        assertNull(phone.service(JabraServiceConnector.class));
    }

    @Test
    public void tooOldServiceAppIsNamedSo() {
        // The service app is installed with the argument 1, which the start check reports as too
        // old.
        Phone phone = new Phone().installHeadsetService(1);
        assertTrue(startAndReadDialog(phone).contains("is too old. Open the store to get it?"));
    }
}
