/*
 * Prints the main screen instead of asserting on it. It brings up the phone with the headset
 * service app and a headset, launches MainActivity, waits for the link and battery status, draws
 * the screen and prints the visible view tree followed by the headset state. The result of waitFor
 * is ignored, so whatever state has been reached after 15 s is printed.
 */
package com.lanvobex.jabraconnect;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvobex.jabraconnect.activities.MainActivity;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The start: the phone comes up with the headset service app and a Supreme headset, the app is
 * launched, and what the main screen shows is printed. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone().installHeadsetService();
        phone.headset(2362, "SUPREME Office", "3.1", 80, true);
        final MainActivity main = phone.launch(MainActivity.class);
        // Waits up to 15 s until slot 1000 reads "connected" and slot 0 holds a value; the summary
        // line prints slot 0 as the battery percentage.
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "connected".equals(HeadsetStatus.getInstance().getLastData(1000))
                        && HeadsetStatus.getInstance().getLastData(0) != null;
            }
        }, 15000);
        // Drawing measures and lays out the views, so sizes, visibility and texts are settled
        // before printing.
        phone.draw(main);
        System.out.println("== main screen");
        print(main.getWindow().getDecorView(), "");
        System.out.println("== headset link: " + HeadsetStatus.getInstance().getLastData(1000)
                + ", battery " + HeadsetStatus.getInstance().getLastData(0) + " %");
        phone.close();
    }

    /**
     * Prints depth first, indenting two spaces per level. A view that is not VISIBLE is skipped
     * together with all its children. A line holds the class name, the resource entry name, the
     * quoted text of a non-empty TextView, a ProgressBar's progress and a [selected] mark. Views
     * with no id that are not TextViews print no line of their own, but their children are still
     * visited.
     */
    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // getId() > 0 leaves out View.NO_ID (-1), which has no resource entry name to look up.
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        StringBuilder line = new StringBuilder(indent + v.getClass().getSimpleName() + " " + id);
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append("\"");
        }
        if (v instanceof ProgressBar) {
            line.append(" ").append(((ProgressBar) v).getProgress()).append(" %");
        }
        if (v.isSelected()) {
            line.append(" [selected]");
        }
        if (!id.isEmpty() || v instanceof TextView) {
            System.out.println(line);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
