/*
 * Shows a page from the navigation arguments in a WebView and turns special links into native
 * actions: other screens, mail, dialing, maps, file downloads, a session-expired prompt and in-app
 * review. Piped links are parsed by ResourcesPageModel, which receives gpsTracker; gpsTracker
 * stays null until location permission is granted, either at start or later in the
 * mPermissionResult callback. A download link sets the ENDPOINT field before GetFileNameTask runs,
 * and onPostExecute reads that field when it builds the DownloadManager request. A page's
 * file-upload request stores its callback in mFilePathCallback. onActivityResult answers that
 * callback later with the picked document or the camera output saved in mUri or mCameraPhotoPath.
 */
package com.bravorio.aridriver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.fragment.NavHostFragment;

import com.bravorio.aridriver.ApplicationModel.LoginResponse;
import com.bravorio.aridriver.ApplicationModel.ResourcesPageModel;
import com.bravorio.aridriver.ApplicationModel.ViewModel.AppActivityViewModel;
import com.bravorio.aridriver.Constant.AppAction;
import com.bravorio.aridriver.Constant.BundleKey;
import com.bravorio.aridriver.Constant.Download;
import com.bravorio.aridriver.Constant.PrefKey;
import com.bravorio.aridriver.Utils.ActivityUtil;
import com.bravorio.aridriver.Utils.GpsTracker;
import com.bravorio.aridriver.Utils.Permission;
import com.bravorio.aridriver.Utils.ReviewUtil;
import com.bravorio.aridriver.Utils.SharePreferences;
import com.bravorio.aridriver.Utils.UrlUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * The annotation makes PermissionsDispatcher generate ResourcesWebFragmentPermissionsDispatcher,
 * which the storage checks below call. The methods it calls back must not be private.
 */
@RuntimePermissions
public class ResourcesWebFragment extends Fragment {

    /**
     * With "servicedetails" and "violations", this marks detail pages that open as a new web
     * fragment instead of loading in this WebView.
     */
    private static final String FUEL_TRANSACTIONS_DETAILS = "fueltransactions/details";
    public static final String EXTRA_FROM_NOTIFICATION = "EXTRA_FROM_NOTIFICATION";
    /**
     * A link to the login page that lacks LOGIN_TYPE is taken as an expired session and brings up
     * the refresh dialog.
     */
    private static final String LOGIN_PAGE = "LoginForm.aspx";
    private static final String LOGIN_TYPE = "LoginType=DRIVERSSO";
    /**
     * Only piped links containing this path are saved to preferences. Every other piped link saves
     * null over the stored value.
     */
    private static final String reactFuelUrl = "fuelcardrequest/fuelcardrequest";

    private String MAILTO_LINK_PREFIX = "mailto:";
    WebView myWebView;
    /**
     * Set by the download branch and used only as that branch's working copy of the rewritten
     * address.
     */
    String parsedUrl = null;
    /**
     * Endpoint name sent as a header by GetFileNameTask.onPostExecute. It stays set across
     * downloads, and each matching marker overwrites it.
     */
    String ENDPOINT = null;
    /**
     * Progress dialog shown by the session refresh button and by GetFileNameTask. onPageFinished
     * or onPostExecute dismisses it.
     */
    ProgressDialog dialog;

    /**
     * Starts as the navigation argument and is replaced by the URL parsed from each piped link.
     */
    private String currentUrl = "";

    GpsTracker gpsTracker;
    AppActivityViewModel viewModel;
    /**
     * Pending WebView upload callback. It is answered once, in onActivityResult or when a newer
     * chooser replaces it, and then cleared.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    /**
     * Matched in onActivityResult so that only chooser results reach mFilePathCallback.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 1;
    /** Photo taken via camera. */
    private String mCameraPhotoPath;
    /**
     * MediaStore row the camera writes into on Android 10 and later. onActivityResult prefers it
     * over mCameraPhotoPath.
     */
    private Uri mUri;

