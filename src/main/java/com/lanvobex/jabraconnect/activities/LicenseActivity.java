/*
 * Shows open-source license text in a WebView under a title taken from the starting intent, and
 * turns links tapped in the page into pairing, dialer, browser or mail actions. onCreate reads the
 * title, registers the headset listener and calls initWebView, which sets up the WebView and
 * starts a LicenseTask; onResume runs initWebView again and registers the listener again.
 * LicenseTask fetches the license text from Google Play services on a background thread, escapes
 * it into an HTML page and loads it only if the activity still exists. The headset listener keeps
 * the public static connectionStatus flag current.
 */
package com.lanvobex.jabraconnect.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lanvobex.jabraconnect.ActivityWatcher;
import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.data.ManPage;
import com.lanvobex.jabraconnect.service.JabraServiceConnector;
import com.lanvobex.jabraconnect.service.JabraServiceUtils;
import com.lanvobex.jabraconnect.service.PairingGuideService;
import com.lanvobex.jabraconnect.service.modules.ServiceModule;
import com.lanvobex.jabraconnect.utils.HeadsetStatus;

import java.io.File;

public class LicenseActivity extends Activity {

	private WebView mWebView;
	private final Handler mHandler = new Handler();
    private String title = "Title";
	File file;
    /**
     * Static, so it outlives any one instance; it is true only while the last primary-connection
     * event carried CONNECTION_CONNECTED.
     */
    public static boolean connectionStatus = false;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is an inner object that refers to this activity, so it is removed before
		// the WebView is destroyed.
		HeadsetStatus.getInstance().unregisterListener(mListener);
		mWebView.destroy();
	}
    private void initManualTextView() {
        TextView mTextView = (TextView) findViewById(R.id.manual_man_page_title);
        mTextView.setText(title);
        mTextView.setBackgroundColor(0x00000000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, so each resume starts a new LicenseTask and adds a new
        // "manual" interface, which reloads the page.
        initWebView();
        JabraServiceUtils.get(JabraServiceConnector.COMMAND_CONFIG);
        ActivityWatcher.setActivityStarted();
        HeadsetStatus.getInstance().registerListener(mListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityWatcher.setActivityEnded();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_layout);
        Intent intent = getIntent();
        // The starting intent must carry extras, and the EXTRA_TITLE value is cast to String.
        title = (String)intent.getExtras().get(ManPage.EXTRA_TITLE);
        mWebView = (WebView)findViewById(R.id.license_webView);
        HeadsetStatus.getInstance().registerListener(mListener);
        initManualTextView();
        initWebView();
        JabraServiceUtils.get(JabraServiceConnector.COMMAND_CONFIG);

    }
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // The view is looked up again here so this method also works when onResume calls it.
        mWebView = (WebView)findViewById(R.id.license_webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Pages can reach this object as "manual"; its only method that JavaScript can call is
        // toString.
        mWebView.addJavascriptInterface(new ManualJavascriptInterface(),
                "manual");

        // Both overloads send the URL to handleUri, and a true result stops the WebView from
        // loading the URL itself.
        mWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUri(url);
            }

            /* For API 24 and above */
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                Uri uri = request.getUrl();
                return handleUri(uri.toString());
            }
        });

        mWebView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Consuming the long press stops the WebView's default selection and context
                // behaviour.
                return true;
            }
        });

        mWebView.setLongClickable(false);
        mWebView.setHapticFeedbackEnabled(false);
        mWebView.setBackgroundColor(0x00000000);
        LicenseTask task = new LicenseTask();
        // doInBackground ignores the empty argument.
        task.execute("");
    }

    private boolean handleUri(String uri) {
        boolean handled = false;
        if (uri != null) {
            if (uri.equals("pair://now")) {
                startService(new Intent(this, PairingGuideService.class));
            } else if (uri.equals("pair://multi")) {
                JabraServiceUtils.set(JabraServiceConnector.COMMAND_PAIRING_MODE, "");
            }
            else if (uri.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                startActivity(intent);
            } else if (uri.startsWith("http") || uri.startsWith("mailto")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);
            } else {
                return handled;
            }

            handled = true;
        }
        return handled;
    }

    private class ManualJavascriptInterface {
        private String innerHtml;

        ManualJavascriptInterface() {

        }

        @JavascriptInterface
        public String toString() {
            return "injectedObject";
        }
    }
    final HeadsetStatus.HeadsetStatusListener mListener = new HeadsetStatus.HeadsetStatusListener() {
        @Override
        public void onReceive(final int type, final String data) {
            // Hops to the UI thread before changing connectionStatus, whatever thread delivered
            // the event.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case ServiceModule.TYPE_CONNECTION_PRIMARY:
                            connectionStatus = data.equals(ServiceModule.CONNECTION_CONNECTED);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    };
	class LicenseTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... arg0) {
            // License text is requested only when Play services reports SUCCESS. Otherwise, or if
            // the call returns null, an empty string is used and the page shows an empty pre
            // block.
            int resultcode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(LicenseActivity.this);

            String licences = null;
            if (resultcode == ConnectionResult.SUCCESS) {
                licences = GoogleApiAvailability.getInstance().getOpenSourceSoftwareLicenseInfo(LicenseActivity.this);
            }

            if (licences == null) {
                licences = "";
            }

			String html = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"\n" +
                    "        \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                    "<head>\n" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" +
                    "    <meta name=\"apple-mobile-web-app-capable\" content=\"yes\"/>\n" +
                    "    <meta http-equiv=\"Content-Type\" content=\"text/html, charset=iso-8859-1\">\n" +
                    "    <title>WELCOME</title>\n" +
                    "    <base href=\"file:///android_asset/html/\"/>\n" +
                    "    <link rel=\"stylesheet\" type=\"text/css\" media=\"screen\" href=\"css/main.css\"/>\n" +
                    "</head>\n" +
                    "<body>\n" +
                    "<div id=\"wrapper\">\n" +
                    "<pre>" + TextUtils.htmlEncode(licences) + "</pre></div></body></html>";
			return html;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
        				// onDestroy may already have destroyed the WebView before this runs, so
        				// the result is dropped if the activity is gone.
        				if (mWebView != null && !isDestroyed()) {
					mWebView.setBackgroundColor(0x00000000);
					// The base URL matches the page's base tag, so relative asset links in the
					// page resolve.
					mWebView.loadDataWithBaseURL(
							"file:///android_asset/html/", result,
							"text/html", "UTF-8", null);
				}
			}
		}



}
