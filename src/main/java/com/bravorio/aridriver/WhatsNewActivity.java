/*
 * Shows a "what's new" page in a WebView, loading the URL passed in the intent extras with the
 * login token added by UrlUtils. The activity finishes itself when navigation reaches a URL
 * containing the close-what's-new action, on any load error, or on a 404/500 for a URL containing
 * "/whatsnew". Errors are logged to Crashlytics and shown as a short toast. The back button is
 * ignored, so those paths are the only ways out.
 */
package com.bravorio.aridriver;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bravorio.aridriver.ApplicationModel.LoginResponse;
import com.bravorio.aridriver.Constant.AppAction;
import com.bravorio.aridriver.Constant.BundleKey;
import com.bravorio.aridriver.Constant.HttpStatusCode;
import com.bravorio.aridriver.Utils.UrlUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class WhatsNewActivity extends AppCompatActivity {
    WebView webView;
    /**
     * Only HTTP errors on URLs containing this fragment close the screen; failing images or
     * scripts elsewhere are ignored.
     */
    final String WHATS_NEW_URL = "/whatsnew";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whats_new);

        webView = findViewById(R.id.whatsNewWebView);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            final String url = bundle.getString(BundleKey.URL);
            webView.setWebViewClient(new WebViewClient() {
                     public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                         // Returning false lets the WebView keep loading the URL itself even when
                         // finish() was just called for the close action.
                         if(request.getUrl().toString().contains(AppAction.CLOSE_WHATS_NEW)){
                             finish();
                         }
                         return false;
                     }

                     // WebView reports errors here for subresources as well as the main page, so
                     // any failed request closes the screen.
                     public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                         super.onReceivedError(view, request, error);
                         FirebaseCrashlytics.getInstance().log(this.getClass().toString() + " Error. Details: {" + " Url: " +request.getUrl().toString() + " Desc: " + error.getDescription() + " }");
                         Toast.makeText(WhatsNewActivity.this, getString(R.string.OopsUnexpectedError), Toast.LENGTH_SHORT).show();
                         finish();
                     }

                     public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                         super.onReceivedHttpError(view, request, errorResponse);
                         // For example, a 404 on a URL with "/whatsnew" in it closes the screen,
                         // while a 403 there, or a 500 on another path, does nothing.
                         if(request.getUrl().toString().contains(WHATS_NEW_URL)) {
                             if (errorResponse.getStatusCode() == HttpStatusCode.NOT_FOUND || errorResponse.getStatusCode() == HttpStatusCode.INTERNAL_SERVER_ERROR) {
                                 FirebaseCrashlytics.getInstance().log(this.getClass().toString() + " Error. Details: {" + " Url: " + request.getUrl().toString() + " HttpStatus: " + errorResponse.getStatusCode() + " }");
                                 Toast.makeText(WhatsNewActivity.this, getString(R.string.OopsUnexpectedError), Toast.LENGTH_SHORT).show();
                                 finish();
                             }
                         }
                     }
                 }

            );
            // JavaScript is enabled so the page's scripts can run, including whatever triggers the
            // close navigation.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // The token is added before loading so the page receives the logged-in session.
            webView.loadUrl(UrlUtils.UrlWithCompleteParams(url, LoginResponse.getToken()));
        } else{
            // Without extras there is no URL to show, so the activity logs the problem and closes.
            FirebaseCrashlytics.getInstance().log(this.getClass().toString() + " Error. Details: {" + " bundle is empty }" );
            Toast.makeText(this, getString(R.string.OopsUnexpectedError), Toast.LENGTH_SHORT).show();
            finish();
        }
        }


    /**
     * Consumes the back press; the activity closes only through the close action or one of the
     * error paths.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }
}
