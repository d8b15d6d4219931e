/*
 * Shows a web page in a WebView with a back button, showing a progress wheel while the page loads.
 * onCreate builds the views and installs ProgressWebViewClient, whose page callbacks reach the
 * activity's progressWheel field, so that field is assigned before loadUrl starts the first load.
 */
package viet.dev.apps.wpchangerpro.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import viet.dev.apps.wpchangerpro.R;
import viet.dev.apps.wpchangerpro.views.ProgressWheel;

public class PrivacyPolicyActivity extends Activity {
    public ProgressWheel progressWheel;
    public int webLoadCount = 0;

    public class ProgressWebViewClient extends WebViewClient {
        public ProgressWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true claims every navigation as handled, so links tapped inside the page
            // never load in this view.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            ProgressWheel progressWheel = PrivacyPolicyActivity.this.progressWheel;
            if (progressWheel != null) {
                progressWheel.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            ProgressWheel progressWheel = PrivacyPolicyActivity.this.progressWheel;
            if (progressWheel != null) {
                progressWheel.setVisibility(View.GONE);
            }
        }
    }

    private void closeOnBack(View view) {
        // finish closes this screen, returning to whatever activity launched it.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        findViewById(R.id.btnBack).setOnClickListener(view -> PrivacyPolicyActivity.this.closeOnBack(view));
        this.progressWheel = (ProgressWheel) findViewById(R.id.progress);
        WebView webView = (WebView) findViewById(R.id.wvContent);
        webView.setWebViewClient(new ProgressWebViewClient());
        webView.loadUrl("https://privacy-policy.example/app");
    }

    /**
     * Static accessor exposing the wheel to callers outside the activity; it returns null before
     * onCreate runs.
     */
    public static ProgressWheel getProgressWheel(PrivacyPolicyActivity activity) {
        return activity.progressWheel;
    }
}
