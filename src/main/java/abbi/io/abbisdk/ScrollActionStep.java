/*
 * Runs a scroll step that defers to the app. When the step's configuration has type "scroll" and
 * sub_type "callback", the comma-split value goes to the campaign listener, and the step waits for
 * an asynchronous result. bindItem is expected to be called again: the first call fires the
 * callback and reports onTimeout(false); later calls check whether the result has come in. A
 * numeric result becomes the element snapshot's index before onResult(null). Any other
 * configuration, or no campaign listener, goes straight to onResult(null).
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.info.WMCampaignInfo;
import abbi.io.abbisdk.model.PromotionStep;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ScrollActionStep implements PromotionSource {
    /**
     * Set from the configuration in bindItem and checked again in handleResult.
     */
    public String actionType;
    /**
     * True once the app callback has been fired. From then on, bindItem only checks for the
     * result.
     */
    public boolean waitingForResult = false;
    /**
     * Set from the callback's thread. result is written just before this flag, so a reader that
     * sees true also sees the result.
     */
    public AtomicBoolean resultReceived = new AtomicBoolean(false);
    public Object result = null;

    @Override
    public int getCount() {
            return 30;
    }

    @Override
    public int getViewType() {
        return 1000;
    }

    /**
     * handle the result received from the async callback
     * @param stepListener - listener
     */
    public final void handleResult(ActionScheduler.StepListener stepListener, Object res) {
        try{
            SdkLog.debug(SdkLog.LogCategory.SWT, "SwtActionStep - start handling with the result");

            // A step that is not a scroll step returns without calling any listener method.
            if (!"scroll".equals(actionType)) {
                return;
            }

            PromotionStep step = stepListener.getStep();
            if (step == null) return;

            ActionConfig actionConfig = step.getActionConfig();
            if (actionConfig == null) return;

            ElementSnapshot swt = actionConfig.getElementSnapshot();
            if (swt == null) return;

            // An empty result ends the step through onTimeout(true).
            if (res == null) {
                SdkLog.debug(SdkLog.LogCategory.SWT, "SwtActionStep - res is null");
                stepListener.onTimeout(true);
                return;
            }

            // The number becomes the element snapshot's index. For example, a result of 3 means
            // the snapshot targets index 3 before the step moves on. Any other result moves on
            // as no result does.
            if (res instanceof Number){
                SdkLog.debug(SdkLog.LogCategory.SWT, "SwtActionStep - res is "+res+", set index");
                swt.setIndex(((Number) res).intValue());
            }else{
                stepListener.onTimeout(true);
                return;
            }

            // Reached only after the index is set.
            stepListener.onResult(null);

        }catch (Exception e){
            SdkLog.error(SdkLog.LogCategory.SWT, "SwtActionStep handleWithResults failed "+ e.getMessage());
            stepListener.onTimeout(true);
        }
    }

    @Override
    public void bindItem(PromotionStep promotionStep, ActionScheduler.StepListener stepListener) {
        // Stays empty when the configuration is missing, which leads to the move-on path at the
        // end.
        String value = "";
        try {
            SdkLog.debug(SdkLog.LogCategory.SWT, "SwtActionStep - doAction is waiting for result : "+ waitingForResult);
            // there was a callback, and we should check the result received
            if (waitingForResult){
                // there is no result for the step
                if (!resultReceived.get()) {
                    // Still waiting, so the step reports onTimeout(false) and leaves
                    // waitingForResult set for the next call.
                    stepListener.onTimeout(false);
                    return;
                }

                handleResult(stepListener, result);
                return;
            }
            else {
                JSONObject configuration = promotionStep.getConfiguration();

                if (configuration != null) {
                    String params[];
                    actionType = configuration.optString("type");
                    String type = configuration.optString("sub_type");
                    value = configuration.optString("value");
                    if (!TextUtils.isEmpty(value)) {
                        // For example "a,b" gives ["a","b"]; trailing empty pieces are dropped by
                        // split.
                        params = value.split(",");

                        if ("scroll".equals(actionType) && "callback".equals(type)) {
                            SdkLog.debug(SdkLog.LogCategory.SWT, "SwtActionStep type is : scroll step with callback");
                            ABBI.WMCampaignInfoListener wmCampaignInfoListener = SdkConfig.getCampaignListener();
                            // Without a campaign listener, control falls through to onResult(null)
                            // below.
                            if (wmCampaignInfoListener != null) {
                                JSONObject globalAttributes = SdkConfig.getInstance().getGlobalAttributes();
                                String cmpId = promotionStep.getPromotionId();
                                String cmpUrl = CampaignManager.getInstance().getCampaignUrl(cmpId);
                                String StartCmpTime = String.valueOf(CampaignManager.getInstance().getStartTime(cmpId));
                                String stepId = String.valueOf(promotionStep.getStepId());
                                String stepOrder = promotionStep.getCls() != null ? promotionStep.getCls().getOrder() : null;
                                // The attribute maps are copied into new HashMaps before being
                                // handed to the app.
                                HashMap<String, String> cmpAttr = new HashMap<>(SdkConfig.getInstance().getAttributeStore().getCampaignAttributes());
                                HashMap<String, String> locals = new HashMap<>(SdkConfig.getInstance().getAttributeStore().getLocalAttributes());

                                 wmCampaignInfoListener.onCampaignAction(
                                        new WMCampaignInfo(globalAttributes, cmpUrl, StartCmpTime, stepId, stepOrder, cmpAttr, locals, null),
                                            actionType, params,
                                    new ABBI.WMCampaignActionListener() {
                                        @Override
                                        public void onActionCompleted(Object res) {
                                            SdkLog.debug(SdkLog.LogCategory.SWT, "SwtActionStep - onActionCompleted with result "+ res);

                                            result = res;
                                            resultReceived.set(true);
                                        }
                                    }
                                );
                                // Set after the call. A callback that completes at once has still
                                // stored its result and flag by then, so the next bindItem sees
                                // them.
                                waitingForResult = true;
                                SdkLog.debug(SdkLog.LogCategory.SWT, "SwtActionStep - user callback was called");
                                stepListener.onTimeout(false);
                                return;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // A failure while setting up also ends by moving on with onResult(null).
            SdkLog.error(SdkLog.LogCategory.SWT, "SwtActionStep doAction failed - "+e.getMessage());
        }
        SdkLog.debug(SdkLog.LogCategory.SWT, "SwtActionStep - move to next step, one of the params is missed");
        stepListener.onResult(null);
    }
}
