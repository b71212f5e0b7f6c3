/*
 * Carries the fields of an access-token response, with getters for some of them. getReactPage
 * builds the url field from the React deep-link base plus this object's router path, adding the
 * login token through UrlUtils.UrlWithCompleteParams. getUrl returns that built value only after
 * getReactPage has run.
 */
package com.bravorio.aridriver.ApplicationModel;

import android.content.Context;

import com.bravorio.aridriver.Constant.ServiceUrl;
import com.bravorio.aridriver.Utils.UrlUtils;

public class AccessTokenResponse {
    private String url;
    private boolean useLocation;
    private String title;
    private String vehicleNo;
    private String icnNo;
    private String func;
    private String lesseeCode;
    private boolean isValidToken;
    private boolean showTabBar;
    private String reactRouterPath;
    public boolean isValidToken(){ return this.isValidToken; }
    public String getLesseeCode(){ return this.lesseeCode; }
    public void setLesseeCode(String lesseeCode){ this.lesseeCode = lesseeCode; }
    public String getUrl(){ return this.url; }
    public String getTitle(){ return this.title; }
    public boolean getUseLocation(){ return this.useLocation; }
    public String getReactRouterPath(){ return this.reactRouterPath; }
    /**
     * Overwrites url, so any value it held before is replaced by the composed deep link.
     */
    public void getReactPage(Context frontContext){
        this.url = UrlUtils.UrlWithCompleteParams(ServiceUrl.REACT_DEEP_LINK_URL_BASE + this.getReactRouterPath(), LoginResponse.getToken());
    }
}
