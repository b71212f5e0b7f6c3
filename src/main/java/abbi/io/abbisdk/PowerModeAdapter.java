/*
 * Fills a list with rows built in code from (label, value) pairs. A "User Attributes" label
 * becomes a clickable header and "separator" becomes a grey spacer. Any other label becomes a
 * two-line info row showing the label and its value. The "SynoTor Logs" and "Sync app" rows also
 * get a right-aligned button whose clicks go to a PowerModeListener. getView builds a new row on
 * every call and does not reuse the recycled view it is passed.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;

public class PowerModeAdapter extends BaseAdapter {

    /**
     * Used to build every view, so it must stay valid for the adapter's lifetime.
     */
    public Context context;
    /**
     * Rows are shown in list order. The first element of each pair picks the row kind and the
     * second is the text shown under it.
     */
    public ArrayList<Pair<String,String>> items;
    /**
     * May be null; every click handler checks it before calling.
     */
    public PowerModeListener listener;

    public static interface PowerModeListener {
        public void onHeaderClicked();
        public void onSendLogsClicked();

        public void onTrackLogsClicked();

        public void onSyncClicked();
    }

    /**
     * The listener argument is stored as a PowerModeListener, which the assignment requires
     * SdkConfigListenerPlaceholder to be.
     */
    public PowerModeAdapter(Context context, ArrayList<Pair<String,String>> items, SdkConfigListenerPlaceholder listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    public final RelativeLayout createHeaderView() {
        // The same padding on all four sides around the header text.
        int padding = ViewUtils.dpToPx(15);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        // Together with the non-clickable, non-focusable TextView, this lets a tap on the text
        // reach the layout's own click listener.
        relativeLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        TextView textView = new TextView(context);
        textView.setText("User Attributes");
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(16);
        textView.setId(R.id.abbi_walk_power_mode_list_header_view);
        textView.setPadding(padding,padding,padding,padding);
        textView.setFocusable(false);
        textView.setFocusableInTouchMode(false);
        textView.setClickable(false);

        relativeLayout.addView(textView);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An exception thrown by the listener is logged, so the tap does not crash the
                // list.
                try {
                    if (listener != null) {
                        listener.onHeaderClicked();
                    }
                }catch (Exception e){
                    SdkLog.error(e.getMessage());
                }
            }
        });
        return relativeLayout;
    }

    /**
     * Builds the shared info-row layout with placeholder texts. The ids set on the two TextViews
     * are how getView finds them to put in the real label and value.
     */
    public final RelativeLayout createInfoRow() {
        // 5dp padding generally
        int padding5 = ViewUtils.dpToPx(5);
        int padding8 = ViewUtils.dpToPx(8);

        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        relativeLayout.setPadding(padding8,padding5,padding8,padding5);

        LinearLayout linearLayout = new LinearLayout(context);
        ViewGroup.LayoutParams linearLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(padding5, padding5, padding5, padding5);
        linearLayout.setLayoutParams(linearLayoutParams);

        TextView headerText = new TextView(context);
        headerText.setFocusable(false);
        headerText.setFocusableInTouchMode(false);
        headerText.setClickable(false);
        headerText.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        headerText.setText("App Info title");
        try{
            // Forces left-to-right layout on the label. Any failure here is logged and the row is
            // still built.
            ViewCompat.setLayoutDirection(headerText, ViewCompat.LAYOUT_DIRECTION_LTR);
        }catch (Throwable e){
            SdkLog.error(e.getMessage());
        }
        headerText.setTextColor(Color.parseColor(Colors.titleTextColor));
        headerText.setTextSize(20);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        headerText.setLayoutParams(params);
        // Applied after the color and size calls, so any attribute the style defines replaces the
        // values set above.
        headerText.setTextAppearance(context, android.R.style.TextAppearance_Widget_TextView);
        linearLayout.addView(headerText);

        TextView subHeaderText = new TextView(context);
        subHeaderText.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);
        // Integer division: if padding5 is 15 px, the gap above the value is 7 px.
        subHeaderText.setPadding(0,padding5/2,0,0);
        subHeaderText.setText("App Info value");
        subHeaderText.setTextColor(Color.parseColor(Colors.subtitleTextColor));
        subHeaderText.setTextSize(12);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        subHeaderText.setLayoutParams(params2);
        linearLayout.addView(subHeaderText);

        relativeLayout.addView(linearLayout);
        return relativeLayout;
    }

    /**
     * The spacer height of 50 is passed in raw pixels, not through dpToPx, so its visible size
     * changes with screen density.
     */
    public final RelativeLayout createDivider() {

        RelativeLayout layout = new RelativeLayout(context);
        layout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        View view = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                50);
        view.setLayoutParams(params);
        view.setBackgroundColor(Color.parseColor("#f6f6f6"));
        layout.addView(view);

        // Not focusable or clickable, so a separator row reacts to no tap.
        layout.setFocusable(false);
        layout.setFocusableInTouchMode(false);
        layout.setClickable(false);
        return layout;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // A new view is built on every call, so scrolling creates fresh rows instead of reusing
        // old ones.
        View v = null;
        Pair<String, String> item = items.get(position);
        // Labels are matched exactly. A null label throws NullPointerException in the String
        // switch.
        switch (item.first) {
            case "User Attributes":
                v = createHeaderView();
                break;
            case "separator":
                v = createDivider();
                break;
            default:
                v = createInfoRow();
                // The ids were set in createInfoRow, so both lookups find the TextViews of this
                // new row.
                TextView headerText = v.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
                TextView subHeaderText = v.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);
                if(headerText != null){
                    headerText.setText(item.first);
                }
                if(subHeaderText != null){
                    subHeaderText.setText(item.second);
                }
                // A second match on the label decides whether the row gets a button.
                switch(item.first) {
                    case "SynoTor Logs":
                        // The id check stops a second send-logs button from being added to a row
                        // that already has one.
                        if (v.findViewById(R.id.abbi_walk_power_mode_send_logs_button) == null) {
                            Button sendLogButton = new Button(context);
                            sendLogButton.setId(R.id.abbi_walk_power_mode_send_logs_button);
                            sendLogButton.setBackgroundColor(Color.TRANSPARENT);
                            sendLogButton.setTextColor(Color.parseColor(Colors.buttonTextColor));
                            sendLogButton.setText("Send Logs");

                            RelativeLayout.LayoutParams layoutParams =
                                    new RelativeLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                            // Left-to-right direction with ALIGN_PARENT_RIGHT keeps the button at
                            // the physical right edge in any locale.
                            layoutParams.setLayoutDirection(RelativeLayout.LAYOUT_DIRECTION_LTR);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                            // The same "SynoTor Logs" row offers either Track Logs or Send Logs,
                            // depending on its value text. An exact match on the value switches
                            // the row to tracking.
                            if(item.second.equals("Start Tracking SDK Logs")){
                                sendLogButton.setText("Track Logs");
                                sendLogButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (listener != null) {
                                            listener.onTrackLogsClicked();
                                        }
                                    }
                                });
                            }else {
                                sendLogButton.setText("Send Logs");
                                sendLogButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (listener != null) {
                                            listener.onSendLogsClicked();
                                        }
                                    }
                                });
                            }
                            ((RelativeLayout) v).addView(sendLogButton, layoutParams);
                        }
                         break;
                    case "Sync app":
                        // Same layout as the logs button, but always labelled Sync and wired to
                        // onSyncClicked.
                        if (v.findViewById(R.id.abbi_walk_power_mode_sync_button) == null) {
                            Button sendLogButton = new Button(context);
                            sendLogButton.setId(R.id.abbi_walk_power_mode_sync_button);
                            sendLogButton.setBackgroundColor(Color.TRANSPARENT);
                            sendLogButton.setTextColor(Color.parseColor(Colors.buttonTextColor));
                            sendLogButton.setText("Sync");

                            RelativeLayout.LayoutParams layoutParams =
                                    new RelativeLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.setLayoutDirection(RelativeLayout.LAYOUT_DIRECTION_LTR);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                            sendLogButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (listener != null) {
                                        listener.onSyncClicked();
                                    }
                                }
                            });
                            ((RelativeLayout)v).addView(sendLogButton, layoutParams);
                        }
                        break;
                    default:
                        // Any other label has any send-logs or sync button removed, so plain rows
                        // show only text.
                        View sendLogsButton = v.findViewById(R.id.abbi_walk_power_mode_send_logs_button);
                        if (sendLogsButton != null) {
                            ((ViewGroup)sendLogsButton.getParent()).removeView(sendLogsButton);
                        }

                        View syncButton = v.findViewById(R.id.abbi_walk_power_mode_sync_button);
                        if (syncButton != null) {
                            ((ViewGroup)syncButton.getParent()).removeView(syncButton);
                        }
                }

                break;
        }

        return v;
    }
}
