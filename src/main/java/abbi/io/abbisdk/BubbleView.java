/*
 * A circular-looking floating bubble that shows either a spinner or one of several remote icons,
 * chosen by an integer state. The constructor sizes the bubble and its centered image, builds the
 * spinner, then applies state 0. After that, setMainBubbleState is the only entry point that
 * changes what is shown: it hides both children, resets the image layout, and makes one of them
 * visible again. getState reports the last state applied.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

public class BubbleView extends RelativeLayout {
    public final ImageView imageView;
    public final ProgressBar loader;
    public final RelativeLayout.LayoutParams imageParams;

    /**
     * Last value passed to setMainBubbleState; set even when the value falls outside 0 to 10 and
     * nothing is shown.
     */
    public int state;

    /**
     * width (dp) sizes the square wrapper, height (dp) sizes the square image inside it, and
     * padding (dp) becomes the left and right margins. The margins are set on LinearLayout params,
     * so they take effect under a LinearLayout parent.
     */
    public BubbleView(Context context, int width, int height, int padding) {
        super(context);
        int imageSize = ViewUtils.dpToPx(height);
        int wrapperSize = ViewUtils.dpToPx(width);
        LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(wrapperSize, wrapperSize);
        bubbleParams.leftMargin = ViewUtils.dpToPx(padding);
        bubbleParams.rightMargin = ViewUtils.dpToPx(padding);

        this.setLayoutParams(bubbleParams);

        // configure image and loader views
        imageView = new ImageView(context);
        // The large inverse spinner style is used; setupLoader then recolors it.
        loader = new ProgressBar(context, null, android.R.attr.progressBarStyleLargeInverse);
        imageParams = new RelativeLayout.LayoutParams(imageSize, imageSize);
        // This shared params object is what setMainBubbleState restores on every call, undoing the
        // full-size params that states 3, 9 and 10 install.
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        ViewCompat.setElevation(this, 15);
        setupLoader();

        this.addView(imageView);
        this.addView(loader);

        // State 0 leaves the spinner hidden and loads the logo image.
        setMainBubbleState(0);
    }

    /**
     * Makes the spinner indeterminate with 10 dp padding on every side and tints its drawable
     * white through SRC_IN, so only the drawable's shape keeps its alpha. Any exception is logged
     * and not rethrown, so the constructor still finishes.
     */
    public final void setupLoader() {
        try {
            int loaderPadding = ViewUtils.dpToPx(10);
            loader.setIndeterminate(true);
            loader.setVisibility(VISIBLE);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            loader.setPadding(loaderPadding, loaderPadding, loaderPadding, loaderPadding);
            loader.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getContext(), android.R.color.white),
                PorterDuff.Mode.SRC_IN
            );
        } catch (Exception e) {
            SynoTorLog.error("setLoaderView error: " + e.getMessage());
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Both children are hidden first, so every state starts from a blank bubble. States 1, 2 and 3
     * return early: 1 shows only the spinner, and 2 and 3 make the image visible themselves.
     * States 0 and 4 to 10 break to the shared setVisibility at the end. Any other value returns
     * with both children hidden.
     */
    public void setMainBubbleState(int state) {
        this.state = state;
        imageView.setVisibility(GONE);
        loader.setVisibility(GONE);
        imageView.setLayoutParams(imageParams);
        String pngURL;
        int radius;
        switch (state) {
            case 1:
                loader.setVisibility(VISIBLE);
                return;
            case 0:
                // State 0 passes 3 as a raw radius, while the other states convert their radius
                // from dp.
                UiUtils.loadImageInto(3, ImageUrls.synotorLogoUrl, imageView);
                // Only states 0, 6, 7, 9 and 10 animate alpha back to 1. The other states leave
                // the image at whatever alpha it already has.
                imageView.animate().alpha(1);
                break;
            case 2:
                imageView.setVisibility(VISIBLE);
                radius = ViewUtils.dpToPx(5);
                pngURL = ImageUrls.captureElementUrl;
                UiUtils.loadImageInto(radius, pngURL, imageView);
                return;
            case 3:
                imageView.setVisibility(VISIBLE);
                // State 3 stretches the image to fill the wrapper and uses a radius of 0, so the
                // image is drawn with no rounding.
                imageView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                radius = 0;
                pngURL = ImageUrls.stopCaptureUrl;
                UiUtils.loadImageInto(radius, pngURL, imageView);
                return;
            case 4:
                radius = ViewUtils.dpToPx(1);
                pngURL = ImageUrls.previewIconUrl;
                UiUtils.loadImageInto(radius, pngURL, imageView);
                break;
            case 5:
                radius = ViewUtils.dpToPx(1);
                pngURL = ImageUrls.simulateIconUrl;
                UiUtils.loadImageInto(radius, pngURL, imageView);
                break;
            case 6:
                radius = ViewUtils.dpToPx(1);
                pngURL = ImageUrls.editUrl;
                UiUtils.loadImageInto(radius, pngURL, imageView);
                imageView.animate().alpha(1);
                break;
            case 7:
                radius = ViewUtils.dpToPx(1);
                pngURL = ImageUrls.checkmarkUrl;
                UiUtils.loadImageInto(radius, pngURL, imageView);
                imageView.animate().alpha(1);
                break;
            case 8:
                radius = ViewUtils.dpToPx(1);
                pngURL = ImageUrls.elementStateUrl;
                UiUtils.loadImageInto(radius, pngURL, imageView);
                break;
            case 9:
                // States 9 and 10 also fill the wrapper but keep a 5 dp radius.
                imageView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                radius = ViewUtils.dpToPx(5);
                pngURL = ImageUrls.capturingPwmUrl;
                UiUtils.loadImageInto(radius, pngURL, imageView);
                imageView.animate().alpha(1);
                break;
            case 10:
                imageView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                radius = ViewUtils.dpToPx(5);
                pngURL = ImageUrls.navigatingPwmUrl;
                UiUtils.loadImageInto(radius, pngURL, imageView);
                imageView.animate().alpha(1);
                break;
            default:
                return;
        }

        // Reached only by the states that break out of the switch.
        imageView.setVisibility(VISIBLE);
    }
}
