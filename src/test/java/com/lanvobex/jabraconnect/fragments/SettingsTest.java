/*
 * Exercises the settings screen against the headset service. serve() puts a headset in reach with
 * every optional feature supported. openSettings() opens the screen and waits until the model's
 * pid has reached the app's status store under key 9002. dragTabs() swipes the tab strip so the
 * next fragment container shows. toggle() waits for the status key that carries a switch's state,
 * then taps the switch with touch events; the test then checks the served Headset object, the
 * status store and the switch as the answer comes back. Each test instance builds its own Phone
 * and closes it afterwards.
 */
package com.lanvobex.jabraconnect.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.gnnetcom.jabraservice.Headset;
import com.lanvobex.jabraconnect.Phone;
import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.activities.MainActivity;
import com.lanvobex.jabraconnect.activities.SettingsFragmentActivity;
import com.lanvobex.jabraconnect.service.JabraServiceUtils;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;
import com.lanvobex.jabraconnect.utils.Preferences;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Settings per headset model, each switch going to the headset and back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Phone phone = new Phone().installHeadsetService();
    private MainActivity main;
    /**
     * The object the service answers from: fields the test sets here reach the app, and the app's
     * writes land here, so assertions read the headset's state directly. It stays null until
     * serve() runs, and openSettings() needs it.
     */
    private Headset headset;

    @After
    public void leave() {
        phone.close();
    }

    /** The headset in reach: bonded, linked, with all its features. */
    private Headset serve(int pid, String name) {
        // The feature flags are set after phone.headset() returns and still take effect, because
        // every answer copies the Headset as it is at that moment.
        phone.rememberHeadset();
        headset = phone.headset(pid, name, "9.9", 50, true);
        headset.voicepromptsSupport = Headset.Supported.YES;
        headset.motionsensorSupport = Headset.Supported.YES;
        headset.muteReminderSupport = Headset.Supported.YES;
        headset.busylightSupport = Headset.Supported.YES;
        headset.autoRejectBgWaitingSupport = Headset.Supported.YES;
        return headset;
    }

    /** Opens the settings and waits until the headset's model has set up the tabs. */
    private void openSettings() throws Exception {
        main = phone.launch(MainActivity.class);
        main.findViewById(R.id.main_opt1).performClick();
        assertTrue(phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // "" + pid turns the int into the string form the status store keeps, so 2379
                // becomes "2379". Calling equals on that side keeps a missing status from
                // throwing.
                return ("" + headset.pid).equals(HeadsetStatus.getInstance().getLastData(9002));
            }
        }, 5000));
    }

    private Fragment container(int n) {
        // Fragments are tagged with the string of their container's id, and the containers' ids
        // are taken as consecutive from fragment_container1. So n = 1 gives fragment_container1's
        // own tag, and n = 3 the id two past it.
        return main.getSupportFragmentManager().findFragmentByTag("" + (R.id.fragment_container1 + n - 1));
    }

    /** Drags the tab strip left by that many tabs. */
    private void dragTabs(int tabs) throws Exception {
        View strip = main.findViewById(R.id.tabs_switcher);
        // One tab is taken as 150 dp wide. At density 1.5 a tile is 225 px, so dragTabs(2) moves
        // the finger 450 px left from the strip's centre.
        float tile = 150 * strip.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        float x = strip.getWidth() / 2f;
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x - tabs * tile, 10, 0));
        // the finger rests before it lifts, so the strip does not fling on
        Thread.sleep(20);
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_MOVE, x - tabs * tile, 10, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x - tabs * tile, 10, 0));
        // settle() lets the strip snap and the new tab's fragment attach before the caller looks
        // it up.
        phone.settle();
    }

    /** Taps the switch once the headset's state for it (status key) has come. */
    private CompoundButton toggle(int id, final int key) throws Exception {
        assertTrue(phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A negative key skips the wait, for switches whose state the headset never
                // reports, such as the popup setting kept on the phone.
                return key < 0 || HeadsetStatus.getInstance().getLastData(key) != null;
            }
        }, 8000));
        CompoundButton button = (CompoundButton) main.findViewById(id);
        long t = SystemClock.uptimeMillis();
        // A down and an up at (5, 5), 50 ms apart, make a tap that goes through the view's touch
        // handling rather than performClick.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        phone.settle();
        return button;
    }

    /**
     * Looks the switch up again on every poll and counts a missing one as not yet matching; it
     * gives up after 8000 ms.
     */
    private boolean waitChecked(final int id, final boolean checked) throws Exception {
        return phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                CompoundButton b = (CompoundButton) main.findViewById(id);
                return b != null && b.isChecked() == checked;
            }
        }, 8000);
    }

    @Test
    public void motionHeadsetGetsItsFourTabs() throws Exception {
        serve(2379, "MOTION Office");
        openSettings();
        assertTrue(container(1) instanceof MotionSoundSettingsFragment);
        dragTabs(1);
        assertTrue(container(2) instanceof CallSettingsFragment);
        // Only the current tab's container is visible: after one drag, container 2 shows and
        // container 1 is gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_container2).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fragment_container1).getVisibility());
        dragTabs(1);
        assertTrue(container(3) instanceof BatterySettingsFragment);
        dragTabs(1);
        assertTrue(container(4) instanceof PrivacySettingsFragment);
    }

    @Test
    public void withoutHeadsetOnlyCallAndPrivacy() throws Exception {
        main = phone.launch(MainActivity.class);
        main.findViewById(R.id.main_opt1).performClick();
        // No pid ever arrives without a headset, so the test settles instead of waiting as
        // openSettings() does.
        phone.settle();
        assertTrue(container(1) instanceof OffCallSettingsFragment);
        dragTabs(1);
        assertTrue(container(2) instanceof PrivacySettingsFragment);
    }

    @Test
    public void soundProfileGoesToTheHeadsetAndBack() throws Exception {
        serve(2362, "SUPREME Office");
        openSettings();
        assertTrue(container(1) instanceof SupremeSoundSettingsFragment);
        // Key 1 must hold a value before profile 2 is tapped. The headset stores profile numbers
        // minus one, so profile 2 is soundMode 1. The answer also unchecks profile 1 and shows a
        // toast.
        toggle(R.id.settings_profile_2, 1);
        assertTrue(waitChecked(R.id.settings_profile_2, true));
        assertEquals(1, headset.soundMode);
        assertFalse(((CompoundButton) main.findViewById(R.id.settings_profile_1)).isChecked());
        assertEquals("Sound profile 2 selected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundMeterShowsTheMicrophoneLevel() throws Exception {
        serve(2362, "SUPREME Office");
        openSettings();
        final ImageView meter = (ImageView) main.findViewById(R.id.settings_sound_bar);
        // the phone's microphone hears +-300 of 32767: -41 dB, 4 on the scale of 0..10
        assertTrue(phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(meter.getDrawable()).getCreatedFromResId() == R.drawable.level_fill_4;
            }
        }, 5000));
    }

    @Test
    public void leavingSettingsReleasesTheTabsAndTheMicrophone() throws Exception {
        serve(2362, "SUPREME Office");
        openSettings();
        // The sound tab runs the phone's microphone for the meter. mRecorderRunning is read
        // straight from the fragment, which the test keeps hold of after the screen moves on.
        final SoundSettingsFragment sound = (SoundSettingsFragment) container(1);
        assertTrue(phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sound.mRecorderRunning;
            }
        }, 5000));
        // The test moves to the second main option, then takes the headset out of reach. It waits
        // until key 1000 reads "disconnected", so the loss has reached the app before the recorder
        // is checked to be stopped.
        main.findViewById(R.id.main_opt2).performClick();
        phone.settle();
        phone.headsetService.linkLost();
        assertTrue(phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "disconnected".equals(HeadsetStatus.getInstance().getLastData(1000));
            }
        }, 5000));
        assertFalse(sound.mRecorderRunning);
    }

    @Test
    public void voiceCommandsGoToTheHeadsetAndBack() throws Exception {
        serve(2362, "SUPREME Office");
        openSettings();
        // Key 11 carries the voice command setting. The tap sends it to the headset, which sets
        // voiceprompts to 1 and answers, and the answer puts "1" back under key 11.
        toggle(R.id.settings_voice_commands, 11);
        assertTrue(waitChecked(R.id.settings_voice_commands, true));
        assertEquals(1, headset.voiceprompts);
        assertEquals("1", HeadsetStatus.getInstance().getLastData(11));
    }

    @Test
    public void answerByMotionGoesToTheHeadsetAndBack() throws Exception {
        serve(2379, "MOTION Office");
        openSettings();
        dragTabs(1);
        // On this model the motion switch is on the second tab, reached by one drag, and its state
        // comes under key 12.
        toggle(R.id.settings_answer_call_by_motion, 12);
        assertTrue(waitChecked(R.id.settings_answer_call_by_motion, true));
        assertEquals(1, headset.motionsensorAnswercall);
        assertEquals("1", HeadsetStatus.getInstance().getLastData(12));
    }

    @Test
    public void muteReminderTakesTheHeadsetsState() throws Exception {
        // The mute reminder is set before openSettings(), so the switch must come up checked from
        // the headset's first answers, with no tap.
        serve(2362, "SUPREME Office").muteReminder = 20;
        openSettings();
        dragTabs(1);
        assertTrue(container(2) instanceof OffCallSettingsFragment);
        assertTrue(waitChecked(R.id.settings_mute_reminder_tone, true));
    }

    @Test
    public void muteReminderRequestBringsItsState() throws Exception {
        serve(2362, "SUPREME Office");
        openSettings();
        headset.muteReminder = 20;
        // Request 106 falls in the service's range of even requests without a case of their own,
        // so it is answered with 107 and a copy of the headset as it is now. That copy brings the
        // 20 set after the screen opened to key 21.
        JabraServiceUtils.get(106);
        phone.settle();
        assertEquals("20", HeadsetStatus.getInstance().getLastData(21));
    }

    @Test
    public void popupIsALocalPreference() throws Exception {
        serve(2362, "SUPREME Office");
        openSettings();
        dragTabs(1);
        // Key -1 is used because this switch only writes the "jabra_window" preference and has no
        // headset state to wait for.
        CompoundButton popup = toggle(R.id.settings_show_popup, -1);
        assertTrue(Preferences.isEnabled("jabra_window", false));

        // a touch that the list takes over for its scrolling leaves the switch as it was
        long t = SystemClock.uptimeMillis();
        popup.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // ACTION_CANCEL instead of ACTION_UP ends the touch without a click, so neither the switch
        // nor the preference may change.
        popup.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        phone.settle();
        assertTrue(popup.isChecked());
        assertTrue(Preferences.isEnabled("jabra_window", false));
    }

    @Test
    public void clearLocationDataEmptiesThePins() throws Exception {
        // One auto-connected pin is stored before the screen opens, so the clear button starts
        // enabled; two drags reach the third tab, where the button sits.
        DataStore pins = DataStore.getDB("db_map_pins");
        DataRecord pin = pins.createRecord();
        pin.put("db_map_pins_field_type", "pin_type_auto_connected");
        pins.putRecord(pin, true);
        serve(2362, "SUPREME Office");
        openSettings();
        dragTabs(2);
        View clear = main.findViewById(R.id.settings_clear_location_data);
        assertTrue(clear.isEnabled());
        clear.performClick();
        phone.settle();
        assertTrue(pins.getRecords().isEmpty());
        assertFalse(clear.isEnabled());
    }

    @Test
    public void motionBatteryTabShowsTalkTime() throws Exception {
        serve(2379, "MOTION Office");
        openSettings();
        dragTabs(2);
        // 449 min at full charge: 50 % gives 224 min, rounded down to half hours
        assertEquals("Remaining talk time: 3h 30min",
                ((TextView) main.findViewById(R.id.settings_battery_remaining_time)).getText().toString());
    }

    @Test
    public void olderSettingsScreenShowsTheSameTabs() {
        phone.rememberHeadset();
        phone.headset(2368, "EXTREME2 Office", "9.9", 50, true);
        phone.settle();
        JabraServiceUtils.get("command_get_headset_id");
        phone.settle();
        // The model's pid is fetched with "command_get_headset_id" and settled before the older
        // screen opens, so that screen finds the model already known and sets up its sound tab at
        // creation.
        SettingsFragmentActivity older = phone.launch(SettingsFragmentActivity.class);
        assertTrue(older.getSupportFragmentManager().findFragmentByTag("" + R.id.fragment_container1)
                instanceof ExtremeSoundSettingsFragment);
    }
}
