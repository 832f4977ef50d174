package com.lanvobex.jabraconnect.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lanvobex.jabraconnect.ActivityWatcher;
import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.data.ManPage;
import com.lanvobex.jabraconnect.service.JabraServiceConnector;
import com.lanvobex.jabraconnect.service.JabraServiceUtils;
import com.lanvobex.jabraconnect.service.PairingGuideService;

/**
 * One page of the manual: the page "html" from the assets' html folder under its title "YUV",
 * or under "alt_title" when the entry gives one.
 */
public class ManPageActivity extends Activity {
    public static final String CLASS_NAME = "ManPageActivity";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_layout);
        Intent intent = getIntent();
        // The alternative title is read first; the regular title is used only when the alternative
        // one is absent.
        String title = intent.getStringExtra(ManPage.EXTRA_ALTTITLE);
        if (title == null) {
            title = intent.getStringExtra(ManPage.EXTRA_TITLE);
        }
        ((TextView) findViewById(R.id.manual_man_page_title)).setText(title);

        mWebView = (WebView) findViewById(R.id.license_webView);
        mWebView.setWebViewClient(new WebViewClient() {
            // Returning true stops the WebView from loading the link itself; false lets it
            // navigate as usual.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUri(url);
            }
        });
        mWebView.loadUrl("file:///android_asset/html/" + intent.getStringExtra(ManPage.EXTRA_HTML));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityWatcher.setActivityStarted();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityWatcher.setActivityEnded();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView together with the activity; nothing uses it after this.
        mWebView.destroy();
    }

    /**
     * Links of the manual pages: pair://now opens the pairing guide over the Bluetooth settings,
     * pair://multi puts the headset in pairing mode for a second device.
     */
    boolean handleUri(String uri) {
        if (uri.equals("pair://now")) {
            startService(new Intent(this, PairingGuideService.class));
        } else if (uri.equals("pair://multi")) {
            // Sends the pairing-mode command through the headset service with an empty value.
            JabraServiceUtils.set(JabraServiceConnector.COMMAND_PAIRING_MODE, "");
        } else if (uri.startsWith("tel:")) {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(uri)));
        } else if (uri.startsWith("http") || uri.startsWith("mailto")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } else {
            return false;
        }
        return true;
    }
}