    /**
     * Reads the arguments, sets up the WebView clients and the back handler, then loads the first
     * URL with the login token added.
     */
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_resources_web, container, false);

        // The ViewModel is scoped to the activity, so the activity and onActivityCreated can read
        // the title and the in-resources flag.
        viewModel = ViewModelProviders.of(getActivity()).get(AppActivityViewModel.class);
        viewModel.isInResourcesWeb = true;
        currentUrl = ResourcesWebFragmentArgs.fromBundle(getArguments()).getUrl();
        String title = ResourcesWebFragmentArgs.fromBundle(getArguments()).getTitle();
        ResourcesWebFragmentArgs.fromBundle(getArguments()).getAppAction();
        viewModel.resourceTitle = title;
        myWebView = root.findViewById(R.id.resourcesWebWebView);
        // Clearing and disabling the cache makes each load fetch fresh portal content.
        myWebView.clearCache(true);
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        try {
            // If permission is already granted, the tracker is built now. Otherwise the launcher
            // asks for it, and its callback builds the tracker on grant.
            if (Permission.hasRequiredPermissions(getActivity(), Permission.resourcesPermissions)) {
                gpsTracker = new GpsTracker(getContext());
            } else {
                mPermissionResult.launch(Permission.resourcesPermissions);
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }

        // All link interception happens in shouldOverrideUrlLoading, and onPageFinished closes any
        // progress dialog.
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);

                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {

                    if (url.contains(AppAction.OPEN_EXTERNAL_LINK)) {
                        // The link is decoded first so an encoded pipe still separates address
                        // from title. For example, a decoded tail "docs|Help" after the marker
                        // gives params "docs" and "Help".
                        String decodedUrl = URLDecoder.decode(url, "UTF-8");
                        if (decodedUrl.contains("|")) {
                            String[] urlParts = decodedUrl.split(AppAction.OPEN_EXTERNAL_LINK);
                            if (urlParts.length > 1) {
                                // The -1 limit keeps trailing empty parts, so "docs|" yields an
                                // empty title and the check below skips opening the screen.
                                String[] params = urlParts[1].split("\\|", -1);
                                String externalUrl = params[0];
                                String externalTitle = params[1];
                                if (!externalUrl.isEmpty() && !externalTitle.isEmpty()) {
                                    Intent i = new Intent(getActivity(), WebViewActivity.class);
                                    i.putExtra(BundleKey.TITLE, externalTitle);
                                    i.putExtra(BundleKey.URL, externalUrl);
                                    startActivity(i);
                                }
                            }
                        }
                        // Returns true even when nothing opened, so the WebView never navigates to
                        // the marker URL.
                        return true;
                    } else if (url.contains("|")) {

                        String reactNativeUrl = url.contains(reactFuelUrl) ? url : null;

                        SharePreferences.saveToPrefs(getContext(),PrefKey.REACT_FUEL_URL,reactNativeUrl);


                        ResourcesPageModel page = new ResourcesPageModel();
                        // gpsTracker may still be null here if location permission has not been
                        // granted.
                        page.setPageArgsFromUrl(url, gpsTracker);

                        currentUrl = page.getUrl();


                             // Detail pages with the close-prefix action open through the activity
                             // as a new screen. Every other piped link reloads this WebView and
                             // updates the stored and toolbar titles.
                             if (page.getAppAction().equals(AppAction.OPEN_WEB_CLOSE_PREFIX) &&
                             (currentUrl.contains("servicedetails") || currentUrl.contains("violations")
                              || currentUrl.contains(FUEL_TRANSACTIONS_DETAILS))
                              ) {
                             AppActivity activity = (AppActivity) getActivity();
                             if (activity != null) {
                             activity.openWebFragment(currentUrl, page.getTitle());
                             }
                             } else {
                                 view.loadUrl(UrlUtils.UrlWithCompleteParams(currentUrl, LoginResponse.getToken()));
                             viewModel.resourceTitle = page.getTitle();
                             ActivityUtil.setAppActivityToolbarTitle(getActivity(), page.getTitle());
                           }

                        // The tab bar is hidden only here. The back handler restores it.
                        if (page.hideTabBar()) {
                            hideTabMenu(true);
                        }

                        return true;
                    } else if (url.startsWith(MAILTO_LINK_PREFIX)) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        // Builds "(mailto:)(.*)". Joining groups 1 and 2 gives back the whole
                        // link, so the SENDTO data is the original mailto address with an empty
                        // body.
                        String PATTERN = String.format("(%1s)(.*)", MAILTO_LINK_PREFIX);
                        Pattern pattern = Pattern.compile(PATTERN);
                        Matcher matcher = pattern.matcher(url);
                        if (matcher.matches()) {
                            intent.setData(Uri.parse(matcher.group(1) + matcher.group(2)));
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return true;
                    } else if (url.startsWith(AppAction.DOWNLOAD_LINK_PREFIX)) {
                        // Without storage permission, the dispatcher requests it and this tap ends
                        // there. The link has to be tapped again once permission is granted.
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            String urlToGo = url.substring(9);
                            // Each known endpoint name in the address is swapped for
                            // Download.ENDPOINT_URL, and the name is kept in ENDPOINT for the
                            // request header. The checks are not exclusive: each replacement
                            // removes its marker text, and a later match overwrites ENDPOINT.
                            if (urlToGo.contains("GetDocument")) {
                                parsedUrl = urlToGo.replace("GetDocument", Download.ENDPOINT_URL);
                                ENDPOINT = "GetDocument";
                                urlToGo = parsedUrl;
                            }
                            if (urlToGo.contains("GetServiceCard")) {
                                parsedUrl = urlToGo.replace("GetServiceCard", Download.ENDPOINT_URL);
                                ENDPOINT = "GetServiceCard";
                                urlToGo = parsedUrl;
                            }
                            if (urlToGo.contains("GetMVRDoc")) {
                                parsedUrl = urlToGo.replace("GetMVRDoc", Download.ENDPOINT_URL);
                                ENDPOINT = "GetMVRDoc";
                                urlToGo = parsedUrl;
                            }
                            if (urlToGo.contains("GetMVRESignDoc")) {
                                parsedUrl = urlToGo.replace("GetMVRESignDoc", Download.ENDPOINT_URL);
                                ENDPOINT = "GetMVRESignDoc";
                                urlToGo = parsedUrl;
                            }
                            if (urlToGo.contains(Download.DOWNLOAD_DOCUMENT)) {
                                parsedUrl = urlToGo.replace(Download.DOWNLOAD_DOCUMENT, Download.ENDPOINT_URL);
                                ENDPOINT = Download.DOWNLOAD_DOCUMENT;
                                urlToGo = parsedUrl;
                            }

                            // The file name is read from the query on a background thread, and the
                            // DownloadManager request is queued afterward on the main thread.
                            new GetFileNameTask(getActivity()).execute(urlToGo);

                        } else {
                            ResourcesWebFragmentPermissionsDispatcher.saveFileWithPermissionCheck((ResourcesWebFragment) getFragmentManager().getFragments().get(0));
                        }
                        return true;
                    } else if (url.startsWith("tel:")) {
                        Intent i = new Intent(Intent.ACTION_DIAL);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                        return true;
                    } else if (new URL(url).getHost().equals(AppAction.APPLE_MAPS_BASE_URL)) {
                        Uri geoIntentUri = Uri.parse(url);
                        // The destination is read from "daddr", with "address" as the fallback. If
                        // both are missing, the branch falls through to return false.
                        String geoRequest = geoIntentUri.getQueryParameter("daddr");
                        Intent geoIntent = new Intent();

                        // Attempt to read the API request params from the Apple Maps URL
                        if(geoRequest == null)
                            geoRequest = Uri.parse(url).getQueryParameter("address");

                        if(geoRequest != null) {
                            // The destination is URL-encoded into a geo query. For example, "Main
                            // St 5" becomes "geo:0,0?q=Main+St+5", because URLEncoder turns spaces
                            // into plus signs.
                            String urlToGo = String.format("geo:0,0?q=%s", URLEncoder.encode(geoRequest, "UTF-8"));
                            geoIntent.setPackage("com.google.android.apps.maps");

                            // The probe intent carries only the maps app package and is used to
                            // check that the app is installed. The intent that is started is not
                            // limited to that package, so any app that handles geo: URIs may open
                            // it.
                            if (geoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToGo));
                                startActivity(mapIntent);
                                return true;
                            } else {
                                return false;
                            }
                        }
                    } else if(url.contains(LOGIN_PAGE) && !url.contains(LOGIN_TYPE)) {
                        // Offers a refresh that reloads a fixed portal page instead of the login
                        // page.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.SessionExpired);
                        builder.setMessage(R.string.PleaseRefreshPageToContinue);

                        builder.setPositiveButton(R.string.Refresh, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // This assigns the dialog field, not the local alert declared
                                // below, so onPageFinished can dismiss it after the reload.
                                dialog = ProgressDialog.show(getActivity(), "", getString(R.string.Loading), true);
                                myWebView.loadUrl("https://portal.fleet.example/reactmobile/?m=app&q=safetydriverdetails");
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();

                        return true;
                    } else if (url.contains(AppAction.OPEN_IN_APP_REVIEW)) {
                        ReviewUtil.launchReviewInterface(getActivity());
                        return true;
                    }
                } catch (UnsupportedEncodingException e) {
                } catch (MalformedURLException e) {
                }

                return false;
            }
        });

        // Adds token injection for portal pages and the file chooser for page upload fields.
        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Only portal pages get the token.
                if (!UrlUtils.IsPortalUrl(view.getUrl())) {
                    return;
                }
                String token = LoginResponse.getToken();
                view.loadUrl("javascript:(function() { " +
                        "window.ari_token = '" + token + "'" +
                        "})()");

            }

            // Returning true commits the fragment to answering filePathCallback later, in
            // onActivityResult.
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {

                    // A still-pending earlier request is answered with null first, so only one
                    // callback is held at a time.
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(null);
                    }
                    mFilePathCallback = filePathCallback;

                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // On Android 10 and later, the camera output is a MediaStore Pictures row
                        // named with a 14-digit timestamp. Earlier versions use a temp file from
                        // createImageFile instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            String fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                            ContentResolver resolver = getActivity().getContentResolver();
                            ContentValues contentValues = new ContentValues();
                            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

                            try {
                                mUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);

                            }

                        } else {
                            try {
                                photoFile = createImageFile();
                                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                            } catch (IOException ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                                // Error occurred while creating the File
                            }
                        }


                        // Continue only if the File was successfully created
                            if (mUri != null) {
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
                            } else if (photoFile != null) {
                                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                                Uri photoUri = Uri.fromFile(photoFile);
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                            } else {
                                takePictureIntent = null;
                            }
                    } else {
                        // No camera app: the document chooser opens alone.
                        takePictureIntent = null;
                    }

                    String[] mimeTypes = {"image/*", "application/pdf"};

                    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    contentSelectionIntent.setType("*/*");
                    contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

                    Intent[] intentArray;
                    if (takePictureIntent != null) {
                        intentArray = new Intent[]{takePictureIntent};
                    } else {
                        intentArray = new Intent[0];
                    }

                    // The chooser wraps the document picker and lists the camera intent, if any,
                    // as an extra option.
                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.ChooseFile));
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                    // The result comes back to onActivityResult under INPUT_FILE_REQUEST_CODE.
                    startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

                    return true;
            }
        });

        // Code to handle System back press
        OnBackPressedCallback callback = new OnBackPressedCallback(
                true // default to enabled
        ) {
            // Registered with the view lifecycle owner, so the handler is removed with the view.
            // It navigates up and restores the tab bar that piped links may have hidden.
            @Override
            public void handleOnBackPressed() {
                NavHostFragment.findNavController(getParentFragment()).navigateUp();

                hideTabMenu(false);
            }
        };

        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);


        myWebView.getSettings().setLoadsImagesAutomatically(true);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setAllowFileAccess(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The same token-appending helper is used here and for piped links, so every in-place load
        // carries the login token.
        myWebView.loadUrl(UrlUtils.UrlWithCompleteParams(currentUrl, LoginResponse.getToken()));

        return root;
    }

    /**
     * createTempFile adds random digits between the prefix and ".jpg". Its prefix must be at least
     * three characters, and the timestamp has 14.
     */
    private File createImageFile() throws IOException {

        String fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(fileName, ".jpg", storageDir);

    }
    /**
     * Sets the title stored in onCreateView, but only while the activity is in the foreground.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (ActivityUtil.activityInForeground(getActivity())) {
            ActionBar actionBar = ((AppActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(viewModel.resourceTitle);
            }
        }
    }

    /**
     * The generated dispatcher calls this once storage permission is held. The body does nothing.
     */
    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void saveFile() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ResourcesWebFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Filled in by GetFileNameTask.doInBackground: the query pairs, the chosen file name, and the
     * address to download.
     */
    public class DownloadRequest {
        public JSONObject params;
        public String filename;
        public String url;

        public DownloadRequest() {
            this.params = new JSONObject();
        }
    }

    void showNeverAskForStorage() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.NeedStoragePermission)
                .setPositiveButton(R.string.Ok, null)
                .show();
    }


    /**
     * Called by the dispatcher when the storage request is denied this time.
     */
    @OnPermissionDenied({Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void showDeniedForSaveFile() { Toast.makeText(getActivity(), R.string.EnableStoragePermission, Toast.LENGTH_LONG).show(); }

    /**
     * Called when the user has blocked further storage prompts.
     */
    @OnNeverAskAgain({Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void showNeverAskForSaveFile() { Toast.makeText(getActivity(), R.string.EnableStoragePermission, Toast.LENGTH_LONG).show(); }

    public void initGpsTracker() {
        gpsTracker = new GpsTracker(getContext());
    }

    public void showDeniedForLocation() {
        Toast.makeText(getContext(), getString(R.string.PermissionDenied), Toast.LENGTH_SHORT).show();
    }

    public void showNeverAskForLocation() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.NeedLocationPermission)
                .setPositiveButton(R.string.Ok, null)
                .show();
    }




    /**
     * Casts the host to AppActivity and switches three views together: hiding shows the close
     * button in place of the bottom nav and the menu button, and showing reverses that.
     */
    private void hideTabMenu(Boolean hideIt) {
        AppActivity activity = (AppActivity) getActivity();
        if (hideIt) {
            activity.bottomNav.setVisibility(View.GONE);
            activity.hamburgerBtn.setVisibility(View.GONE);
            activity.hiddenCloseBtn.setVisibility(View.VISIBLE);
        } else {
            activity.bottomNav.setVisibility(View.VISIBLE);
            activity.hamburgerBtn.setVisibility(View.VISIBLE);
            activity.hiddenCloseBtn.setVisibility(View.GONE);
        }
    }

    /**
     * onPreExecute shows the progress dialog, doInBackground reads the name from the query on a
     * worker thread, and onPostExecute queues the download and always dismisses the dialog.
     */
    class GetFileNameTask extends AsyncTask<String, Integer, DownloadRequest> {

        private Context context;

        public GetFileNameTask(Context context) {
            this.context = context;
        }

        protected DownloadRequest doInBackground(String... urls) {

            DownloadRequest downloadRequest = new DownloadRequest();

            try {
                URL urlObject = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection) urlObject.openConnection();
                connection.setRequestMethod("GET");
                // The GET is sent without following redirects. The file name comes from the query
                // string, not from the response.
                connection.setInstanceFollowRedirects(false);
                connection.connect();

                Uri uri = Uri.parse(urlObject.toString());
                Set<String> queryParams = uri.getQueryParameterNames();
                String[] queryStringKeys = queryParams.toArray(new String[queryParams.size()]);

                // Copies every query parameter into params as a string pair.
                for (int i = 0; i < queryStringKeys.length; i++) {
                    downloadRequest.params.put(queryStringKeys[i], uri.getQueryParameter(queryStringKeys[i]));
                }

                // Falls back to "fileName" when "filename" is absent or empty. For example,
                // "?fileName=a.pdf" gives "a.pdf". If neither is present, the name is null.
                downloadRequest.filename = uri.getQueryParameter("filename");

                if(downloadRequest.filename == null || downloadRequest.filename.isEmpty()) {
                    downloadRequest.filename = uri.getQueryParameter("fileName");
                }

                downloadRequest.url = urlObject.toString();

                return downloadRequest;
            } catch (Exception ex) {
            }
            // After an exception, the partly filled request is still returned. A null url then
            // fails in onPostExecute and shows the error toast.
            return downloadRequest;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(context, "", getString(R.string.Loading), true);

        }


        @Override
        protected void onPostExecute(DownloadRequest downloadRequest) {
            try {
                // Download runs with the bearer token and the endpoint header, and the file is
                // saved to public Downloads under the parsed name.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadRequest.url));
                request.setTitle(downloadRequest.filename);
                request.addRequestHeader("Authorization","Bearer " + LoginResponse.getToken());
                if (ENDPOINT != null) {
                    request.addRequestHeader(Download.ENDPOINT_HEADER, ENDPOINT);
                }
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadRequest.filename);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

                DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                request.setMimeType("*/*");
                manager.enqueue(request);
                Toast.makeText(context,R.string.DownloadingFile, Toast.LENGTH_LONG).show();
            }
            catch(SecurityException e) {
                Toast.makeText(context, R.string.EnableStoragePermission, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                context.startActivity(intent);
            }
            catch (Exception ex) {
                Toast.makeText(context,R.string.ErrorDownloadingFile, Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, so the dialog from onPreExecute always closes.
                dialog.dismiss();
            }
        }
    }

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the fragment starts. Only the fine-location entry is acted on: denial opens the permission
     * dialog, and a grant builds the tracker.
     */
    private ActivityResultLauncher<String[]> mPermissionResult = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    Iterator<Map.Entry<String, Boolean>> it = result.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Boolean> pair = it.next();
                        String permission = pair.getKey();

                            switch (permission) {
                                case Permission.pFineLocation:
                                    if (!pair.getValue()) {
                                        Permission.openPermissionDialog(getActivity(), getString(R.string.NeedLocationPermission));
                                    } else {
                                        gpsTracker = new GpsTracker(getContext());
                                    }
                                    break;
                        }
                    }
                }
            });

    /**
     * Other request codes, or a missing pending callback, go to the superclass. A cancelled
     * chooser answers the callback with null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        Uri[] results = null;

        // Check that the response is a good one
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                if (mUri != null) {
                    results = new Uri[]{mUri};
                } else if (mCameraPhotoPath != null) {
                    results = new Uri[]{Uri.parse(mCameraPhotoPath)};

                }
            } else {
                // A picked document's data string wins. Otherwise the camera output is used, with
                // mUri checked before mCameraPhotoPath.
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};

                } else {
                    if (mUri != null) {
                        results = new Uri[]{mUri};
                    } else if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};

                    }
                }
            }
        }

        // The callback is answered and then cleared, so the next chooser starts without a pending
        // request.
        mFilePathCallback.onReceiveValue(results);
        mFilePathCallback = null;
    }

    public void showFileChooser() {
    }





}
