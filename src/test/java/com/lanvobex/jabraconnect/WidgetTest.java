/*
 * Checks the home-screen widget against a simulated phone whose headset is remembered and set up
 * before the widget is created. Most tests read the bitmap the widget service last wrote to the
 * app's files directory and compare single pixels. The file name comes from the static
 * WidgetWorker.sWidgetFileCounter, so picture() must be called after settle() to pick up the
 * newest drawing. The tap test builds the RemoteViews itself and inflates them into a throwaway
 * FrameLayout.
 */
package com.lanvobex.jabraconnect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.lanvobex.jabraconnect.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget: the picture of link, call and battery, and its tap. Real pixels here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

    /**
     * Colors are compared as whole ARGB ints, so the 0xff alpha byte must match as well.
     */
    private static final int GREEN = 0xff2e7d32;
    private static final int GRAY = 0xff9e9e9e;
    private static final int SUPREME = 0xff6a1b9a;

    /**
     * JUnit builds a new instance for each test, so each test gets its own phone with the headset
     * service app present; leave() closes it.
     */
    private final Phone phone = new Phone().installHeadsetService();
    private ShadowAppWidgetManager widgets;
    private int widget;

    @Before
    public void addWidgetAndConnect() {
        phone.rememberHeadset();
        phone.headset(2362, "SUPREME Office", "3.1", 80, true);
        widgets = shadowOf(AppWidgetManager.getInstance(phone.app));
        // The widget is created only after the headset exists, and settle() then lets the service
        // draw it with that headset's data.
        widget = widgets.createWidget(WidgetWorker.class, R.layout.widget_worker);
        phone.settle();
    }

    @After
    public void leave() {
        phone.close();
    }

    /** The picture the widget shows: the newest one the widget service drew. */
    private Bitmap picture() {
        // The counter is formatted into BITMAP_NAME, so the path follows the last file written;
        // decodeFile returns null if that file is absent, and the test then fails on the null.
        return BitmapFactory.decodeFile(phone.app.getFilesDir() + "/"
                + String.format(WidgetWorker.BITMAP_NAME, WidgetWorker.sWidgetFileCounter));
    }

    @Test
    public void showsModelLinkAndBattery() {
        Bitmap shown = picture();
        assertEquals(320, shown.getWidth());
        assertEquals(SUPREME, shown.getPixel(280, 50));
        assertEquals(GRAY, shown.getPixel(24, 46));   // the phone's link, idle
        assertEquals(GREEN, shown.getPixel(182, 86));  // 80 %: the sixth of seven battery marks
        assertEquals(0xff263238, shown.getPixel(240, 86));
    }

    @Test
    public void ringingCallTurnsTheLinkGreen() {
        // The call must repaint the picture; settle() lets the new file be written before its
        // pixel is read.
        phone.headsetService.incomingCall("+4511223344");
        phone.settle();
        assertEquals(GREEN, picture().getPixel(24, 46));
    }

    @Test
    public void tapOpensTheApp() {
        // the home screen shows what the widget service hands it
        RemoteViews shown = phone.service(WidgetWorker.UpdateService.class).buildUpdate(phone.app);
        // Applying the RemoteViews inflates a real view tree, so performClick runs the action the
        // service attached to R.id.widget; settle() delivers the activity start.
        shown.apply(phone.app, new FrameLayout(phone.app)).findViewById(R.id.widget).performClick();
        phone.settle();
        assertEquals(MainActivity.class.getName(),
                shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
    }
}
