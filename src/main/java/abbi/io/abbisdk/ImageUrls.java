/*
 * Holds the URL of each image asset as static strings, built once when the class is initialized.
 * Two roots come from EventManager: assetBaseUrl for the first part of the list, and baseUrl for
 * the rest, starting at rateUrl. Most names add an android folder and a device-specific subfolder
 * from ViewUtils.getDeviceAssetFolder before the file name, while a few sit directly under a root.
 * Every field depends on the two roots declared at the top, so where those roots sit in the class
 * decides whether the other fields see them set.
 */
package abbi.io.abbisdk;

public class ImageUrls {

    /**
     * Read from EventManager once, at class initialization. Every baseUrl-based field below keeps
     * the value from that moment, so reassigning this non-final field later does not update them.
     */
    public static String baseUrl = EventManager.getImageBaseUrl();

    /**
     * Must stay declared above every field that uses it. Java runs static initializers in text
     * order, so a field placed earlier would read null and build a string starting with "null".
     */
    public static String assetBaseUrl = EventManager.getAssetBaseUrl();

    /**
     * Files at the root of assetBaseUrl get no folder in between: the name is appended directly,
     * so assetBaseUrl has to end with its own separator for these to form valid paths.
     */
    public static String logoUrl = assetBaseUrl + "synotor_logo.png";

    public static String captureElementUrl = assetBaseUrl + "capture_element.png";

    public static String previewIconUrl = assetBaseUrl + "preview_icon.png";

    public static String simulateIconUrl = assetBaseUrl + "simulate_icon.png";

    public static String checkmarkUrl = assetBaseUrl + "checkmark.png";

    public static String airplaneBlueUrl = assetBaseUrl + "airplane-blue.png";

    public static String airplaneWhiteUrl = assetBaseUrl + "airplane-white.png";

    public static String arrowBackUrl = assetBaseUrl + "arrow-back.png";

    public static String searchIconUrl = assetBaseUrl + "search-icon.png";

    /**
     * From here on, files sit under android/ plus a per-device subfolder. getDeviceAssetFolder is
     * called once for each field during class initialization, and each field keeps whatever that
     * call returned.
     */
    public static String logoTitleUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/synotor_logo_title.png";

    public static String closeUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/close.png";

    public static String editUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/edit.png";

    public static String infoUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/info.png";

    public static String capturePlusUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/capture_plus.png";

    public static String elementStateUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/element_state.png";

    public static String visibleUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/visible.png";

    public static String invisibleUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/invisible.png";

    /**
     * DraggableImageView loads this as its marker image.
     */
    public static String captureRegionMarkerUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/capture_region_marker.png";

    public static String captureRegionExpandUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/capture_region_expand.png";

    public static String captureRegionNarrowUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/capture_region_narrow.png";

    public static String cancelWhiteUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/cancel_white.png";

    public static String preciseIconActiveUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/precise_icon_active.png";

    public static String preciseIconInactiveUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/precise_icon_inactive.png";

    public static String captureRegionCancelUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/capture_region_cancel.png";

    public static String captureRegionConfirmUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/capture_region_confirm.png";

    public static String stopCaptureUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/stop_capture.png";

    /**
     * Like every field here, dockUpUrl and dockDownUrl differ only in file name; the prefix comes
     * from the same assetBaseUrl and device-folder lookup.
     */
    public static String dockUpUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/dock_up.png";

    public static String dockDownUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/dock_down.png";

    public static String launcherUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/launcher.png";

    public static String shoutoutUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/shoutout.png";

    public static String surveyUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/survey.png";

    public static String walkthruUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/walkthru.png";

    public static String smartWalkthruUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/smart_walkthru.png";

    public static String filterListUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/ic_filter_list.png";

    /**
     * Last of the assetBaseUrl fields; the fields after it switch to baseUrl, which comes from a
     * separate EventManager call and may point elsewhere.
     */
    public static String filterListActiveUrl = assetBaseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/ic_filter_list_active.png";

    /**
     * Holds a %d placeholder, so it is a format pattern and not a finished URL: it has to pass
     * through String.format with an int before use. For example, formatting with 3 gives a path
     * ending in rate_3.png.
     */
    public static String rateUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/rate_%d.png";

    /**
     * Same pattern as rateUrl: formatting with 3 gives a path ending in rate_fill_3.png.
     */
    public static String rateFillUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/rate_fill_%d.png";

    /**
     * Unlike its neighbours, this one sits directly under baseUrl with no android or device
     * folder.
     */
    public static String xCloseUrl = baseUrl + "Xclose.png";

    /**
     * The remaining fields all follow baseUrl + "android/" + device folder + file name, so moving
     * a file on the server means changing only its name here if it stays in that folder.
     */
    public static String splitOutlinedUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/split_outlined.png";

    public static String wtAutoStepUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/wt_auto_step.png";

    public static String wtCapturePendingStepUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/wt_capture_pending_step.png";

    public static String wtPendingStepUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/wt_pending_step.png";

    public static String wtPopupStepUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/wt_popup_step.png";

    public static String wtRecaptureStepUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/wt_recapture_step.png";

    public static String wtStepUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/wt_step.png";

    public static String wtWaitforStepUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/wt_waitfor_step.png";

    public static String wtWdataStepUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/wt_wdata_step.png";

    public static String gotoStepUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/goto_step.png";

    public static String wtActionStepUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/wt_action_step.png";

    public static String exitPreviewUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/exit_preview.png";

    public static String refreshPreviewUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/refresh_preview.png";

    public static String languageUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/language.png";

    public static String previewAnotherUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/preview_another.png";

    public static String pwmMoreUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/pwm_more.png";

    public static String discardEditsUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/discard_edits.png";

    public static String saveEditsUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/save_edits.png";

    public static String navigateUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/navigate.png";

    public static String editWtUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/edit_wt.png";

    public static String previewWtUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/preview_wt.png";

    public static String appInfoUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/app_info.png";

    public static String navigatingPwmUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/navigating_pwm.png";

    public static String exitPowermodeUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/exit_powermode.png";

    public static String capturingPwmUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/capturing_pwm.png";

    public static String captureUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/capture.png";

    public static String capturedItemsUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/captured_items.png";

    public static String previewUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/preview.png";

    public static String simulateUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/simulate.png";

    /**
     * The connected icons and their backgrounds further down share base names; each background
     * adds _bg before the extension.
     */
    public static String connectedLauncherUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/connected_launcher.png";

    public static String connectedShoutoutUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/connected_shoutout.png";

    public static String connectedSurveyUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/connected_survey.png";

    public static String connectedSwtUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/connected_swt.png";

    public static String connectedWtUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/connected_wt.png";

    public static String connectedShoutoutBgUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/connected_shoutout_bg.png";

    public static String connectedWtBgUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/connected_wt_bg.png";

    public static String connectedSwtBgUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/connected_swt_bg.png";

    public static String connectedSurveyBgUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/connected_survey_bg.png";

    /**
     * A new asset added after this line keeps the same text-order rule: it can read baseUrl and
     * assetBaseUrl because both are declared above it.
     */
    public static String connectedLauncherBgUrl = baseUrl + "android/"+ ViewUtils.getDeviceAssetFolder()+"/connected_launcher_bg.png";
}
