/*
 * Contract for objects that receive touch events and window focus changes when active.
 */
package abbi.io.abbisdk;

import android.view.MotionEvent;

public interface TouchEventHandler {

    boolean isActive();
    void dispatchTouchEvent(MotionEvent ev);

    void onWindowFocusChanged(boolean hasFocus);
}
