/*
 * Supplies an AdapterView with title/value pairs, drawing each as either a bold grey header or a
 * two-line row. Views are built in code on every getView call, never recycled, and the row's two
 * TextViews are found again through their resource ids. The shared titleView, valueView and
 * headerView fields are overwritten on each call, so they refer only to the most recently built
 * views.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;

public class UserAttributeAdapter extends BaseAdapter {

	/**
	 * Each pair is a title in first and a value in second; getView decides the row kind from both.
	 */
	public ArrayList<Pair<String, String>> items;
	public Context context;
	/**
	 * Replaced by every createItemView and getView call; no view should keep a reference to these
	 * expecting them to stay tied to one row.
	 */
	public TextView titleView;
	public TextView valueView;
	public TextView headerView;

	public UserAttributeAdapter(Context context, ArrayList<Pair<String, String>> items) {
		this.context = context;
		this.items = items;
	}

	/**
	 * The "Public" text is a default; getView replaces it with the item's title.
	 */
	public final TextView createHeaderView() {
		int  padding = ViewUtils.dpToPx(15);
		headerView = new TextView(context);
		headerView.setText("Public");
		headerView.setTextSize(Colors.headerTextSize);
		headerView.setId(abbi.io.abbisdk.R.id.abbi_walk_power_mode_list_header_view);
		headerView.setPadding(padding,padding,padding,padding);
		headerView.setTextColor(Color.BLACK);
		headerView.setTypeface(null, Typeface.BOLD);
		headerView.setBackgroundColor(Color.parseColor("#f6f6f6"));
		return headerView;

	}

	/**
	 * Builds a padded RelativeLayout holding a vertical LinearLayout with title and value
	 * TextViews; the ids set here are the ones getView searches for.
	 */
	public final RelativeLayout createItemView() {

		int margin = ViewUtils.dpToPx(5);

		int layoutPaddingHorizontal = ViewUtils.dpToPx(8);


		RelativeLayout layout = new RelativeLayout(context);
		// Blocks focus on the children so the row as a whole, not its text views, takes focus and
		// clicks.
		layout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		layout.setPadding(layoutPaddingHorizontal, margin, layoutPaddingHorizontal, margin);

		LinearLayout linearLayout = new LinearLayout(context);
		ViewGroup.LayoutParams linearLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setPadding(margin, margin, margin, margin);
		linearLayout.setLayoutParams(linearLayoutParams);


		titleView = new TextView(context);
		titleView.setFocusable(false);
		titleView.setFocusableInTouchMode(false);
		titleView.setClickable(false);
		titleView.setId(abbi.io.abbisdk.R.id.abbi_walk_power_mode_promotion_title_row_list);
		titleView.setText("User Attributes title");
		try {
			// A failure to force left-to-right layout is only logged, and the row is still built.
			ViewCompat.setLayoutDirection(titleView, ViewCompat.LAYOUT_DIRECTION_LTR);
		} catch (Throwable ex) {
			SdkLog.error(ex.getMessage());
		}
		titleView.setTextColor(Color.parseColor(Colors.titleTextColor));
		titleView.setTextSize(20);

		LinearLayout.LayoutParams titleTextVParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		titleView.setLayoutParams(titleTextVParams);
		titleView.setTextAppearance(context, android.R.style.TextAppearance_Widget_TextView);
		linearLayout.addView(titleView);


		valueView = new TextView(context);
		valueView.setId(abbi.io.abbisdk.R.id.abbi_walk_power_mode_promotion_type_row_list);
		// Half the 5 dp margin separates the value from the title.
		valueView.setPadding(0, margin / 2, 0, 0);
		valueView.setText("User Attributes value");
		valueView.setTextColor(Color.parseColor(Colors.valueTextColor));
		valueView.setTextSize(12);


		LinearLayout.LayoutParams typeTextVParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		valueView.setLayoutParams(typeTextVParams);
		linearLayout.addView(valueView);

		layout.addView(linearLayout);
		return layout;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	/**
	 * The passed convertView is ignored and a new view is built each time.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Pair<String, String> item = items.get(position);
		// item.first must be non-null, and item.second too for "Public" or "Private"; ("Public",
		// "") becomes a header, while ("Public", "x") or ("plan", "gold") become title/value rows.
		if(item.first.equals("Public") || item.first.equals("Private")) {
			if(!item.second.isEmpty()) {
				convertView = createItemView();
				titleView = convertView.findViewById(abbi.io.abbisdk.R.id.abbi_walk_power_mode_promotion_title_row_list);
				valueView = convertView.findViewById(abbi.io.abbisdk.R.id.abbi_walk_power_mode_promotion_type_row_list);
				if (titleView != null) {
					titleView.setText(item.first);
				}
				if (valueView != null) {
					valueView.setText(item.second);
				}
			}
			else {
				convertView = createHeaderView();
				headerView = convertView.findViewById(abbi.io.abbisdk.R.id.abbi_walk_power_mode_list_header_view);
				headerView.setText(item.first);
			}
		}
		else {
			convertView = createItemView();
			titleView = convertView.findViewById(abbi.io.abbisdk.R.id.abbi_walk_power_mode_promotion_title_row_list);
			valueView = convertView.findViewById(abbi.io.abbisdk.R.id.abbi_walk_power_mode_promotion_type_row_list);
			if (titleView != null) {
				titleView.setText(item.first);
			}
			if (valueView != null) {
				valueView.setText(item.second);
			}
		}
		return convertView;

	}


}
