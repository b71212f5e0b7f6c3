/*
 * Shows the terms text in a WebView and only lets the driver accept once the text has been
 * scrolled to its end or fits on screen without scrolling. onCreate fetches the text with a tagged
 * GET request and shows a progress dialog. executeHttpCallBack picks its branch from the tag, and
 * each branch dismisses that dialog. The GET reply fills termsId, which the accept click later
 * posts. A successful save stores the consent flag and opens AppActivity. Declining, or any failed
 * or malformed reply, logs out and returns to the login screen.
 */
package com.bravorio.aridriver;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Picture;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bravorio.aridriver.ApplicationModel.LoginResponse;
import com.bravorio.aridriver.Constant.PrefKey;
import com.bravorio.aridriver.Interface.CallBack;
import com.bravorio.aridriver.Utils.ActivityUtil;
import com.bravorio.aridriver.Utils.HttpRequest;
import com.bravorio.aridriver.Utils.SharePreferences;
import com.bravorio.aridriver.Utils.UIHelper;
import com.bravorio.aridriver.Utils.UrlUtils;
import com.example.ari_cx_lib_mobile_flutter.MainActivity;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class TermsActivity extends AppCompatActivity implements CallBack {

    private Button declineButton;
    private Button acceptButton;
    private WebView consentWebView;
    private Boolean termsRead = false;
    /**
     * Progress dialog for the pending request; each request replaces it, and executeHttpCallBack
     * dismisses it when the activity is in the foreground.
     */
    private ProgressDialog dialog;
    /**
     * Null until the terms reply is parsed; the accept click posts whatever value it holds at that
     * moment.
     */
    private Double termsId;
    /**
     * Stays empty unless the launching intent has extras; getString returns null when the key is
     * absent, and TextUtils.isEmpty treats null as empty.
     */
    private String passedInLanguageCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        if (this.getIntent().getExtras() != null) {
            passedInLanguageCode = this.getIntent().getExtras().getString("LANGUAGE_CODE");
        }

        // Runs before the first LoginResponse.getToken() call below, so the requests carry the
        // stored token.
        LoginResponse.initiateLoginResponse(this);
        declineButton = findViewById(R.id.button_decline);
        acceptButton = findViewById(R.id.button_accept);
        consentWebView = findViewById(R.id.termsWebView);

        // With no language code passed in, the URL gets the default language; otherwise it gets
        // the caller's code.
        String url = TextUtils.isEmpty(passedInLanguageCode) ?  UrlUtils.UrlWithLanguage("https://api.fleetdriver.example/mobileapi/driver/GetTermsText") : UrlUtils.UrlWithCustomLanguage("https://api.fleetdriver.example/mobileapi/driver/GetTermsText", passedInLanguageCode);
        // The GET_CONSENT_TEXT tag routes the reply to the terms-text branch of
        // executeHttpCallBack.
        HttpRequest.getInstance(this).httpGetRequestWithToken(url,
                this,
                TermsActivity.EnumCallBack.GET_CONSENT_TEXT, LoginResponse.getToken());
        dialog = ProgressDialog.show(TermsActivity.this, "",
                getString(R.string.Loading), true);

        // Accept stays disabled until the scroll listener or checkWebviewNotScrollable decides the
        // whole text has been seen.
        acceptButton.setEnabled(false);

        declineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only confirming the dialog logs out; cancelling leaves the driver on this
                // screen.
                UIHelper.DisplayOKCancelDialog(TermsActivity.this, getString(R.string.are_you_sure), getString(R.string.decline_confirmation), new Callable<Void>() {
                    @Override
                    public Void call() {
                        returnToLogin();
                        return null;
                    }
                });
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Request body is {"termsId": <id from the terms reply>}, tagged
                    // SAVE_TERMS_AGREEMENT so the reply reaches the save branch.
                    JSONObject obj = new JSONObject();
                    obj.put("termsId", termsId);
                    dialog = ProgressDialog.show(TermsActivity.this, "",
                            getString(R.string.Loading), true);
                    HttpRequest.getInstance(TermsActivity.this).httpPostRequestWithAuthHeader("https://api.fleetdriver.example/mobileapi/driver/SaveTermsAgreement",
                            TermsActivity.this,
                            obj,
                            TermsActivity.EnumCallBack.SAVE_TERMS_AGREEMENT, LoginResponse.getToken());
                }
                catch (JSONException e){
                    Toast.makeText(TermsActivity.this, getString(R.string.OopsUnexpectedError), Toast.LENGTH_SHORT).show();
                    returnToLogin();
                }
            }
        });
        consentWebView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Content height is in CSS pixels, so it is scaled to screen pixels, e.g. 2000 ×
                // 1.5 = 3000.
                int pixelHeightOfWebViewContent  = (int) Math.floor(consentWebView.getContentHeight() * consentWebView.getScale());
                int webViewMeasureHeight = consentWebView.getMeasuredHeight();
                // Counts as read within 10 px of the bottom, e.g. scrollY 2195 + view height 800 =
                // 2995 ≥ 3000 − 10, which enables accept.
                if (consentWebView.getScrollY() + webViewMeasureHeight >= pixelHeightOfWebViewContent - 10) {
                    acceptButton.setEnabled(true);
                    // Removes the background tint set while the button was disabled.
                    acceptButton.setBackgroundTintList(null);
                    termsRead = true;
                }
            }
        });
        // Text short enough not to scroll never fires a scroll event, so each rendering whose
        // height differs from the last one is checked for that case.
        consentWebView.setPictureListener(new WebView.PictureListener() {

            // Starts at 0, so the first rendering with any nonzero height is checked.
            int previousHeight;

            @Override
            public void onNewPicture(WebView view, Picture picture) {

                int newHeight = view.getContentHeight();

                if (previousHeight == newHeight) {
                    return;
                }
                previousHeight = newHeight;
                checkWebviewNotScrollable();
            }
        });
    }

    /**
     * Enables accept when the scaled content fits inside the view, because there is then nothing
     * to scroll.
     */
    public void checkWebviewNotScrollable(){
        boolean webViewNotScrollable = false;
        try {
            int pixelHeightOfWebViewContent        = consentWebView.getContentHeight();
            int webViewMeasureHeight = consentWebView.getMeasuredHeight();
            float scaleFactor = consentWebView.getScale();
            // Scrollable only when content × scale exceeds the view height and scale is nonzero,
            // e.g. 500 × 2 = 1000 > 800 is scrollable, while 300 × 2 = 600 is not.
            webViewNotScrollable  = (pixelHeightOfWebViewContent * scaleFactor > webViewMeasureHeight && scaleFactor != 0) ? false : true;
        }catch(Exception e){
            // On any failure the text is treated as fitting, so accept is enabled rather than left
            // blocked.
            webViewNotScrollable = true;
        }
        //If the webview is not scrollable allow accept button to become active
        if (webViewNotScrollable) {
            acceptButton.setEnabled(true);
            acceptButton.setBackgroundTintList(null);
            termsRead = true;
        }
    }

    @Override
    public void executeHttpCallBack(Object callBackObject, Enum callBackObjectType, boolean isSuccess, Context context)  {
        // Replies that arrive while the activity is not in the foreground are dropped, dialog
        // dismissal included.
        if (ActivityUtil.activityInForeground(this)) {
            ActivityUtil.dismissDialog(this, dialog);

            // The two branches are independent ifs; a DRIVER_LOGOUT_URL reply matches neither and
            // only dismisses the dialog.
            if (callBackObjectType == EnumCallBack.GET_CONSENT_TEXT) {
                if (isSuccess) {
                    try {
                        JSONObject obj = (JSONObject) callBackObject;
                        // Reads "termsId" as a number and "terms" as HTML; a missing key or wrong
                        // type throws and falls into the error path below.
                        termsId = obj.getDouble("termsId");
                        String text = obj.getString("terms");
                        // HTML is loaded with no base URL, so it is shown as plain inline content.
                        consentWebView.loadDataWithBaseURL(null, text,"text/html", "utf-8", null);
                    }
                    catch (Exception e){
                        Toast.makeText(TermsActivity.this, getString(R.string.OopsUnexpectedError), Toast.LENGTH_SHORT).show();
                        returnToLogin();
                    }
                }
                else{
                    Toast.makeText(TermsActivity.this, getString(R.string.OopsUnexpectedError), Toast.LENGTH_SHORT).show();
                    returnToLogin();
                }
            }
            if (callBackObjectType == EnumCallBack.SAVE_TERMS_AGREEMENT) {
                if (isSuccess) {
                    // The consent flag is stored before AppActivity starts; finish() keeps back
                    // navigation from returning here.
                    SharePreferences.saveToPrefs(this, PrefKey.CONSENT, "1");
                    Intent intent = new Intent(this, AppActivity.class);
                    startActivity(intent);
                    finish();
                }
                else{
                    Toast.makeText(TermsActivity.this, getString(R.string.OopsUnexpectedError), Toast.LENGTH_SHORT).show();
                    returnToLogin();
                }
            }

        }
    }

    /**
     * Back is swallowed, so leaving this screen is possible only through accept or decline.
     */
    @Override
    public void onBackPressed() {
        //NO-OP
    }

    /**
     * Sends the logout request without waiting for its reply, marks the driver as signed out,
     * opens MainActivity on the cached engine id and closes this screen.
     */
    private void returnToLogin() {
        logoutRequest();
        SharePreferences.saveToPrefs(this, PrefKey.IS_SIGNOUT, "1");
        Intent newIntent = MainActivity.withCachedEngine("MOBILE_DRIVER_MODULE").build(this);
        newIntent.setClass(this,MainActivity.class);
        startActivity(newIntent);
        finish();
    }

    private void logoutRequest() {
        // Posts with no body; the reply is tagged DRIVER_LOGOUT_URL, which executeHttpCallBack
        // handles with no branch.
        HttpRequest.getInstance(this).httpPostRequestWithAuthHeader("https://api.fleetdriver.example/mobileapi/driver/logout",
                this,
                null,
                TermsActivity.EnumCallBack.DRIVER_LOGOUT_URL, LoginResponse.getToken());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    /**
     * Tags passed with each request and compared in executeHttpCallBack to tell the replies apart.
     */
    enum EnumCallBack {
        GET_CONSENT_TEXT,
        SAVE_TERMS_AGREEMENT,
        DRIVER_LOGOUT_URL

    }
}
