/*
 * Paints a full-size dim layer into an offscreen bitmap, punches the highlight shape out of it
 * with a CLEAR-mode paint, and copies the bitmap onto the real canvas. The OverlayHighlight
 * supplies the bitmap size and hole shape; the optional ViewStyle supplies the highlight's width
 * and height and the dim color. refresh and updateBounds request a redraw only while the highlight
 * has a context and the target view, held weakly, still exists.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Draws a dimmed overlay with a spotlight hole cut out of it.
 */
public class SpotlightDrawable extends Drawable {

    // This paint is used to clear portions from the drawable's bitmap, this
    // creates our "hole" effect.
    public final Paint clearPaint;
    /**
     * Current highlight; updateBounds swaps in a new instance rather than changing this one.
     */
    public OverlayHighlight spotlight;
    /**
     * Weak so the drawable does not keep the highlighted view alive; a cleared reference disables
     * refresh and updateBounds.
     */
    public WeakReference<View> viewRef;
    /**
     * Optional style; null means the default overlay color and the highlight's own size.
     */
    public ViewStyle config;
    /**
     * Offscreen buffer and its canvas, created on the first draw and reused on later frames.
     */
    public Bitmap bitmap;
    public Canvas canvas;

    public SpotlightDrawable(OverlayHighlight spotlight) {
        this.spotlight = spotlight;
        this.viewRef = new WeakReference<View>(spotlight.getView());

        this.clearPaint = new Paint();
        this.clearPaint.setColor(Color.TRANSPARENT);
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.clearPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Same as the one-argument constructor, plus copying the style's size onto the highlight.
     */
    public SpotlightDrawable(OverlayHighlight spotlight, ViewStyle config) {
        this.spotlight = spotlight;
        this.viewRef = new WeakReference<View>(spotlight.getView());

        this.clearPaint = new Paint();
        this.clearPaint.setColor(Color.TRANSPARENT);
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.clearPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        this.config = config;
        if (config != null) {
            spotlight.setWidth(this.config.getWidth());
            spotlight.setHeight(this.config.getHeight());
        }
    }

    public void refresh() {
        if (spotlight != null && spotlight.getContext() != null && this.viewRef.get() != null) {
            try {
                invalidateSelf();
            } catch (Exception e) {
                SdkLog.error(e.getMessage());
            }
        }
    }

    public void updateBounds(RectF rectF){
        if (spotlight != null && spotlight.getContext() != null && rectF!= null && this.viewRef.get() != null) {
            // The new highlight keeps the same context and view and takes only the new rectangle.
            spotlight = new OverlayHighlight(spotlight.getContext(),this.viewRef.get(),rectF);
            // The style's width and height apply to the new highlight too.
            if (config != null) {
                spotlight.setWidth(config.getWidth());
                spotlight.setHeight(config.getHeight());
            }
            invalidateSelf();
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        try {

            // The canvas tested here is the parameter, so the bitmap is rebuilt when none exists
            // yet or when draw gets a null canvas; the old one is recycled first, and the size is
            // read from the highlight at that moment.
            if (bitmap == null || canvas == null) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                if (spotlight != null) {
                    bitmap = Bitmap.createBitmap(spotlight.getBitmapWidth(), spotlight.getBitmapHeight(), Bitmap.Config.ARGB_8888);
                    this.canvas = new Canvas(bitmap);
                }
            }

            if (this.canvas != null) {
                // The bitmap is reused across frames, so without this clear a semi-transparent dim
                // would stack and get darker each draw.
                this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                int color = Colors.DEFAULT_OVERLAY;
                // altText is the color and title the alpha; a bad value of either keeps
                // DEFAULT_OVERLAY.
                if (config != null && config.getAltText() != null) {
                    try {
                        color = ViewUtils.withAlpha(Color.parseColor(this.config.getAltText()), Float.parseFloat(this.config.getTitle()));
                    } catch (Exception ignored) {
                    }
                }
                this.canvas.drawColor(color);
                if (spotlight != null) {
                    // Draw a transparent spotlight path here
                    // This cuts the actual spotlight hole
                    spotlight.draw(this.canvas, clearPaint);
                }
            }
            // Now draw our bitmap to the provided canvas (which may be an actual
            // display canvas!)
            if (canvas != null && bitmap != null) {
                // Copied at the origin with no scaling and no paint.
                canvas.drawBitmap(bitmap, 0, 0, null);
            }

        } catch (Exception e) {
            SdkLog.error("Draw spotlight error: %s", e.getMessage());
        }
    }

    /**
     * Alpha and color filters are ignored; the overlay's transparency comes only from the chosen
     * color.
     */
    public void setAlpha(int alpha) {
    }

    public void setColorFilter(ColorFilter cf) {
    }

    public int getOpacity() {
        // TRANSLUCENT because the dim layer is partly see-through and the hole fully so.
        return PixelFormat.TRANSLUCENT;
    }

}
