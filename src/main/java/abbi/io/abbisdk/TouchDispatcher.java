/*
 * Process-wide fan-out of touch events and on/off state changes to registered TouchListeners, with
 * the single instance created on first use. Listeners are called in the order added, without
 * duplicates; an exception from one listener ends delivery to the rest of that round and is only
 * logged.
 */
package abbi.io.abbisdk;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class TouchDispatcher {

    public List<TouchListener> listeners = new ArrayList<>();
    public static TouchDispatcher instance = null;

    public static TouchDispatcher getInstance() {
        if (instance == null) {
            instance = new TouchDispatcher();
        }
        return instance;
    }

    public void addListener(TouchListener listener) {

        // contains uses equals, so registering the same listener twice keeps a single entry.
        if (!listeners.contains(listener)) {

            listeners.add(listener);
        }
    }

    public void dispatchTouch(MotionEvent event) {

        try {
            // Adding or removing listeners from inside a callback makes the iterator throw
            // ConcurrentModificationException, which the catch logs, cutting this dispatch short.
            for (TouchListener item : listeners) {

                if (item != null) {
                    item.onTouchEvent(event);
                }
            }
        } catch (Exception e) {

            SdkLog.error(e.getMessage());
        }
    }

    public void dispatchStateChanged(boolean state) {

        try {
            for (TouchListener item : listeners) {

                if (item != null) {
                    item.onStateChanged(state);
                }
            }
        } catch (Exception e) {

            SdkLog.error(e.getMessage());
        }
    }

    public void removeListener(TouchListener listener) {
        try {

            // Removing an unregistered listener is a no-op.
            if (listeners.contains(listener)) {

                listeners.remove(listener);
            }

        } catch (Exception e) {

            SdkLog.error(e.getMessage());
        }
    }


    public interface TouchListener {

        void onTouchEvent(MotionEvent event);

        void onStateChanged(boolean state);
    }
}
