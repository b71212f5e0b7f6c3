/*
 * Builds a full-size overlay for a promotion step: the background colour comes from the step's
 * parsed style, and a PromotionLayout showing the step's content is added on top.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

import org.json.JSONObject;

public class PromotionOverlayView extends OverlayLayout {

    public PromotionOverlayView(Context context, RelativeLayout.LayoutParams params, WMPromotionObject promotionObject, ClickableLink.CtaListener listener) {
        super(context, params);
        ViewStyle style = null;

        // The cast means promotionObject must be a PromotionStep or null.
        PromotionStep step = (PromotionStep) promotionObject;
        JSONObject json = step != null ? step.getStyleJson() : null;
        if (json != null) {
            style = StyleParser.parse(json);
        }

        // The colour stays 0, fully transparent, unless the style is enabled. Then
        // OVERLAY_BACKGROUND is used, or altText parsed as a colour with title parsed as an alpha
        // float; any parse failure keeps OVERLAY_BACKGROUND.
        int backgroundColor = 0;
        if (style != null && style.isEnabled()) {
            backgroundColor = Colors.OVERLAY_BACKGROUND;
            if (style.getAltText() != null) {
                try {
                    backgroundColor = ViewUtils.applyAlpha(Color.parseColor(style.getAltText()), Float.parseFloat(style.getTitle()));
                } catch (Exception e) {
                }
            }
        }
        this.setBackgroundColor(backgroundColor);

        // Without style JSON no content is added, leaving only the background.
        if (style != null){
            PromotionLayout multiLayout = new PromotionLayout(context, step, style, null, listener);
            this.addView(multiLayout);
        }
    }
}
