/*
 * Serves promotion steps as ViewPager pages, building each page through PromotionViewFactory and
 * mirroring it for right-to-left layouts. Pages are added to the container when instantiated and
 * removed when destroyed. The view itself serves as the page key.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class PromotionPagerAdapter extends PagerAdapter {
    public Context context;
    public WMPromotionObject promotion;
    public List<Step> items;
    public String direction;
    public RelativeLayout.LayoutParams params;
    public ClickableLink.CtaListener listener;

    public PromotionPagerAdapter(Context context,
                          List<Step> items,
                          WMPromotionObject promotion,
                          RelativeLayout.LayoutParams params,
                          ClickableLink.CtaListener listener,
                          String direction) {
        this.context = context;
        this.items = items;
        this.promotion = promotion;
        this.params = params;
        this.listener = listener;
        this.direction = direction;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // May yield null. In that case a placeholder View is returned without being added to the
        // container.
        View view = PromotionViewFactory.createView(context, promotion, items.get(position), params, listener);

        if (view != null) {
            if (direction != null && direction.equals("rtl")) {
                // Rotating 180 degrees around the Y axis mirrors the page, and applies only when
                // direction is exactly rtl.
                view.setRotationY(180);
            }
            container.addView(view);
        }

        return view != null ? view : new View(context);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches by identity, because instantiateItem returns the page view itself as the key.
        return view == object;
    }
}
