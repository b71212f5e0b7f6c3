/*
 * Runs the Play Core in-app review flow for a promotion, then reports the outcome to a CTA
 * listener. A launch stores the activity weakly along with the listener, requests review info, and
 * launches the review flow on that activity. When the flow completes, the helper reports the
 * promotion's own CTA if the review dialog's wrapper activity was seen, and a cancel CTA
 * otherwise. Because the listener field is replaced on each launch and read only at completion,
 * overlapping launches on one instance report to the latest listener.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.lang.ref.WeakReference;

public class InAppReviewHelper {
    /**
     * Set only by markPlayCoreActivity and never cleared here, so once true it stays true for this
     * instance and every later completion reports the promotion CTA.
     */
    public boolean surveyPlayed = false;
    public WeakReference<Activity> activityRef;
    public ClickableLink.CtaListener listener;

    /**
     * Checks the current activity at the moment of the call, so it only helps if it is called
     * while the review dialog is in front.
     */
    public void markPlayCoreActivity() {
        Activity activity = InspectorManager.getInstance().getCurrentActivity();
        if (activity instanceof PlayCoreDialogWrapperActivity) {
            surveyPlayed = true;
        }
    }

    public void launchInAppReview(Context context, Activity activity, WMPromotionObject promotion, ClickableLink.CtaListener listener) {
        try {
            this.activityRef = new WeakReference<>(activity);
            this.listener = listener;
            // Both requestReviewFlow and launchReviewFlow are asynchronous. The try block covers
            // only setting up the request; exceptions inside the callbacks are thrown later,
            // outside it.
            ReviewManager reviewManager = ReviewManagerFactory.create(context);
            reviewManager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                    // The activity is held weakly; one that has gone by the time the request
                    // completes gets no review flow.
                    Activity reviewActivity = activityRef.get();
                    if (task.isSuccessful() && reviewActivity != null) {
                        ReviewInfo reviewInfo = task.getResult();
                        reviewManager.launchReviewFlow(reviewActivity, reviewInfo)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        // The completed task itself is not inspected. The choice
                                        // rests on whether the wrapper activity was seen earlier
                                        // or is still current.
                                        if (surveyPlayed || InspectorManager.getInstance().getCurrentActivity() instanceof PlayCoreDialogWrapperActivity) {
                                            SdkLog.debug("native app rate survey played - send cta: " + ((PromotionCta) promotion).getCta());
                                            if (InAppReviewHelper.this.listener != null) {
                                                // promotion must also be a PromotionCta; its CTA id
                                                // and text are sent together with the promotion id.
                                                InAppReviewHelper.this.listener.onCtaClicked(((PromotionCta) promotion).getCtaId(), ((PromotionCta) promotion).getCta(), promotion.getPromotionId());
                                            }
                                        } else {
                                            SdkLog.debug("native app rate survey didn't play - send cta cancel");
                                            if (InAppReviewHelper.this.listener != null) {
                                                // The cancel outcome always uses id -1 and a fixed
                                                // cancel link.
                                                InAppReviewHelper.this.listener.onCtaClicked(-1, "abbi://cancel", promotion.getPromotionId());
                                            }
                                        }

                                    }
                                });
                    } else {
                        // Both a failed request and an activity that has gone land here; no CTA is
                        // sent to the listener in either case.
                        SdkLog.error("failed to play native in app rate " +task.getException());
                    }
                }
            });
        } catch (Exception e) {
            SdkLog.error("failed to play native in app rate "+e.getMessage());
        }
    }
}
