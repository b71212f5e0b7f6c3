/*
 * Static entry point for the SDK: each public method forwards its arguments to a matching
 * SdkManager call, and ABBI keeps no state of its own. The nested interfaces are the callbacks
 * host code implements: campaign lifecycle and action hooks, an external element-tracking bridge
 * that answers asynchronously through WMExternalResponse, and a UI delegate hookup. Of the start
 * overloads, the one taking ABBIFlags applies the flag value before starting, and the
 * WMStartOptions overload hands over the whole settings bundle in one call.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.info.WMCampaignInfo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ABBI {

    /**
     * Passed into onCampaignAction so the host can report the outcome of a campaign action back
     * once it finishes.
     */
    public interface WMCampaignActionListener {
        void onActionCompleted(Object result);
    }

    /**
     * Asynchronous answer channel: each WMExternalListener query that takes one returns its result
     * through onResponse instead of a return value.
     */
    public interface WMExternalResponse {
        void onResponse(Object response);
    }

    /**
     * Paired with WMExternalUiListener, which receives this delegate through setExternalDelegate
     * and calls onExternalViewChanged on it.
     */
    public interface WMExternalUiDelegate {
        void onExternalViewChanged();
    }

    public interface WMExternalUiListener {
        void setExternalDelegate(WMExternalUiDelegate externalDelegate);
    }

    /**
     * Notifications from host code back into the SDK about tracked and screen elements; the host
     * receives this delegate through WMExternalListener.setExternalDelegate.
     */
    public interface WMExternalDelegate {
        void onTrackElementChangedFrame(String popupId, String elementDescription);
        void onTrackElementFocusOut(String elementDescription);
        void onTrackElementRequestFocus(String elementDescription);
        void onTrackElementClicked(String popupId, String elementDescription);
        void onScreenElementClicked(String elementDescription);
        void onTrackElementChangedVisibility(String elementDescription, boolean visibleElement);
        void onScreenElementChangedVisibility(String screenName, Integer visible);
        void logToNative(String title, String msg);
    }

    /**
     * Implemented by host code that owns its own element tree, so the SDK can ask for elements by
     * screen position or JSON description and start or stop tracking them.
     */
    public interface WMExternalListener {
        void elementForPosition(int x, int y, WMExternalResponse externalResponse);
        void onTouch(int x, int y);
        void trackElementForSegment(JSONObject description, WMExternalResponse externalResponse);
        void untrackElementForSWT(String elementDescription);
        void trackElementForSWT(JSONObject description);
        void elementForDescription(JSONObject description, WMExternalResponse externalResponse);
        void setExternalDelegate(WMExternalDelegate externalDelegate);
        void parentElementDescriptionForLastCapturedElement(JSONObject description, WMExternalResponse externalResponse);
    }

    /**
     * Receives each campaign's presentation and dismissal, plus any action it fires with its
     * parameters and a callback for the result.
     */
    public interface WMCampaignInfoListener {
        void onCampaignPresented(WMCampaignInfo campaignInfo);
        void onCampaignDismissed(WMCampaignInfo campaignInfo);
        void onCampaignAction(WMCampaignInfo campaignInfo, String action, String[] params, WMCampaignActionListener callback);
    }

    /**
     * setApp depends on this returning null while no application context is stored yet.
     */
    public static Application getApp() {
        return SdkManager.resolveApplication();
    }

    /**
     * Sets the application context if none is set yet.
     *
     * @param cxt application context.
     */
    public static synchronized void setApp(Context cxt) {
        // Only the first context is kept; later calls do nothing while an application is already
        // resolved, and the synchronized method stops two threads from both seeing null and both
        // setting it.
        if (null == getApp()) {
            SdkManager.setApplicationContext(cxt);
        }
    }

    /**
     * Starts the SDK with the application ID and secret key,
     * using the activity to reach the application's context.
     *
     * @param applicationID
     * @param applicationSecretKey
     * @param activity
     */
    public static void start(String applicationID, String applicationSecretKey, Activity activity) {
        SdkManager.startSdkFromActivity(applicationID, applicationSecretKey, activity);
    }

    /**
     * Starts the SDK with the application ID and secret key.
     * @param applicationID
     * @param applicationSecretKey
     * @param app
     */
    public static void start(String applicationID, String applicationSecretKey, Application app) {
        SdkManager.startSdk(applicationID, applicationSecretKey, app);
    }

    /**
     * Applies the given application type flags, then starts the SDK.
     *
     * @param applicationID
     * @param applicationSecretKey
     * @param application
     * @param applicationType
     */
    public static void start(String applicationID, String applicationSecretKey, ABBIFlags applicationType, Application application) {
        // Flags are applied first so the debug mode is already in effect when startSdk runs; a
        // null applicationType throws on getValue before anything starts.
        SdkManager.applyDebugMode(applicationType.getValue());
        SdkManager.startSdk(applicationID, applicationSecretKey, application);
    }

    /**
     * Variant that also hands SdkManager a server URL to use for this start.
     */
    public static void start(String applicationID, String applicationSecretKey, String serverUrl, Application app) {
        SdkManager.startSdkWithServerUrl(applicationID, applicationSecretKey, serverUrl, app);
    }

    public static void setLanguage(String language) {
        SdkManager.setLanguage(language);
    }

    /**
     * Same effect as the flag in the four-argument start, but callable at any time with a raw int
     * value.
     */
    public static void setFlag(int applicationType) {
        SdkManager.applyDebugMode(applicationType);
    }

    public static void setPrivateUserAttribute(String key, Object value) {
        SdkManager.setPrivateAttribute(key, value);
    }

    /**
     * Map-based counterparts of the single-key setters, passing the whole map in one call.
     */
    public static void setPrivateUserAttributes(final Map<String, Object> userAttributesMap) {
        SdkManager.setPrivateUserAttributes(userAttributesMap);
    }

    public static void setUserAttribute(String userAttributeKey, Object userAttributeValue) {
        SdkManager.setUserAttribute(userAttributeKey, userAttributeValue);
    }

    public static void setUserAttributes(final Map<String, Object> userAttributesMap) {
        SdkManager.setUserAttributes(userAttributesMap);
    }

    public static void clearPrivateUserAttributes() {
        SdkManager.clearPrivateAttributes();
    }

    public static void restart() {
        SdkManager.restartSdk(true);
    }
    public static void stop() {
        SdkManager.stopSdk();
    }
    /**
     * Sets the user ID.
     */
    public static void setUserId(String userId) {
        SdkManager.setUserId(userId);
    }

    /**
     * Sets the current screen ID.
     *
     * @param screenId
     */
    public static void setScreenID(String screenId){
        SdkManager.setScreenId(screenId);
    }

    /**
     * Sets the analytics listener.
     *
     * @param analyticsListener
     */
    public static void setWMAnalyticsListener(WMListeners.WMAnalyticsListener analyticsListener){
        SdkManager.setAnalyticsListener(analyticsListener);
    }

    /**
     * Sets the external listener.
     */
    public static void setExternalListener(WMExternalListener listener) {
        SdkManager.setExternalListener(listener);
    }

    public static void setCampaignInfoListener(WMCampaignInfoListener listener) {
        SdkManager.setCampaignInfoListener(listener);
    }

    /**
     * Sends a tracked event.
     *
     * @param _action The event name.
     * @param actionCategory The event properties.
     */
    public static void sendTrackedEvent(String _action, Map actionCategory) {
        // Events sent through this public API are tagged with the "API" source string.
        SdkManager.sendTrackedEvent(_action, actionCategory, "API");
    }

    @Deprecated
    public static void sendGoal(String goalName, Map metadata) {
        SdkManager.sendTrackedEvent(goalName, metadata, "API");
    }

    public static void setEventsFilter(List<String> filterTheseEvents) {
        SdkManager.setEventFilters(filterTheseEvents);
    }

    /**
     * Load and run campaign Id.
     *
     * @param id
     *  A String that consists of the campaign ID.
     */
    public static void trigger(String id){
        SdkManager.triggerCampaignByKeyIfActive(id);
    }

    /**
     * Same as trigger(id), but also passes the link along to SdkManager.
     */
    public static void trigger(String id, String link){
        SdkManager.triggerCampaignByKeyAndLinkIfActive(id, link);
    }

    /**
     * dismiss campaign
     */
    public static void dismissCampaign() {
        SdkManager.dismissCampaign();
    }

    /**
     * The options object carries everything the other start overloads take as separate arguments,
     * plus listeners and settings, and SdkManager reads it in applyStartOptions.
     */
    public static void start(WMStartOptions startOptions) {
        SdkManager.applyStartOptions(startOptions);
    }
}
