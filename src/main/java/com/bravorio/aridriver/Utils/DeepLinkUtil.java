package com.bravorio.aridriver.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bravorio.aridriver.ApplicationModel.AccessTokenResponse;
import com.bravorio.aridriver.Constant.BundleKey;
import com.bravorio.aridriver.Constant.PrefKey;
import com.bravorio.aridriver.Interface.CallBack;
import com.bravorio.aridriver.R;
import com.bravorio.aridriver.WebViewActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DeepLinkUtil implements CallBack {

    enum EnumCallBack {
        VALIDATE_DEEPLINK
    }
    Context context;
    public static boolean urlHasAccessToken(String url){
        try {
            return getTokenFromUrl(url) != null;
        } catch (URISyntaxException e) {
        }
        return false;
    }
    public DeepLinkUtil(Context context){
        this.context = context;
    }
    /**
     * Parse the intentUrl for an access token, if token exists it will be passed to the
     * save to shared pref method or passed to be validated.
     * @param intentUrl URL input pass through.
     * @param saveToSharedPref boolean on whether or not to save to shared pref.
     * */
    public void handleIntentUrl(String intentUrl, boolean saveToSharedPref){
       // A null intentUrl throws NullPointerException here, outside the try block.
       if(!intentUrl.isEmpty()) {
           try {
               String token = getTokenFromUrl(intentUrl);
               if (token != null) {
                   // Saving defers validation; validateTokenAndRetrieveDeepLinkArgs(null) later
                   // reads and removes the saved token.
                   if (saveToSharedPref) {
                       SharePreferences.saveToPrefs(context, PrefKey.SAVED_DL_TOKEN, token);
                   } else {
                       validateTokenAndRetrieveDeepLinkArgs(token);
                   }
               }
           } catch (Exception doNothing) {
           }
       }
    }

    public boolean sharedPrefHasDeepLinkToken(){
        return SharePreferences.hasKey(context, PrefKey.SAVED_DL_TOKEN);
    }

    /**
     * Method to access the DeepLink token stored.
     * @return access token from deep link stored in shared preferences.
     * **/
    public String getSavedTokenAndRemoveFromSharedPref(){
        // Reading removes the token, so it can be used only once.
        String token = SharePreferences.getFromPrefs(context, PrefKey.SAVED_DL_TOKEN);
        SharePreferences.remove(context, PrefKey.SAVED_DL_TOKEN);
        return  token;
    }
    /**
     * Method to check if the token has access to a login free page.
     * @param savedToken an optional save token that will bypass checking the shared prefs.
     * **/
    public void validateTokenAndRetrieveDeepLinkArgs(String savedToken){
        // A null argument falls back to the saved token; if none is saved nothing is sent.
        String token = savedToken == null? getSavedTokenAndRemoveFromSharedPref(): savedToken;
        if(token != null) {
            try {
                JSONObject request = new JSONObject();
                request.put("accessToken", token);
                HttpRequest.getInstance(this.context).httpPostRequestWithAuthHeader(UrlUtils.UrlWithLanguage("https://mobile.example/arimobileapi/auth/ValidateAccessToken"),
                        this, request, EnumCallBack.VALIDATE_DEEPLINK, null);
            } catch (Exception ex) {}
        }
    }

    @Override
    public void executeHttpCallBack(Object httpResult, Enum requestType, boolean isSuccess, Context mCtx) {
            // Failed requests and other request types are ignored.
            if(isSuccess && requestType == EnumCallBack.VALIDATE_DEEPLINK) {
                Gson gson = new Gson();
                try {
                    AccessTokenResponse accessTokenResponse = gson.fromJson(httpResult.toString(), AccessTokenResponse.class);
                    if (!accessTokenResponse.isValidToken()) {
                        UIHelper.DisplayOkTitleAlert(context, context.getString(R.string.InvalidLink),
                                context.getString(R.string.LinkExpired));
                    } else {
                        // The URL is opened in a web view only when the response holds a non-empty
                        // URL.
                        accessTokenResponse.getReactPage(context);
                        if (!accessTokenResponse.getUrl().isEmpty()) {
                            openUrlInWebViewActivity(accessTokenResponse);
                        }
                    }
                }catch (Exception ex){}
            }
    }

    public void openUrlInWebViewActivity(AccessTokenResponse accessTokenResponse){
        try {
            Intent intent = new Intent(context, WebViewActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString(BundleKey.URL, accessTokenResponse.getUrl());
            bundle.putString(BundleKey.TITLE, accessTokenResponse.getTitle());
            bundle.putString(BundleKey.IS_CLOSE_ACTION, "Y");
            if(accessTokenResponse.getUseLocation())
                bundle.putString(BundleKey.REQUIRES_LOCATION, "Y");
            intent.putExtras(bundle);

            // The context must be an Activity; otherwise the cast throws and the exception is
            // swallowed.
            Activity activity = (Activity) context;
            activity.startActivity(intent);
        }catch (Exception ex){}
    }

    /**
     * Helper method to pull the token from the deep link intent url.
     * @param inputUrl Intent Url.
     * @return Token string value if it exists in the url param.
     * */
    public static String getTokenFromUrl(String inputUrl) throws URISyntaxException {
        // Returns null for empty input, a URL without a query, an unparsable URL, or an empty
        // token; parse errors are recorded in Crashlytics, not thrown.
        String result = null;
        try{
            if(inputUrl == null || inputUrl.isEmpty()){
                return result;
            }
            URI uri = new URI(inputUrl);
            String query = uri.getQuery();
            if(query == null || query.isEmpty()){
                return result;
            }
            Map<String, String> paramMap = getQueryMap(query);
            // Keys are lower-cased by getQueryMap, so "AccessToken" and "accesstoken" both match.
            if(paramMap.containsKey("accesstoken") && !paramMap.get("accesstoken").isEmpty()) {
                result = paramMap.get("accesstoken");
            }
        }catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return result;
    }

    /**
     * Splits a query string into a map of lower-cased parameter names to values.
     * @param query the query part of a URL.
     * @return map of parameter names to values.
     */
    private static Map<String, String> getQueryMap(String query){
        // The value is all after the first '=', and empty for a parameter with no '='. For
        // duplicate names the last value wins.
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<>();
        for(String param : params){
            String name = param.split("=", 2)[0];
            String value = param.contains("=") ? param.split("=", 2)[1] : "";
            map.put(name.toLowerCase(), value);
        }
        return map;
    }

    public static void openUrlInNativeBrowser(Context context, String url){
        // The page is viewed in an app that a browser selector picks.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setSelector(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER));
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        browserIntent.setData(Uri.parse(url));
        ((Activity)context).startActivity(browserIntent);
        ((Activity)context).finish();
    }
}
