/*
 * Callback contract through which the SDK forwards Android activity lifecycle events, plus a
 * notice that the SDK itself was torn down.
 */
package abbi.io.abbisdk;

import android.app.Activity;

public interface ActivityCallbacks {
    void onSdkDestroyed();
    void onActivityCreated(Activity activity);

    void onActivityDestroyed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityStopped(Activity activity);
}
