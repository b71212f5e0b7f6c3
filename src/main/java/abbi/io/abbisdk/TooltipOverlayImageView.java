/*
 * An image view whose constructor installs a TooltipOverlayDrawable built from the context and
 * records an 8 dp margin converted to pixels, which getLayoutMargins returns.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.ui.tooltip.TooltipOverlayDrawable;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class TooltipOverlayImageView extends AppCompatImageView {

    public int layoutMargins;

    public TooltipOverlayImageView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        setupOverlay(context);
    }

    public final void setupOverlay(Context context) {
        setImageDrawable(new TooltipOverlayDrawable(context));
        layoutMargins = ViewUtils.dpToPx(8);
    }

    public int getLayoutMargins() {
        return layoutMargins;
    }
}
