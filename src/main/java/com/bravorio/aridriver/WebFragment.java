/*
 * Shows a web page in a WebView inside a fragment and turns certain link clicks into native
 * actions. The page URL goes into the fragment arguments in newInstance, is read in onCreate, and
 * is loaded in onCreateView with the login token added through UrlUtils. Link clicks reach
 * shouldOverrideUrlLoading, which opens external links in WebViewActivity, dial links in the
 * dialer, map links in a maps app, review links in the review flow, and download links through
 * GetFileNameTask, which queues a DownloadManager request. The ENDPOINT and dialog fields are
 * shared between the link handler and that task.
 */
package com.bravorio.aridriver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bravorio.aridriver.ApplicationModel.LoginResponse;
import com.bravorio.aridriver.Constant.AppAction;
import com.bravorio.aridriver.Constant.BundleKey;
import com.bravorio.aridriver.Constant.Download;
import com.bravorio.aridriver.Utils.ReviewUtil;
import com.bravorio.aridriver.Utils.UrlUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Set;

import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;

public class WebFragment extends Fragment {
    /**
     * Argument key under which newInstance stores the page URL and onCreate reads it back.
     */
    private static final String URL = "url";

    private String url;
    private String currentUrl = "";

    private WebView myWebView;

    /**
     * Progress dialog created in GetFileNameTask.onPreExecute and dismissed in its onPostExecute;
     * the field holds the dialog of the task started most recently.
     */
    ProgressDialog dialog;
    /**
     * Extra header value for downloads, set by the link handler when a violation-document link is
     * rewritten and read in onPostExecute; once assigned it stays set for this fragment instance.
     */
    String ENDPOINT = null;

    public WebFragment() {
        // Required empty public constructor
    }

