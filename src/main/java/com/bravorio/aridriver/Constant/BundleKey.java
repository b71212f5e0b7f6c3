/*
 * Defines the string keys named for Bundle entries; most values spell their constant name in camel
 * case.
 */
package com.bravorio.aridriver.Constant;

public class BundleKey {

    public final static String ALLOW_EXTERNAL_BROWSER = "allowExternalBrowser";
    public final static String APP_ACTION = "appAction";
    public final static String IS_REACT_PAGE = "isReactPage";
    public final static String IS_CLOSE_ACTION = "isCloseAction";
    /**
     * Unlike its neighbours, this key's text is just the letter Y, but it still differs from every
     * other key here.
     */
    public final static String REQUIRES_LOCATION = "Y";
    public final static String TITLE = "title";
    public final static String URL = "url";
    public final static String IS_NEW_SIGN_IN = "isNewSignIn";
}
