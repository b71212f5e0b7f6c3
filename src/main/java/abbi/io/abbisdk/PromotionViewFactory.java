/*
 * Builds the overlay views that show a promotion on the current activity. createPromotionViews
 * sizes a RelativeLayout frame from the window, status bar, side menu and anchor view, then picks
 * one view class by the promotion's type; a walkthrough step can add a second, full-screen
 * ActionStepView. For plain promotions and native surveys, setAccessibilityFocus hides the
 * anchor's first child from accessibility and, 300 ms later on the main thread, sends a focus
 * event to the promotion's accessibility view.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.PromotionType;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.List;

public class PromotionViewFactory {

	/**
	 * Returns null when the type is missing, no activity is current, or the type has no case;
	 * otherwise the list holds one or two views in drawing order.
	 */
	public static List<OverlayLayout> createPromotionViews(WMPromotionObject promotion, ClickableLink.CtaListener ctaListener,
	                                                       PromotionEventSink eventSink, ViewGroup anchorView, Context context, View triggeredView) {
		PromotionType promotionType = promotion.getCls();

		if (promotionType == null) {
			SdkLog.error("Promotion has no type, can't create new instance of promotion view");
			return null;
		}

		Activity currentActivity = InspectorManager.getInstance().getCurrentActivity();
		if (currentActivity == null) {
			return null;
		}

		boolean isActionBarActivity = UiUtils.isActionBarActivity(currentActivity);
		boolean fullscreenWebView = ViewUtils.isFullscreenWebView();

		Point windowSize = ViewUtils.getWindowSize(anchorView);
		// The status bar offset is applied only for action-bar activities; other activities start
		// the frame at the top.
		int statusBarHeight = isActionBarActivity ? ViewUtils.getStatusBarHeight(currentActivity) : 0;
		List<View> anchorViews = ViewUtils.getRootViews();

		// With more than one root view and an anchor whose context is not an Activity, the frame
		// copies the anchor's screen rect: a rect at top 200, 800 wide and 600 high gives an
		// 800x600 frame with topMargin 200.
		if (!fullscreenWebView && anchorViews.size() > 1 && anchorView != null && !(anchorView.getContext() instanceof Activity)) {
			Rect rct = ViewHelper.getViewRect(anchorView);
			windowSize.x = rct.width();
			windowSize.y = rct.height();
			statusBarHeight = rct.top;
		}

		if (fullscreenWebView) {
			final View rootView = triggeredView != null ? triggeredView.getRootView() : null;
			// When the anchor is the triggering view's root, the parent of its content root is
			// used instead, so the frame is measured against the content area.
			if (triggeredView != null && anchorView == rootView) {
				final View root = ViewUtils.getContentRoot(triggeredView);
				if (root != null && root.getParent() instanceof ViewGroup) {
					anchorView = (ViewGroup) root.getParent();
				}
			}
			// Keeps the window size if the anchor is not laid out yet, since a zero width or
			// height would collapse the frame.
			if (anchorView != null && anchorView.getWidth() > 0 && anchorView.getHeight() > 0) {
				windowSize.x = anchorView.getWidth();
				windowSize.y = anchorView.getHeight();
			}
			// A full-screen web view gets no status bar offset, whatever the earlier branches set.
			statusBarHeight = 0;
		}

		boolean rootViewIsFrameLayout = anchorView instanceof FrameLayout;
		// The side menu width is added as a left margin only when the anchor's class name marks it
		// as a DecorView.
		boolean isDecorView = anchorView != null && anchorView.getClass().getName().contains("DecorView");
		int menuWidth = isDecorView ? ViewUtils.getMenuWidth(currentActivity) : 0;


		RelativeLayout.LayoutParams promoViewParams = new RelativeLayout.LayoutParams(windowSize.x, windowSize.y);

		promoViewParams.topMargin = statusBarHeight;
		promoViewParams.leftMargin = menuWidth;


		OverlayLayout promotionRoot = null;

		List<OverlayLayout> views = new ArrayList<OverlayLayout>();

		switch (promotionType) {
			case SWT:
			case WALKTHROUGH: {

				// Relies on SWT and WALKTHROUGH promotions being WalkthroughPromotion instances;
				// the cast throws otherwise.
				PromotionStep promotionStep = ((WalkthroughPromotion) promotion).getCurrentStep();

				if (promotionStep != null) {
					OverlayLayout stepView;
					// Walkthrough-style steps get an interactive or a plain step view; other steps
					// are drawn as a basic promotion built from the step alone.
					if (promotion.isCurrentStepWT()) {
						if (promotionStep.isInteractive()) {
							stepView = new InteractiveStepView(context, promoViewParams, promotion, ctaListener);
						} else {
							stepView = new WalkthroughStepView(context, promoViewParams, promotion, ctaListener);
						}
					} else {
						stepView = new BasicPromotionView(context, promoViewParams, promotionStep, ctaListener);
					}
					stepView.setListener(eventSink);
					promotionRoot = stepView;
					if (fullscreenWebView) {
						// Raises the step view's elevation so it draws above sibling views inside
						// the web view's container.
						ViewCompat.setElevation(promotionRoot, 100);
					}
					views.add(promotionRoot);
				}
				// Runs even when there is no current step, so the list can hold only the
				// ActionStepView, or stay empty if shouldDisplay is false.
				if (fullscreenWebView && promotion.isCurrentStepWT() && anchorViews.size() > 1) {
					Point screenSize = ViewUtils.getScreenSize();
					RelativeLayout.LayoutParams actionViewParams = new RelativeLayout.LayoutParams(screenSize.x, screenSize.y);
					if (isActionBarActivity) {
						actionViewParams.topMargin = ViewUtils.getStatusBarHeight(currentActivity);
					}
					ActionStepView actionStepView = new ActionStepView(context, promotion, actionViewParams);
					if (actionStepView.shouldDisplay()) {
						views.add(actionStepView);
					}
				}
				break;
			}
			case PROMOTION: {
				BasicPromotionView basicPromotionView = new BasicPromotionView(context, promoViewParams, promotion, ctaListener);
				views.add(basicPromotionView);
				promotionRoot = basicPromotionView;
				if (anchorView != null) {
					setAccessibilityFocus(anchorView, promotionRoot, promotion);
				}
				break;
			}
			case SURVEY: {
				PromotionView2 promotionView2 = new PromotionView2(context, promoViewParams, promotion, ctaListener);
				views.add(promotionView2);
				promotionRoot = promotionView2;
				break;
			}
			case NATIVE_SURVEY: {
				NativeSurveyView nativeSurveyView = new NativeSurveyView(context, promoViewParams, promotion, ctaListener);
				views.add(nativeSurveyView);
				promotionRoot = nativeSurveyView;
				if (anchorView != null) {
					setAccessibilityFocus(anchorView, promotionRoot, promotion);
				}
				break;
			}
			case LAUNCHER: {
				PromotionView promotionView = new PromotionView(context, promoViewParams, promotion, ctaListener);
				views.add(promotionView);
				promotionRoot = promotionView;
				break;
			}
			default:
				return null;
		}

		return views;

	}

	/**
	 * Does nothing unless the SDK flags and the manifest accessibility mode both enable it; every
	 * failure is logged, never thrown.
	 */
	public static void setAccessibilityFocus(ViewGroup anchorView, final OverlayLayout promotionRoot, final WMPromotionObject promotion) {
		try {
			FeatureFlags flags = InspectorManager.getInstance().getSdkConfigOrNull();
			if (flags != null && flags.isAccessibilityEnabled() &&
					ManifestParser.getInstance().getAccessibilityMode().equals("enabled")) {
				// Throws if the anchor has no children; the outer catch logs it.
				anchorView.getChildAt(0).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
				Handler sendEvents = new Handler(Looper.getMainLooper());
				sendEvents.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							View survey = UiUtils.findAccessibilityView(promotionRoot, promotion.getPromotionId());
							if (survey != null) {
								survey.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
							}
						} catch (Exception ex) {
							SdkLog.error("failed to setImportantForAccessibility " + ex.getMessage());
						}
					}
				}, 300);


			}
		} catch (Exception ex) {
			SdkLog.error("failed to setImportantForAccessibility " + ex.getMessage());
		}
	}

}
