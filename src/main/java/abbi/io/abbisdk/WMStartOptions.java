/*
 * Collects what is needed to start the SDK in one object: app key and secret, either an Activity
 * or an Application, and optional settings applied through setters before the object is passed to
 * ABBI.start. Context objects and listeners are held through WeakReferences, so their getters
 * return null once the referent is collected, and the caller must keep a strong reference until
 * startup reads them. Boolean and Long fields left null mean "not set", letting readers tell an
 * explicit false from an untouched default.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WMStartOptions {

	private boolean mAcceptSelfSignedCertificate;
	private String mAppKey;
	private String mAppSecret;
	/**
	 * Only one of mActivity and mApp is set, depending on the constructor used; the other getter
	 * returns null.
	 */
	private WeakReference<Activity> mActivity;
	private WeakReference<ABBI.WMCampaignInfoListener> mCampaignInfoListener;
	private WeakReference<ABBI.WMExternalListener> mExternalListener;
	private WeakReference<ABBI.WMExternalUiListener> mExternalUiListener;
	private WeakReference<WMListeners.WMAnalyticsListener> mAnalyticsListener;
	private ABBIFlags mApplicationType;
	private WeakReference<Application> mApp;
	/**
	 * Boxed on purpose: null means the caller never chose a value.
	 */
	private Boolean mIsAutomationEnabled;
	private Boolean mIsPowerModeEnabled;
	private List<String> mEventFilters;
	private String mLanguage;
	private Boolean mNoCallback;
	private Long mSessionTimeout;
	/**
	 * Stays ALL unless setProxyGatewayMode replaces it.
	 */
	private WMProxyOptionMode mProxyGatewayMode = WMProxyOptionMode.WM_PROXY_OPTION_MODE_ALL;
	private String mProxyGatewayURL;
	/**
	 * Written by setStartingCampaignId and read by getStartingCampaignId.
	 */
	private String mTriggerCampaignById;
	private String mUserId;
	private String mSelfHostedURL;
	private boolean mEncryptAllData;

	/**
	 * The Activity path leaves mApp null.
	 */
	public WMStartOptions(String appKey, String appSecret, Activity activity) {
		mAcceptSelfSignedCertificate = false;
		mIsAutomationEnabled = null;
		mIsPowerModeEnabled = null;
		mNoCallback = null;
		mSessionTimeout = null;
		mEncryptAllData = false;
		mAppKey = appKey;
		mAppSecret = appSecret;
		mActivity = new WeakReference<>(activity);
	}

	/**
	 * The Application path leaves mActivity null.
	 */
	public WMStartOptions(String appKey, String appSecret, Application application) {
		mAppKey = appKey;
		mAppSecret = appSecret;
		mApp = new WeakReference<>(application);
		mAcceptSelfSignedCertificate = false;
		mIsAutomationEnabled = null;
		mIsPowerModeEnabled = null;
		mNoCallback = null;
		mSessionTimeout = null;
		mEncryptAllData = false;
	}

	public void setSelfHostedURL(String selfHostedURL) {
		this.mSelfHostedURL = selfHostedURL;
	}

	public void setAcceptSelfSignedCertificate(boolean acceptSelfSignedCertificate) {
		this.mAcceptSelfSignedCertificate = acceptSelfSignedCertificate;
	}

	public void setAnalyticsListener(WMListeners.WMAnalyticsListener analyticsListener) {
		// If the caller drops its own reference to the listener, getAnalyticsListener can later
		// return null.
		mAnalyticsListener = new WeakReference<>(analyticsListener);
	}

	public void setAutomationEnabled(boolean automationEnabled) {
		mIsAutomationEnabled = automationEnabled;
	}

	public void setPowerModeEnabled(boolean powerModeEnabled) {
		mIsPowerModeEnabled = powerModeEnabled;
	}

	public void setCampaignInfoListener(ABBI.WMCampaignInfoListener campaignInfoListener) {
		mCampaignInfoListener = new WeakReference<>(campaignInfoListener);
	}

	public void setExternalListener(ABBI.WMExternalListener externalListener) {
		mExternalListener = new WeakReference<>(externalListener);
	}

	public void setExternalUiListener(ABBI.WMExternalUiListener externalUiListener) {
		mExternalUiListener = new WeakReference<>(externalUiListener);
	}

	public void setApplicationType(ABBIFlags applicationType) {
		mApplicationType = applicationType;
	}

	public void setEventFilters(List<String> eventFilters) {
		// Copies the list so later changes to the caller's list do not reach the options; a null
		// list throws NullPointerException.
		mEventFilters = new ArrayList<>(eventFilters);
	}

	public void setLanguage(String language) {
		mLanguage = language;
	}

	public void setNoCallback(boolean noCallback) {
		mNoCallback = noCallback;
	}

	/**
	 * getSessionTimeout returns null until this is called.
	 */
	public void setSessionTimeout(long sessionTimeout) {
		mSessionTimeout = sessionTimeout;
	}

	/**
	 * Accepts null, which replaces the ALL default.
	 */
	public void setProxyGatewayMode(WMProxyOptionMode proxyGatewayMode) {
		mProxyGatewayMode = proxyGatewayMode;
	}

	public void setProxyGatewayURL(String proxyGatewayURL) {
		mProxyGatewayURL = proxyGatewayURL;
	}

	public void setStartingCampaignId(String startingCampaignId) {
		mTriggerCampaignById = startingCampaignId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public void setEncryptAllData(boolean encryptAllData) {
		mEncryptAllData = encryptAllData;
	}

	//---------------------- getters ----------------------

	public boolean shouldAcceptSelfSignedCertificate() {
		return mAcceptSelfSignedCertificate;
	}

	public String getAppKey() {
		return mAppKey;
	}

	public String getAppSecret() {
		return mAppSecret;
	}

	public Activity getActivity() {
		// Null when built with an Application, or once the activity has been collected.
		return mActivity != null ? mActivity.get() : null;
	}

	public WMListeners.WMAnalyticsListener getAnalyticsListener() {
		return mAnalyticsListener != null ? mAnalyticsListener.get() : null;
	}

	public ABBIFlags getApplicationType() {
		return mApplicationType;
	}

	public Application getApp() {
		return mApp != null ? mApp.get() : null;
	}

	/**
	 * Returns a Boolean that may be null; unboxing it without a check throws NullPointerException.
	 */
	public Boolean getAutomationEnabled() {
		return mIsAutomationEnabled;
	}

	public Boolean isPowerModeEnabled() {
		return mIsPowerModeEnabled;
	}

	public ABBI.WMCampaignInfoListener getCampaignInfoListener() {
		return mCampaignInfoListener != null ? mCampaignInfoListener.get() : null;
	}

	public List<String> getEventFilters() {
		// Returns the stored copy itself, so changes to the returned list alter the stored
		// filters.
		return mEventFilters;
	}

	public ABBI.WMExternalListener getExternalListener() {
		return mExternalListener != null ? mExternalListener.get() : null;
	}

	public ABBI.WMExternalUiListener getExternalUiListener() {
		return mExternalUiListener != null ? mExternalUiListener.get() : null;
	}

	public String getLanguage() {
		return mLanguage;
	}

	/**
	 * Null until setNoCallback is called, like the other boxed getters.
	 */
	public Boolean isNoCallback() {
		return mNoCallback;
	}

	public Long getSessionTimeout() {
		return mSessionTimeout;
	}

	public WMProxyOptionMode getProxyGatewayMode() {
		return mProxyGatewayMode;
	}

	public String getProxyGatewayURL() {
		return mProxyGatewayURL;
	}

	public String getStartingCampaignId() {
		return mTriggerCampaignById;
	}

	public String getUserId() {
		return mUserId;
	}

	public String getSelfHostedURL() {
		return mSelfHostedURL;
	}

	public boolean isEncryptAllData() {
		return mEncryptAllData;
	}
}
