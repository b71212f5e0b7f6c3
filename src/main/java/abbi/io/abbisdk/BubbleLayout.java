/*
 * Builds a horizontal bar of bubble controls pinned to the top of the screen: a secondary bubble
 * and a precise-capture bar, then the main bubble, an edit badge and a navigate bubble, all
 * created hidden. The constructor does all the building; the fields and getters expose each child
 * so other code can toggle visibility and wire behaviour. The BubbleListener passed in is handed
 * to the precise-capture bar.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

public class BubbleLayout extends LinearLayout {
	/**
	 * Receiver for primary and secondary actions; in this class only the precise-capture bar is
	 * given it.
	 */
	public BubbleListener listener;
	public BubbleView mainBubbleView;
	public SecondaryBubbleView secondaryBubbleView;
	public PreciseCaptureBar preciseCaptureButtonsLayout;
	public TextView editWtBadge;
	public NavigateBubbleView navigateBubbleView;


	public BubbleLayout(Context context, BubbleListener listener) {
		super(context);
		this.listener = listener;
		setMainLayout(context);
	}

	private void setMainLayout(Context context) {
		mainBubbleView = new BubbleView(context, 80, 45, 10);
		// The id has to exist before createEditWtBadge runs, because the badge's ALIGN_RIGHT rule
		// refers to it.
		mainBubbleView.setId(R.id.abbi_walk_me_bubble_view);
		preciseCaptureButtonsLayout = new PreciseCaptureBar(context, listener, 45, 10);
		secondaryBubbleView = new SecondaryBubbleView(context, 45, 10);
		secondaryBubbleView.setId(R.id.abbi_walk_me_secondary_bubble_view);
		editWtBadge = createEditWtBadge(context);
		navigateBubbleView = new NavigateBubbleView(context, 45, 10);
		// The badge's negative margin and elevation let it draw outside its slot, so clipping is
		// turned off here and on the outline below.
		setClipToPadding(false);
		setClipChildren(false);
		setGravity(Gravity.CENTER_VERTICAL);
		try {
			// Forces left-to-right order so the children keep the same sequence on right-to-left
			// locales; a failure is only logged.
			setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}catch (Throwable t){
			SdkLog.error(t.getMessage());
		}

		setClipToOutline(false);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		// -1 equals RelativeLayout.TRUE, so these rules center the bar horizontally and pin it to
		// the parent's top, with the top inset as margin so it sits below it.
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
		params.topMargin = ViewUtils.getTopInset(context);
		this.setLayoutParams(params);

		//Top Half
		this.addView(secondaryBubbleView);
		// LinearLayout places children in add order, so this order is the on-screen left-to-right
		// order.
		this.addView(preciseCaptureButtonsLayout);

		//Bottom Half
		this.addView(mainBubbleView);
		this.addView(editWtBadge);
		this.addView(navigateBubbleView);

		// Every child starts hidden; callers show the ones they need.
		mainBubbleView.setVisibility(GONE);
		secondaryBubbleView.setVisibility(GONE);
		preciseCaptureButtonsLayout.setVisibility(GONE);
		editWtBadge.setVisibility(GONE);
		navigateBubbleView.setVisibility(GONE);
	}

	public final TextView createEditWtBadge(Context context) {
		TextView editWtBadge = new TextView(context);
		int size = ViewUtils.dpToPx(25);
		RelativeLayout.LayoutParams badgeParams = new RelativeLayout.LayoutParams(size, size);
		badgeParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.abbi_walk_me_bubble_view);
		// The -20dp left margin and 4dp top margin shift the 25dp badge from its normal slot
		// toward the main bubble's corner.
		badgeParams.setMargins(-ViewUtils.dpToPx(20), ViewUtils.dpToPx(4), 0, 0);
		editWtBadge.setText("!");
		editWtBadge.setGravity(Gravity.CENTER);
		editWtBadge.setTextSize(12);
		editWtBadge.setTextColor(Color.parseColor(Colors.BADGE_TEXT));
		editWtBadge.setTypeface(null, Typeface.BOLD);

		GradientDrawable shape = new GradientDrawable();
		// A 100px radius is more than half the badge side at typical densities (25dp is 75px at
		// 3x), so the white background draws as a circle.
		shape.setCornerRadius(100);
		shape.setColor(Color.WHITE);
		editWtBadge.setBackground(shape);
		// Elevation of 20 lifts the badge above neighbouring bubbles so it draws on top of them.
		ViewCompat.setElevation(editWtBadge, 20);
		editWtBadge.setLayoutParams(badgeParams);
		return editWtBadge;
	}

	public BubbleView getMainBubbleView() {
		return mainBubbleView;
	}

	public PreciseCaptureBar getPreciseCaptureButtonsLayout() {
		return preciseCaptureButtonsLayout;
	}

	public SecondaryBubbleView getSecondaryBubbleView() {
		return secondaryBubbleView;
	}

	public TextView getEditWtBadge() {
		return editWtBadge;
	}

	public NavigateBubbleView getNavigateBubbleView() {
		return navigateBubbleView;
	}

	public interface BubbleListener {
		void onPrimaryAction();
		void onSecondaryAction();
	}
}
