/*
 * Drives MainActivity's bottom options and checks which fragment sits in the R.id.host container,
 * which option is selected, and when the battery frame shows. launch() passes a null intent and
 * keeps the ActivityController so a test can recreate the activity. click() settles after each tap
 * so the fragment swap has run before shown() looks it up. The battery tests add the headset
 * before launch, or leave it out, and read the bar on the settings screen.
 */
package com.lanvobex.jabraconnect.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvobex.jabraconnect.Phone;
import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.fragments.AudioNotesFragment;
import com.lanvobex.jabraconnect.fragments.MainSettingsFragment;
import com.lanvobex.jabraconnect.fragments.ManualMenuFragment;
import com.lanvobex.jabraconnect.fragments.WorkerAppFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Phone phone = new Phone().installHeadsetService();

    @After
    public void leave() {
        phone.close();
    }

    /**
     * Returns the controller rather than the activity, because the restore test needs recreate().
     */
    private ActivityController<MainActivity> launch() {
        return phone.launch(MainActivity.class, null);
    }

    /**
     * Looks the fragment up by container id, not by tag, so it sees whichever fragment the last
     * transaction put in place.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.host);
    }

    /**
     * Without settle() the fragment swap may not have run yet, and shown() would still return the
     * previous fragment.
     */
    private void click(MainActivity main, int option) {
        main.findViewById(option).performClick();
        phone.settle();
    }

    @Test
    public void optionsSwitchTheScreen() {
        ActivityController<MainActivity> c = launch();
        MainActivity main = c.get();
        assertEquals("Headset Companion", main.getSupportActionBar().getTitle().toString());
        assertTrue(shown(main) instanceof WorkerAppFragment);
        assertTrue(main.findViewById(R.id.main_opt0).isSelected());
        // Option 3 is hidden on this screen, so no test taps it.
        assertEquals(View.GONE, main.findViewById(R.id.main_opt3).getVisibility());

        click(main, R.id.main_opt1);
        assertTrue(shown(main) instanceof MainSettingsFragment);
        assertTrue(main.findViewById(R.id.main_opt1).isSelected());
        assertTrue(!main.findViewById(R.id.main_opt0).isSelected());
        // The battery frame shows on the settings screen and is hidden again on the worker screen
        // at the end, so its visibility follows the chosen option.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_battery_frame).getVisibility());

        click(main, R.id.main_opt2);
        assertTrue(shown(main) instanceof AudioNotesFragment);
        click(main, R.id.main_opt4);
        assertTrue(shown(main) instanceof ManualMenuFragment);

        click(main, R.id.main_opt0);
        assertTrue(shown(main) instanceof WorkerAppFragment);
        assertEquals(View.GONE, main.findViewById(R.id.main_battery_frame).getVisibility());
    }

    @Test
    public void screenIsRestoredAfterRecreation() {
        ActivityController<MainActivity> c = launch();
        click(c.get(), R.id.main_opt4);
        // recreate() makes a new activity instance, so the chosen screen and its selected option
        // must come back from saved state, not from fields of the old one.
        c.recreate();
        phone.settle();
        assertTrue(shown(c.get()) instanceof ManualMenuFragment);
        assertTrue(c.get().findViewById(R.id.main_opt4).isSelected());
    }

    @Test
    public void batteryBarShowsTheLevelWhileConnected() {
        // The headset is set up with level 80 before launch, so the bar must show 80 as soon as
        // settings is opened.
        phone.rememberHeadset();
        phone.headset(2362, "SUPREME Office", "3.1", 80, true);
        MainActivity main = launch().get();
        click(main, R.id.main_opt1);
        assertEquals(80, ((ProgressBar) main.findViewById(R.id.main_battery_progressbar)).getProgress());
        assertEquals("Battery level", ((TextView) main.findViewById(R.id.main_battery_text)).getText().toString());
    }

    @Test
    public void batteryBarSaysNotConnectedWithoutHeadset() {
        MainActivity main = launch().get();
        click(main, R.id.main_opt1);
        // Without a headset the bar stays at 0 and the text switches to the not-connected message.
        assertEquals(0, ((ProgressBar) main.findViewById(R.id.main_battery_progressbar)).getProgress());
        assertEquals("Headset not connected", ((TextView) main.findViewById(R.id.main_battery_text)).getText().toString());
    }
}