    /**
     * The URL goes into the arguments Bundle rather than a field so that a fragment re-created by
     * the system still finds it in onCreate.
     */
    public static WebFragment newInstance(String url) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments url stays null, and that null is what onCreateView later loads from.
        if (getArguments() != null) {
            url = getArguments().getString(URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        myWebView = view.findViewById(R.id.webFragmentWebView);

        // Clearing the cache and using LOAD_NO_CACHE makes each load fetch the page from the
        // network rather than a stored copy.
        myWebView.clearCache(true);
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        currentUrl = url;
        myWebView.setWebViewClient(new WebViewClient() {
            // Returns true when the app handled the link itself and false to let the WebView load
            // it; the branches are tried in order, so an external-link marker wins over every
            // other rule.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url.contains(AppAction.OPEN_EXTERNAL_LINK)) {
                        final String stringUrl = URLDecoder.decode(url, "UTF-8");
                        if(stringUrl.contains("|")) {
                            String[] linkParts = stringUrl.split(AppAction.OPEN_EXTERNAL_LINK);
                            if (linkParts.length > 1) {
                                String decodedUrl = linkParts[1];

                                // For example, if the text after the marker is "page|Help",
                                // externalUrl is "page" and title is "Help"; with limit -1 a
                                // trailing empty title is kept, so "page|" gives an empty title
                                // and nothing opens.
                                String externalUrl = decodedUrl.split("\\|")[0];
                                String title = decodedUrl.split("\\|", -1)[1];

                                if (!externalUrl.isEmpty() && !title.isEmpty()) {
                                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                    intent.putExtra(BundleKey.TITLE, title);
                                    intent.putExtra(BundleKey.URL, externalUrl);
                                    startActivity(intent);
                                }
                            }
                        }

                        // The link is consumed even when it could not be split, so the WebView
                        // never navigates to the marker URL itself.
                        return true;
                    } else if (url.startsWith("tel:")) {
                        // ACTION_DIAL opens the dialer with the number filled in without placing
                        // the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else if (url.startsWith(AppAction.DOWNLOAD_LINK_PREFIX)) {
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                            // Download through the Android endpoint and send the original one as a header
                            if (url.contains(Download.GET_VIOLATION_DOCUMENT_DOWNLOAD)) {
                                // String.replace swaps every occurrence of the document path in
                                // the link, not only the first.
                                url = url.replace(Download.GET_VIOLATION_DOCUMENT_DOWNLOAD, Download.ENDPOINT_URL);
                                ENDPOINT = Download.GET_VIOLATION_DOCUMENT_DOWNLOAD;
                            }

                            // The first nine characters are dropped and the rest is passed to the
                            // background task as the URL to open.
                            String sanitizedUrl = url.substring(9);
                            GetFileNameTask getFileNameTask = new GetFileNameTask(getContext());
                            getFileNameTask.execute(sanitizedUrl);
                        } else {
                            // This branch only asks for storage permission through the dispatcher,
                            // using the fragment at position 1 of the fragment manager's list; the
                            // link is consumed without starting a download.
                            WebFragmentPermissionsDispatcher.saveFileWithCheck((WebFragment) getFragmentManager().getFragments().get(1));
                        }
                        return true;

                    } else {
                        // Schemes Java has no handler for throw MalformedURLException here, which
                        // is caught below so the method returns false and the WebView loads the
                        // link.
                        URL parseUrl = new URL(url);

                        if (parseUrl.getHost().equals(AppAction.APPLE_MAPS_BASE_URL)) {
                            String daddr;
                            Uri urlCheck = Uri.parse(url);
                            // The destination comes from daddr, or from address when daddr is
                            // absent; for daddr "Main St" geoUrl becomes "geo:0,0?q=Main+St".
                            daddr = urlCheck.getQueryParameter("daddr");
                            Intent intent = new Intent();
                            if (daddr == null) {
                                daddr = Uri.parse(url).getQueryParameter("address");
                            }
                            if (daddr != null) {
                                String geoUrl = String.format("geo:0,0?q=%s", URLEncoder.encode(daddr, "UTF-8"));
                                intent.setPackage("com.google.android.apps.maps");
                                // If the maps package cannot be resolved the method returns false
                                // and the WebView loads the original link; the view intent started
                                // below is not tied to that package.
                                if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
                                    return false;
                                }
                                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUrl));
                                startActivity(viewIntent);
                                return true;
                            }
                        } else if (url.contains(AppAction.OPEN_IN_APP_REVIEW)) {
                            ReviewUtil.launchReviewInterface(getActivity());
                            return true;
                        }

                    }
                } catch (UnsupportedEncodingException ignored) {
                } catch (MalformedURLException ignored) {
                }
                // Reached for ordinary links, map links with neither query parameter, and after a
                // caught exception, so the WebView loads them itself.
                return false;
            }

        });

        // onReceivedTitle runs for each page that gets a title, so the token is set again on every
        // portal page, including pages reached by links.
        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Only portal pages get the token.
                if (UrlUtils.IsPortalUrl(view.getUrl())) {
                    view.loadUrl("javascript:(function() { window.ari_token = '" + LoginResponse.getToken() + "'})()");
                }
            }
        });

        myWebView.getSettings().setLoadsImagesAutomatically(true);
        // JavaScript must be on both for the pages and for the javascript: URL that sets the
        // token.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setAllowFileAccess(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        myWebView.loadUrl(UrlUtils.UrlWithCompleteParams(currentUrl, LoginResponse.getToken()));

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the dispatcher, which calls saveFile or one of the two toast
        // handlers.
        WebFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    void showNeverAskForStorage() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.NeedStoragePermission)
                .setPositiveButton(R.string.Ok, null)
                .show();
    }

    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showDeniedForSaveFile() {
        Toast.makeText(getActivity(), R.string.EnableStoragePermission,
                Toast.LENGTH_LONG).show();
    }

    /**
     * The dispatcher calls this one when the denial comes with no rationale to show; it shows the
     * same toast as the denied handler.
     */
    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showNeverAskForSaveFile() {
        Toast.makeText(getActivity(), R.string.EnableStoragePermission,
                Toast.LENGTH_LONG).show();
    }

    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
  public void saveFile() {
  }

    /**
     * Returns only the last path segment, treating backslashes as separators: "docs\a.pdf" and
     * "../x/a.pdf" both give "a.pdf"; null in gives null out.
     */
    private static String fileNameOnly(String name) {
        if (name == null) {
            return null;
        }
        return new File(name.replace('\\', '/')).getName();
    }

    @SuppressLint("StaticFieldLeak")
    class GetFileNameTask extends AsyncTask<String, Integer, DownloadRequest> {

        private Context context;

        public GetFileNameTask(Context context) {
            this.context = context;
        }

        protected DownloadRequest doInBackground(String... urls) {
            DownloadRequest result = new DownloadRequest();

            try {
                // The connection is made with GET and without following redirects, but its
                // response is not read; params and filename come from the request URL's own query.
                URL url = new URL(urls[0]);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                conn.setRequestMethod("GET");
                conn.setInstanceFollowRedirects(false);
                conn.connect();

                Uri uri = Uri.parse(url.toString());
                Set<String> queryKeys = uri.getQueryParameterNames();
                String[] keys = new String[queryKeys.size()];
                keys = queryKeys.toArray(keys);
                // Copies each query parameter into params; for a repeated key getQueryParameter
                // returns the first value.
                for (int i = 0; i < keys.length; i++) {
                    result.params.put(keys[i], uri.getQueryParameter(keys[i]));
                }

                // The filename query parameter becomes both the download title and the saved file
                // name, reduced to its last path segment.
                result.filename = fileNameOnly(uri.getQueryParameter("filename"));
                result.url = url.toString();

            } catch (Exception e) {
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
              // Indeterminate dialog shown before the background work starts; it is stored in the
              // fragment field so onPostExecute can dismiss it.
              dialog = ProgressDialog.show(context, "", getString(R.string.Loading), true);
        }

        protected void onPostExecute(DownloadRequest result) {
            try {
                DownloadManager.Request downloadReq =
                        new DownloadManager.Request(Uri.parse(result.url));

                downloadReq.setTitle(result.filename);
                // The request carries the login token as a bearer header, plus the original
                // document path when ENDPOINT was set by the link handler.
                downloadReq.addRequestHeader("Authorization", "Bearer " + LoginResponse.getToken());
                if (ENDPOINT != null)
                    downloadReq.addRequestHeader(Download.ENDPOINT_HEADER, ENDPOINT);
                downloadReq.allowScanningByMediaScanner();
                downloadReq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                // The file is saved to the public Downloads directory under the same name used as
                // its title.
                downloadReq.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, result.filename);

                downloadReq.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                        | DownloadManager.Request.NETWORK_MOBILE);
                DownloadManager mgr = (DownloadManager)
                        getActivity().getSystemService
                                (Context.DOWNLOAD_SERVICE);
                downloadReq.setMimeType("*/*");
                mgr.enqueue(downloadReq);
                Toast.makeText(context, R.string.DownloadingFile,
                        Toast.LENGTH_LONG).show();
            } catch (SecurityException ex) {
                Toast.makeText(context, R.string.EnableStoragePermission, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                context.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(context, R.string.ErrorDownloadingFile,
                        Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, so the dialog closes after success, a security error or any
                // other error.
                dialog.dismiss();
            }

        }
    }

    /**
     * Values read from a download link: url is the address given to DownloadManager, filename the
     * saved name, params every query parameter of the link.
     */
    public class DownloadRequest {
        public JSONObject params;
        public String filename;
        public String url;

        public DownloadRequest() {
            this.params = new JSONObject();
        }
    }
}
