/*
 * Drives the app's manual through its screens in a Robolectric-run phone. A test opens the manual
 * from the main screen, reads its list rows, taps a row and checks the Intent the app starts. It
 * then launches that screen with the Intent to check what its WebView loads or what its links
 * start. The Phone helper supplies the headset service app and, where a test asks, a connected
 * headset, and the length and pages of the list follow from that headset's model. Each test
 * instance builds its own Phone, and leave() closes it after every test.
 */
package com.lanvobex.jabraconnect.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvobex.jabraconnect.ActivityWatcher;
import com.lanvobex.jabraconnect.Phone;
import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.activities.LicenseActivity;
import com.lanvobex.jabraconnect.activities.MainActivity;
import com.lanvobex.jabraconnect.activities.ManPageActivity;
import com.lanvobex.jabraconnect.activities.ManualMenuActivity;
import com.lanvobex.jabraconnect.service.JabraServiceConnector;
import com.lanvobex.jabraconnect.service.PairingGuideService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.Callable;

/** The manual: pages per headset model, the page screen and its links, the licences. */
@RunWith(RobolectricTestRunner.class)
public class ManualTest {

    /**
     * Each test starts with the headset service package present and no headset until connect() is
     * called.
     */
    private final Phone phone = new Phone().installHeadsetService();
    private MainActivity main;

    @After
    public void leave() {
        phone.close();
    }

    /**
     * Launches the main screen and taps its manual option; settle() lets the queued work finish so
     * the list has its adapter before it is returned. It also sets main, which open() reads, so it
     * must run before open().
     */
    private ListView openManual() {
        main = phone.launch(MainActivity.class);
        main.findViewById(R.id.main_opt4).performClick();
        phone.settle();
        return (ListView) main.findViewById(R.id.manual_listview);
    }

