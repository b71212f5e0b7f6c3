/*
 * Displays the trip log web page and closes its activity when asked. The token and trip data come
 * from the view model shared with TripLogActivity, and the URL and trip distance come from the
 * fragment's navigation arguments. The page is loaded with the token added to its URL. Each time a
 * portal page reports its title, a script places the token, trip data and distance on its window
 * object. The close button and Back both confirm before finishing the activity, and a navigation
 * to a URL containing CLOSE_WEBVIEW finishes it at once.
 */
package com.bravorio.aridriver;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.bravorio.aridriver.ApplicationModel.ViewModel.TripLogViewModel;
import com.bravorio.aridriver.Constant.AppAction;
import com.bravorio.aridriver.Utils.ActivityUtil;
import com.bravorio.aridriver.Utils.UIHelper;
import com.bravorio.aridriver.Utils.UrlUtils;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class TripLogWebFragment extends Fragment {
    WebView myWebView;
    /**
     * tripData comes from the view model; distance comes from the navigation arguments and is
     * injected as a number when it parses.
     */
    private String tripData, distance;
    private String currentUrl;
    private String token;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_trip_log_web, container, false);

        Toolbar toolbar = root.findViewById(R.id.toolBar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        // Scoped to the activity, so this is the instance TripLogActivity filled before creating
        // the graph.
        TripLogViewModel viewModel = ViewModelProviders.of(getActivity()).get(TripLogViewModel.class);
        tripData = viewModel.tripData;
        token = viewModel.token;

        ImageButton trip_log_close = root.findViewById(R.id.closeBtn);
        trip_log_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.DisplayOKCancelDialog(getContext(), getString(R.string.TripLog), getString(R.string.close_trip_log_message), new Callable<Void>() {
                    @Override
                    public Void call() {
                        // The dialog can answer later, so the activity is finished only while it
                        // is still in the foreground.
                        if (ActivityUtil.activityInForeground(getActivity())) {
                            getActivity().finish();
                        }
                        return null;
                    }
                });
            }
        });

        currentUrl = TripLogWebFragmentArgs.fromBundle(getArguments()).getUrl();
        distance = TripLogWebFragmentArgs.fromBundle(getArguments()).getTripDistance();

        myWebView = root.findViewById(R.id.webview);
        // true also clears disk-cached files, so the page is fetched fresh.
        myWebView.clearCache(true);
        myWebView.setWebViewClient(new WebViewClient() {});

        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Only portal pages get the token and the trip.
                if (!UrlUtils.IsPortalUrl(view.getUrl())) {
                    return;
                }
                // JSONObject.quote turns the values into escaped JavaScript string literals, e.g.
                // abc"d becomes "abc\"d", so they cannot break out of the script.
                String toLoad =
                        "(function() { window.ari_token = " + JSONObject.quote(token)
                                + "; window.tripData = " + JSONObject.quote(tripData)
                                + "; window.tripDistance = " + jsNumber(distance)
                                + "; window.isAndroid = 0;})()";
                view.evaluateJavascript(toLoad, null);
            }
        });

        myWebView.setWebViewClient(
                new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                        // Any URL containing the close marker finishes the activity; the super
                        // call returns false, so the WebView still loads the URL.
                        if (request.getUrl().toString().contains(AppAction.CLOSE_WEBVIEW)) {
                            if (ActivityUtil.activityInForeground(getActivity())) {
                                getActivity().finish();
                            }
                        }
                        return super.shouldOverrideUrlLoading(webView, request);
                    }
                });

        // Registered with this fragment as lifecycle owner, so the callback stops when the
        // fragment's lifecycle is destroyed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                UIHelper.DisplayOKCancelDialog(getContext(), getString(R.string.TripLog), getString(R.string.close_trip_log_message), new Callable<Void>() {
                    @Override
                    public Void call() {
                        if (ActivityUtil.activityInForeground(getActivity())) {
                            getActivity().finish();
                        }
                        return null;
                    }
                });
            }
        };

        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);

        myWebView.getSettings().setLoadsImagesAutomatically(true);
        // The injection in onReceivedTitle depends on JavaScript being enabled.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setAllowFileAccess(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Loads the start URL with the token and other parameters added by UrlUtils.
        myWebView.loadUrl(UrlUtils.UrlWithCompleteParams(currentUrl, token));

        return root;
    }

    /**
     * Numeric text becomes a JavaScript number, e.g. "12" → 12.0 and "3.50" → 3.5; text that does
     * not parse, e.g. "abc", becomes the quoted string "abc", and a null value is caught and
     * handed to quote as well.
     */
    private static String jsNumber(String value) {
        try {
            return Double.toString(Double.parseDouble(value));
        } catch (NumberFormatException | NullPointerException e) {
            return JSONObject.quote(value);
        }
    }
}
