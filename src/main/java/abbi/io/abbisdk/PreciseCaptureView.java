/*
 * Full-screen overlay for picking a view on screen: a touch moves a draggable indicator, and each
 * drag position is resolved on a background queue to the view under that point in the current
 * activity. The view found goes to HybridTracker, which was given this overlay as its callback.
 * onHighlight draws a border around the highlighted element on the main thread and reports the
 * tracker's index, and whether it can advance, to the CaptureListener. onReset and hiding the
 * overlay remove the border; getResult hands back the tracker only when it resolves a description.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

@SuppressLint({"AppCompatCustomView", "ViewConstructor"})
public class PreciseCaptureView extends RelativeLayout implements View.OnTouchListener,
        DraggableImageView.DragListener, HybridTracker.TrackerCallback {

    public CaptureListener listener;
    public DraggableImageView indicator;
    public HybridTracker tracker;
    public BorderView borderView;
    // Named background queue on which every drag lookup runs, off the main thread.
    public BackgroundQueue executor;

    public interface CaptureListener {
        void onCapture(int index, boolean canContinue);
    }

    public PreciseCaptureView(final Context context, final CaptureListener listener) {
        super(context);
        // Clickable and matching its parent in both directions, so it receives touches anywhere it
        // covers.
        setClickable(true);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.indicator = new DraggableImageView(context, this);
        this.tracker = new HybridTracker(this);

        addView(indicator);
        setOnTouchListener(this);
        this.listener = listener;
        this.executor = new BackgroundQueue("PreciseCapture", true);
    }

    @Override
    public void onReset() {
        // Checked again inside the posted runnable, since the border may be removed between
        // posting and running.
        if (borderView != null && borderView.getParent() != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (borderView != null && borderView.getParent() != null) {
                            ((ViewGroup) borderView.getParent()).removeView(borderView);
                            borderView = null;
                        }
                    } catch (Exception e) {
                        SdkLog.error(e.getMessage());
                    }
                }
            });
        }
    }

    // Runs each drag position, including the one from a touch, as a lookup on the background
    // queue; with no current activity or no view at the point, it does nothing.
    @Override
    public void onDrag(final int x, final int y, final boolean trigger) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Activity activity = InspectorManager.getInstance().getCurrentActivity();
                if (activity == null) {
                    return;
                }

                View root = ViewUtils.getRootView(activity);
                View target = null;

                if (root != null) {
                    target = ViewFinder.findViewAt(new WeakReference<>((ViewGroup)root), x, y);
                }

                if (target != null) {
                    // Only calls with trigger set report index 0 to the listener, with canContinue
                    // true when the found view has a View parent.
                    if (trigger)
                        listener.onCapture(0, target.getParent() != null && target.getParent() instanceof View);
                    tracker.track(new WeakReference<>(target), x, y, trigger);
                }
            }
        });
    }

    @Override
    public void onHighlight(WeakReference<View> ref, final RectF rect, boolean z) {
        // Acts when either the view or the rectangle is present; a live view's screen position and
        // size take precedence over the given rectangle.
        if (ref.get() != null || rect != null) {
            RectF rectF = rect;
            if (ref.get() != null) {
                int[] location = ViewHelper.getLocationOnScreen(ref.get());
                int x = location[0];
                int y = location[1];
                rectF = new RectF(x, y, x + ref.get().getWidth(), y + ref.get().getHeight());
            }

            int color;
            String borderTxt = Colors.highlight;
            // When z is false, inserts an alpha component after the '#' before parsing, so a
            // six-digit color is drawn partly transparent.
            if (!z)
                borderTxt = borderTxt.replace("#", "#7D");
            color = Color.parseColor(borderTxt);

            // The border is redrawn only when it is missing, its rectangle changed, or its color
            // changed. It is read once, since a reset on the main thread may clear the field.
            BorderView border = borderView;
            if (border == null
                    || border.getRect() != null && rectF != null && !border.getRect().equals(rectF)
                    || color != border.getColor()) {

                final RectF captured = rectF;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (borderView == null) {
                                borderView = new BorderView(getContext(), 10);
                            }

                            // A null rectangle still creates the border view but does not add or
                            // update it.
                            if (captured != null) {
                                borderView.setBorderColor(color);
                                borderView.setRect(captured);

                                if (borderView.getParent() == null) {
                                    addView(borderView);
                                }
                            }
                        } catch (Exception e) {
                            SdkLog.error(e.getMessage());
                        }
                    }
                });
            }

            // Reported on every highlight, whether or not the border was redrawn.
            listener.onCapture(tracker.getIndex(), tracker.canAdvance());
        }
    }

    public void startCapture() {
        tracker.previous();
    }

    public void stopCapture() {
        tracker.next();
    }

    // Puts the indicator in the middle of this view, then clears the border and the tracker's
    // state.
    public void centerIndicator() {
        indicator.setX((getWidth() - indicator.getWidth()) / 2.0f);
        indicator.setY((getHeight() - indicator.getHeight()) / 2.0f);
        onReset();
        tracker.reset();
    }

    public HybridTracker getResult() {
        if (tracker != null && tracker.resolveDescription()) {
            return tracker;
        }

        return null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Uses raw screen coordinates, not coordinates relative to this view.
            int x = (int)event.getRawX();
            int y = (int)event.getRawY();
            indicator.moveCenterTo(x, y);
            onDrag(x, y, true);
        }
        // Consumes every event, including those other than ACTION_DOWN.
        return true;
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hiding the overlay removes the highlight border.
        if (visibility != View.VISIBLE)
            onReset();
    }
}