    /**
     * Asks the adapter for a freshly built row (no recycled view) instead of reading the list's
     * laid-out children, so a row can be read whether or not it is on screen.
     */
    private static String title(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.manual_man_page_title)).getText().toString();
    }

    /**
     * Clicks the data view of a freshly built row and returns the Intent the main screen then
     * started. getNextStartedActivity removes it from the queue, so two calls return two different
     * starts, and it gives null if the click started nothing.
     */
    private Intent open(ListView list, int position) {
        list.getAdapter().getView(position, null, list).findViewById(R.id.manual_man_page_data).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The headset's address is remembered before the headset appears with version "9.9", battery
     * 80 and linked. As HeadsetLinkTest shows, a remembered address lets the app connect without
     * first searching.
     */
    private void connect(int pid, String name) {
        phone.rememberHeadset();
        phone.headset(pid, name, "9.9", 80, true);
    }

    @Test
    public void connectedModelGetsItsManual() {
        connect(2379, "MOTION Office");
        ListView list = openManual();
        // With this model the list has 7 rows against 6 without a headset. The page Intent carries
        // the asset file under "html", the row title under "YUV" and the model's name under
        // "alt_title".
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("Getting started", title(list, 1));
        assertEquals("Licences", title(list, 5));
        Intent page = open(list, 1);
        assertEquals(ManPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("motion.html", page.getStringExtra("html"));
        assertEquals("Getting started", page.getStringExtra("YUV"));
        assertEquals("Motion", page.getStringExtra("alt_title"));
    }

    @Test
    public void withoutHeadsetTheGeneralManual() {
        ListView list = openManual();
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Pairing", title(list, 1));
    }

    @Test
    public void withoutTheServiceAppTheGeneralManual() {
        // With the service package gone, the manual falls back to the same 6-row general list as
        // with no headset.
        shadowOf(phone.app.getPackageManager()).removePackage(Phone.HEADSET_SERVICE_PACKAGE);
        ListView list = openManual();
        assertEquals(6, list.getAdapter().getCount());
    }

    @Test
    public void pageShowsItsTitleAndPage() {
        Intent page = open(openManual(), 1);
        // The started Intent is replayed into the page screen, so this covers the path from list
        // row to loaded page: the "html" extra pairing.html becomes an asset URL under html/.
        ManPageActivity screen = phone.launch(ManPageActivity.class, page).get();
        assertEquals("Pairing", ((TextView) screen.findViewById(R.id.manual_man_page_title)).getText().toString());
        WebView web = (WebView) screen.findViewById(R.id.license_webView);
        assertEquals("file:///android_asset/html/pairing.html", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Calls the page's WebViewClient as the WebView would on a link tap; true means the app
     * handled the URL itself instead of letting the WebView load it.
     */
    private boolean follow(WebView web, String url) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void pageLinksGoWhereTheySay() {
        // Launched with a hand-built Intent holding only the two extras a list row puts in.
        ManPageActivity screen = phone.launch(ManPageActivity.class,
                new Intent().putExtra("html", "support.html").putExtra("YUV", "Support")).get();
        WebView web = (WebView) screen.findViewById(R.id.license_webView);

        // A tel: link opens the dialer with the number filled in rather than placing a call;
        // mailto: and web links go out as ACTION_VIEW, each taken from the screen's queue in turn.
        assertTrue(follow(web, "tel:+4500000000"));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+4500000000", dial.getDataString());

        assertTrue(follow(web, "mailto:support@example.com"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(follow(web, "https://www.example.com/support"));
        assertEquals("https://www.example.com/support", shadowOf(screen).getNextStartedActivity().getDataString());

        assertTrue(follow(web, "pair://multi"));
        Intent pairing = shadowOf(phone.app).peekNextStartedService();
        assertEquals(JabraServiceConnector.class.getName(), pairing.getComponent().getClassName());
        assertEquals("cmd_pairing", pairing.getStringExtra("cmd"));
        phone.settle();

        assertTrue(follow(web, "pair://now"));
        assertEquals(PairingGuideService.class.getName(),
                shadowOf(phone.app).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pairingGuideLiesOverTheBluetoothSettings() {
        ManPageActivity screen = phone.launch(ManPageActivity.class,
                new Intent().putExtra("html", "pairing.html").putExtra("YUV", "Pairing")).get();
        follow((WebView) screen.findViewById(R.id.license_webView), "pair://now");
        phone.settle();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(phone.app).getNextStartedActivity().getAction());

        ShadowWindowManagerImpl wm = Shadow.extract(phone.app.getSystemService(Context.WINDOW_SERVICE));
        // The guide is the last view the window manager holds. After the tap the list is read
        // again instead of reusing guide, so a view that was removed and added anew with top
        // gravity also passes.
        View guide = wm.getViews().get(wm.getViews().size() - 1);
        assertEquals(Gravity.BOTTOM, ((WindowManager.LayoutParams) guide.getLayoutParams()).gravity);
        guide.performClick();
        View moved = wm.getViews().get(wm.getViews().size() - 1);
        assertEquals(Gravity.TOP, ((WindowManager.LayoutParams) moved.getLayoutParams()).gravity);

        // The close button removes the guide window; after settle() the moved view is no longer
        // among the window manager's views.
        moved.findViewById(R.id.closeButton).performClick();
        phone.settle();
        assertTrue(!wm.getViews().contains(moved));
    }

    /**
     * Returns the HTML the licence screen loaded. When playServices is true, a package named
     * com.google.android.gms is installed first, so the page's pre block is filled with that
     * package's licence text.
     */
    private String licences(boolean playServices) throws Exception {
        if (playServices) {
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            shadowOf(phone.app.getPackageManager()).installPackage(gms);
        }
        ListView list = openManual();
        // The licences row is the second to last: position 5 of 7 with a headset model, position 4
        // of 6 without.
        Intent intent = open(list, list.getAdapter().getCount() - 2);
        assertEquals(LicenseActivity.class.getName(), intent.getComponent().getClassName());
        LicenseActivity screen = phone.launch(LicenseActivity.class, intent).get();
        assertEquals("Licences", ((TextView) screen.findViewById(R.id.manual_man_page_title)).getText().toString());
        final ShadowWebView web = shadowOf((WebView) screen.findViewById(R.id.license_webView));
        // The licence page is not loaded when the screen starts. waitFor polls until
        // loadDataWithBaseURL has been called, for up to 5000 ms, and the assertion fails if it
        // never is.
        assertTrue(phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return web.getLastLoadDataWithBaseURL() != null;
            }
        }, 5000));
        return web.getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void licencesComeFromPlayServices() throws Exception {
        assertTrue(licences(true).contains("<pre>Google Play services"));
        // leaving the screens ends no process, and the app no longer counts as on screen
        phone.close();
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse(ActivityWatcher.isApplicationVisible());
    }

    @Test
    public void licencesAreEmptyWithoutPlayServices() throws Exception {
        // Without that package the pre block is still written, but empty.
        assertTrue(licences(false).contains("<pre></pre>"));
    }

    @Test
    public void olderManualScreenOpensPages() {
        // The older menu screen is launched directly with another model, and its list shows that
        // model's pages just as the newer screen does.
        connect(2362, "SUPREME Office");
        ManualMenuActivity older = phone.launch(ManualMenuActivity.class);
        ListView list = (ListView) older.findViewById(R.id.manual_listview);
        assertNotNull(list.getAdapter());
        assertEquals("Getting started", title(list, 1));
        list.getAdapter().getView(list.getAdapter().getCount() - 2, null, list).findViewById(R.id.manual_man_page_data).performClick();
        assertEquals(LicenseActivity.class.getName(), shadowOf(older).getNextStartedActivity().getComponent().getClassName());
    }
}
