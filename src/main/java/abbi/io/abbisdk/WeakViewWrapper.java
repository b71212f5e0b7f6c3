/*
 * Pairs a view, held only weakly so it can be garbage-collected, with the ActionConfig that owns
 * it and an enabled flag. getView returns null once the view is gone.
 */
package abbi.io.abbisdk;

import android.view.View;

import java.lang.ref.WeakReference;

public class WeakViewWrapper implements CaptureListener {

    public WeakReference<View> viewRef;

    public ActionConfig owner;
    public boolean enabled;

    public WeakViewWrapper(View view, ActionConfig owner) {
        viewRef = new WeakReference<View>(view);
        this.owner = owner;
    }

    public ActionConfig getOwner() {
        return owner;
    }

    /**
     * Returns false when the owner has no snapshot or when reading it throws, which includes a
     * null owner.
     */
    public boolean isOwnerReady() {
        try {
            ElementSnapshot ownerSnapshot = owner.getSnapshot();
            if (ownerSnapshot != null) {
                return ownerSnapshot.isReady();
            }
        } catch (Exception e) {

        }
        return false;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public View getView() {
        return viewRef.get();
    }
}
