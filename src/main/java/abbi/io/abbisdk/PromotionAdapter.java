/*
 * Feeds promotion steps to a RecyclerView, building each item's view entirely at creation time.
 * Because getItemViewType returns the position, each position gets its own view type, and
 * onCreateViewHolder can build the view for that step through PromotionViewFactory. As a result,
 * onBindViewHolder has nothing to fill in.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PromotionAdapter extends RecyclerView.Adapter<PromotionAdapter.PromotionViewHolder> {
    public Context context;
    public WMPromotionObject promotion;
    public List<Step> items;
    public RelativeLayout.LayoutParams params;
    public ClickableLink.CtaListener listener;

    public PromotionAdapter(Context context,
                           List<Step> items,
                           WMPromotionObject promotion,
                           RelativeLayout.LayoutParams params,
                           ClickableLink.CtaListener listener) {
        this.context = context;
        this.promotion = promotion;
        this.params = params;
        this.listener = listener;
        this.items = items;

    }
    @Override
    public PromotionViewHolder onCreateViewHolder(ViewGroup parent,
                                                  int viewType) {
        // viewType equals the position, so this picks the step for that position.
        View view = PromotionViewFactory.createView(context, promotion, items.get(viewType), params, listener);
        return new PromotionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PromotionViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public static class PromotionViewHolder extends RecyclerView.ViewHolder {
        public PromotionViewHolder(View itemView) {
            super(itemView);
        }
    }
}
