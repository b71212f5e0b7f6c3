/*
 * Builds a round white bubble holding a centered image whose icon is chosen by an integer state.
 * The constructor sets margins and sizes from dp values; setState reapplies the circle background
 * and loads the icon for the new state asynchronously.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

public class SecondaryBubbleView extends RelativeLayout {
    public int state;
    public ImageView bubbleImage;
    public GradientDrawable circleBackground;

    public SecondaryBubbleView(Context context, int size, int bubblePadding) {
        super(context);
        // LinearLayout params because the bubble sits in a LinearLayout.
        LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // bubblePadding is in dp and becomes both the left and right margin.
        bubbleParams.leftMargin = ViewUtils.dpToPx(bubblePadding);
        bubbleParams.rightMargin = ViewUtils.dpToPx(bubblePadding);
        this.setLayoutParams(bubbleParams);
        // Side length in pixels of both the circle drawable and the image view.
        int d = ViewUtils.dpToPx(size);
        this.circleBackground = new GradientDrawable();
        this.circleBackground.setShape(GradientDrawable.OVAL);
        this.circleBackground.setSize(d, d);
        this.circleBackground.setColor(Color.WHITE);
        this.bubbleImage = new ImageView(context);
        LayoutParams imageParams = new LayoutParams(d, d);
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.bubbleImage.setCropToPadding(true);
        this.bubbleImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The 10 dp inner padding shrinks the icon inside the circle, and CENTER_INSIDE keeps its
        // aspect ratio.
        int paddingPx = ViewUtils.dpToPx(10);
        this.bubbleImage.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        this.bubbleImage.setLayoutParams(imageParams);
        ViewCompat.setElevation(this.bubbleImage, 12.0F);
        this.addView(this.bubbleImage);
    }

    /**
     * State 2 counts as active and is the state that shows the navigate icon.
     */
    public boolean isActive() {
        return this.state == 2;
    }

    public int getState() {
        return this.state;
    }

    /**
     * Only states 2 and 3 have icons. For any other state the background is still applied, but the
     * image is left as it was and an error is logged.
     */
    public void setState(int state) {
        this.state = state;
        String url = null;
        switch(this.state) {
            case 2:
                url = ImageUrls.navigateUrl;
                break;
            case 3:
                url = ImageUrls.captureUrl;
        }

        ViewUtils.applyBackground(this.bubbleImage, this.circleBackground);
        if (url != null) {
            ImageCallback callback = new ImageCallback<ImageView>(this.bubbleImage) {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    // The callback holds the target view and sets the bitmap only if that view is
                    // still available.
                    ImageView img = this.getTarget();
                    if (img != null) {
                        img.setImageBitmap(bitmap);
                    }

                }
            };
            ImageLoader2.getInstance().loadImage(url, callback);
        } else {
            SdkLog.error("Failed to load secondary bubble image");
        }

    }
}
