/*
 * Shows a row of clickable StarViews that acts as a rating input. populateStars adds count stars
 * tagged 1 to count. A click stores that star's tag as value, fills each star whose tag is at most
 * value, and reports the value to the listener. The star colour comes from the style's effect
 * colour.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;

public class RatingView extends LinearLayout implements View.OnClickListener, RatingInput {

    public int color;
    public RatingBar.OnRatingBarChangeListener ratingChangeListener;
    /**
     * -1 means no rating; while it holds, updateStars leaves the stars as they are.
     */
    public int value = -1;

    public RatingView(Context ctx, ViewStyle style) {
        super(ctx);

        setOrientation(HORIZONTAL);

        // An unparsable colour string is logged, and color stays 0.
        try {
            if (style.getEffects() != null) {
                EffectConfig ecfg = style.getEffects();
                if (!TextUtils.isEmpty(ecfg.getColor())) {
                    this.color = Color.parseColor(ecfg.getColor());
                }
            }
        } catch(Exception ex) {
            SdkLog.error(ex.getMessage());
        }

    }

    public final void updateStars() {
        if (value == -1) {
            return;
        }

        // Assumes every child is a StarView with an Integer tag, which holds while only
        // populateStars adds children; with value 3 of 5 stars, stars 1 to 3 fill and 4 to 5
        // empty.
        for (int i = 0; i < getChildCount(); i++) {
            StarView v = (StarView)getChildAt(i);
            v.setIsFilled(((Integer)(v.getTag())) <= value);
        }
    }

    public void populateStars(int count, int width, int height) {
        int margin = ViewUtils.dpToPx(4);
        setGravity(Gravity.CENTER);

        // The count must be positive. With width 500, count 5 and an 8px margin, size is 100 - 16
        // = 84; with height 60 it drops to 60 - 16 = 44.
        int size = width / count;
        size = size - (margin * 2);
        if (size > height) {
            size = height - (margin * 2);
        }
        for (int i = 1; i <= count; i++) {
            StarView v = new StarView(getContext(), color);
            v.setContentDescription(Integer.toString(i));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            v.setTag(i);
            v.setOnClickListener(this);
            addView(v, params);
        }
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public void onClick(View v) {
        value = ((Integer)v.getTag());
        updateStars();
        if (ratingChangeListener != null) {
            // The RatingBar argument is null because no RatingBar exists here; the integer value
            // is passed as the float rating.
            ratingChangeListener.onRatingChanged(null, value, true);
        }
    }

    @Override
    public void setListener(RatingBar.OnRatingBarChangeListener l) {
        this.ratingChangeListener = l;
    }

    @Override
    public void setValue(int x) {
        // setValue(-1) leaves the stars unchanged rather than clearing them, because updateStars
        // returns early.
        this.value = x;
        updateStars();
    }
}
