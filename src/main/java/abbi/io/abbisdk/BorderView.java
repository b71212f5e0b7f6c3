/*
 * Full-size overlay view that draws its normal content and then strokes a rectangle outline over
 * it with an anti-aliased paint. The stroke width is fixed at construction, while the colour and
 * rectangle can change later; each setter invalidates so the next draw shows the change.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

public class BorderView extends View {

    public Paint paint;
    public RectF rect;

    public BorderView(Context context, int strokeWidth) {
        super(context);
        paint = new Paint();
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Nothing is outlined until a rectangle is set; its coordinates are in this view's canvas
        // space.
        if (rect != null) {
            canvas.drawRect(rect, paint);
        }
    }

    public void setBorderColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public int getColor() {
        return paint.getColor();
    }

    public RectF getRect() {
        return rect;
    }

    /**
     * The RectF is kept by reference, so later changes to it appear only after another invalidate.
     */
    public void setRect(RectF rect) {
        this.rect = rect;
        invalidate();
    }
}
