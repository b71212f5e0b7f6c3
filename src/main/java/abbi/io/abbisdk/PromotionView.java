/*
 * Builds the overlay layer for a promotion campaign. It parses the body's JSON style into a
 * ViewStyle, paints the background as a tinted dim or leaves it transparent, then adds an optional
 * shadow frame and the content view. When the body gives both position coordinates, the content's
 * layout params are replaced so it sits at that point according to the orientation. Without a
 * style only the background is set and nothing is added.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.Objects;

import org.json.JSONObject;

public class PromotionView extends OverlayLayout {

    public PromotionView(Context context, RelativeLayout.LayoutParams layoutParams, WMPromotionObject  campaignObject, ClickableLink.CtaListener ctaListener) {
        super(context, layoutParams);
        // Every object passed here must be a PromotionBody; anything else throws
        // ClassCastException from the constructor.
        PromotionBody body = (PromotionBody) campaignObject;
        JSONObject style = body.getStyle();
        ViewStyle viewStyle;
        if(style != null){
            viewStyle = StyleParser.parse(style);
        }else {
            viewStyle = null;
        }
        if (viewStyle != null && viewStyle.isEnabled()) {
            int color = Colors.DEFAULT_OVERLAY;
            // altText holds the color string and title the alpha as a float, combined by
            // ViewUtils.withAlpha; if either fails to parse, DEFAULT_OVERLAY stays.
            if (viewStyle.getAltText() != null) {
                try {
                    color = ViewUtils.withAlpha(Color.parseColor(viewStyle.getAltText()), Float.parseFloat(viewStyle.getTitle()));
                } catch (Exception ignored) {
                }
            }
            this.setBackgroundColor(color);
        } else {
            // A missing or disabled style leaves the layer see-through.
            this.setBackgroundColor(Color.TRANSPARENT);

        }

        if(viewStyle != null) {
            mainContent = new PromotionContentView(context, body, viewStyle, getLayoutParams(), ctaListener);
            try {
                if (null != viewStyle.getInnerShadow()) {
                    // The shadow frame is added before mainContent so it draws beneath the
                    // content.
                    frameContent = new FrameLayout(context);
                    PromotionViewFactory.applyShadow(frameContent, overlayParams, viewStyle);
                    this.addView(frameContent);
                }
            } catch (Exception e) {
                SdkLog.error("failed to add shadow " + e.getMessage());
            }

            this.addView(mainContent);
            showCampaign(body.getDisplayMode());

            try {
                if (body.getPositionX() != null && body.getPositionY() != null) {
                    try {
                        // Coordinates are converted per axis, and the content width comes from the
                        // style's x offset measured against this overlay's width.
                        int x = UiUtils.toPixels(body.getPositionX().floatValue(), "x");
                        int y = UiUtils.toPixels(body.getPositionY().floatValue(), "y");
                        int width = UiUtils.parseDimension("width", viewStyle.getXOffset(), getLayoutParams().width);
                        RelativeLayout.LayoutParams paramsFrameLayout = new RelativeLayout.LayoutParams(mainContent.getLayoutParams());

                        // Horizontal: only y is used as an offset, and x picks the side: any
                        // positive x docks to the right edge, zero or negative to the left.
                        if (Objects.equals(body.getOrientation(), "horizontal")) {
                            paramsFrameLayout.topMargin = y;
                            if (x > 0) {
                                paramsFrameLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            } else {
                                paramsFrameLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            }
                        } else if (Objects.equals(body.getOrientation(), "vertical")) {
                            // Vertical: the right margin leaves exactly width pixels from x; for
                            // example screen 1080, x 40, width 600 gives rightMargin 440. Any
                            // positive y docks to the bottom instead of being used as an offset.
                            paramsFrameLayout.leftMargin = x;
                            int screenWidth = ViewUtils.getScreenSize().x;
                            paramsFrameLayout.rightMargin = screenWidth - x - width;
                            if (y > 0) {
                                paramsFrameLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            }
                        } else {
                            // Any other orientation, null included, places the content at (x, y)
                            // with the same width-derived right margin.
                            paramsFrameLayout.leftMargin = x;
                            paramsFrameLayout.topMargin = y;
                            int screenWidth = ViewUtils.getScreenSize().x;
                            paramsFrameLayout.rightMargin = screenWidth - x - width;
                        }
                        this.mainContent.setLayoutParams(paramsFrameLayout);
                    } catch (Exception e) {
                        // Only the repositioning is lost on failure; the content and shadow added
                        // above stay on screen at their default params.
                        SdkLog.error("failed to set view params " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                SdkLog.error(e.getMessage());
            }
        }
    }
}
