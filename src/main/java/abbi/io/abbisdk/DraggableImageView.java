/*
 * An image view that the user drags around its parent, showing a marker image fetched from the
 * asset URLs. The view is its own touch listener. A press records where the finger and the view
 * started, and each move shifts the view by the distance the finger has travelled. After every
 * down and move, the DragListener gets the view's centre with isFinished false, and on release it
 * gets the centre once more with true. moveCenterTo does the reverse, placing the view so that its
 * centre lands on a given point.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;

public class DraggableImageView extends AppCompatImageView implements View.OnTouchListener {
    /**
     * Raw screen coordinates are stored because the view itself moves during the drag, so
     * positions measured relative to it would shift under the finger.
     */
    public float touchStartRawX;
    public float touchStartRawY;
    public int startViewX;
    public int startViewY;
    public DragListener dragListener;

    public interface DragListener  {
        void onDrag(int x, int y, boolean isFinished);
    }

    public DraggableImageView(Context context, DragListener dragListener) {
        super(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(params);

        ViewCompat.setElevation(this, 4);

        ImageLoader2.getInstance().load(ImageUrls.captureRegionMarkerUrl, new ImageCallback<ImageView>(this) {
            @Override
            public void onBitmapLoaded(Bitmap result) {
                ImageView imageView = getTarget();
                if (imageView != null) {
                    imageView.setImageBitmap(result);
                }
            }
        });
        setOnTouchListener(this);
        this.dragListener = dragListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartRawX = event.getRawX();
                touchStartRawY = event.getRawY();
                startViewX = (int)v.getX();
                startViewY = (int)v.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Get the current position of the pointer
                float currentX = event.getRawX();
                float currentY = event.getRawY();

                // Calculate the new position based on the initial touch position
                int dx = (int)(startViewX + (currentX - touchStartRawX));
                int dy = (int)(startViewY + (currentY - touchStartRawY));

                // Move the view
                v.setX(dx);
                v.setY(dy);
                break;
            // The final report comes from here and returns at once, so it skips the
            // isFinished=false call below.
            case MotionEvent.ACTION_UP:
                // Finished dragging
                dragListener.onDrag((int)v.getX() + v.getWidth() / 2, (int)v.getY() + v.getHeight() / 2, true);
                return true;
            default:
                return true;
        }
        dragListener.onDrag((int)v.getX() + v.getWidth() / 2, (int)v.getY() + v.getHeight() / 2, false);
        return true;
    }

    /**
     * Before layout, width and height are 0, so the top-left corner lands on the point instead of
     * the centre.
     */
    public void moveCenterTo(int x, int y) {
        setX(x - getWidth() / 2);
        setY(y - getHeight() / 2);
    }
}
