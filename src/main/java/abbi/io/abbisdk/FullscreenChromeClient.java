/*
 * Lets a WebView's page take over the current activity's screen for fullscreen content, and
 * answers the page's permission prompts. onShowCustomView adds the page's view to the decor view.
 * It also saves the decor's system UI flags and the requested orientation, then switches to
 * immersive flags and a user-chosen orientation. onHideCustomView removes the view and restores
 * both saved values. While the view is shown, restoreLayout re-applies the full-size layout and
 * immersive flags on each system UI visibility change. Permission requests go through a confirm
 * dialog on the current activity.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

public class FullscreenChromeClient extends WebChromeClient {
    /**
     * Set along with customView in onShowCustomView. onHideCustomView calls it and then clears it,
     * so the WebView is told only once.
     */
    public WebChromeClient.CustomViewCallback customViewCallback;
    public View customView;
    /**
     * These two are captured before immersive flags are applied, so onHideCustomView can put back
     * the decor view's flags and the activity's orientation.
     */
    public int originalSystemUiVisibility;
    public int originalOrientation;

    /**
     * Hides the status and navigation bars while laying out content as if they were absent, so the
     * custom view fills the whole screen.
     */
    public final static int IMMERSIVE_UI_FLAGS =   View.SYSTEM_UI_FLAG_VISIBLE |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_IMMERSIVE;

    @Override public void onShowCustomView(View view, CustomViewCallback callback) {
        try {
            // A second show request while one is already visible hides the current view instead of
            // showing the new one, and tells the new view's callback that it is hidden.
            if (customView != null) {
                onHideCustomView();
                callback.onCustomViewHidden();
                return;
            }

            Activity activity = InspectorManager.getInstance().getCurrentActivity();

            if(activity == null) {
                return;
            }

            this.customView = view;

            ViewGroup vg = ViewUtils.getDecorGroup(activity);

            // The saved values are read before the new flags and orientation are set; in the other
            // order the immersive state would be saved, and it would stay in place after hiding.
            if(vg != null && customView != null) {
                originalSystemUiVisibility = vg.getSystemUiVisibility();
                originalOrientation = activity.getRequestedOrientation();

                customViewCallback = callback;

                vg.addView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                vg.setSystemUiVisibility(IMMERSIVE_UI_FLAGS);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

                // Any later change to the system UI visibility, such as the bars reappearing,
                // applies the full-size layout and immersive flags again.
                customView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override public void onSystemUiVisibilityChange(int visibility) {
                        restoreLayout();
                    }
                });
            }
        } catch (Exception e) {
            SynoTorLog.info("Failed show webview custom view");
        }
    }

    @Override public void onPermissionRequest(final PermissionRequest request) {
        try {
            final String[] requestedResources = request.getResources();
            Activity activity = InspectorManager.getInstance().getCurrentActivity();
            // Without a live activity there is nowhere to show the dialog, so the request is
            // denied at once rather than left pending.
            if (activity == null || activity.isFinishing()) {
                request.deny();
                return;
            }
            // The dialog shows the requesting origin and each requested resource on its own line.
            // OK grants all of them, while Cancel or cancelling the dialog denies them.
            new AlertDialog.Builder(activity)
                    .setTitle(String.valueOf(request.getOrigin()))
                    .setMessage(TextUtils.join("\n", requestedResources))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            request.grant(requestedResources);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            request.deny();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            request.deny();
                        }
                    })
                    .show();
        } catch (Exception e) { SynoTorLog.info("Failed permission request"); }
    }

    public final void restoreLayout() {
        try {
            Activity activity = InspectorManager.getInstance().getCurrentActivity();

            if(customView != null && activity != null) {
                // The cast matches the FrameLayout.LayoutParams that onShowCustomView attached the
                // view with. Margins are zeroed and both sizes are set to fill the decor view.
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) customView.getLayoutParams();
                lp.bottomMargin = 0;
                lp.topMargin = 0;
                lp.leftMargin = 0;
                lp.rightMargin = 0;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                customView.setLayoutParams(lp);

                ViewGroup vg = ViewUtils.getDecorGroup(activity);

                if(vg != null) {
                    vg.setSystemUiVisibility(IMMERSIVE_UI_FLAGS);
                }
            }
        } catch (Exception e) { SynoTorLog.info("Failed updating video controls"); }
    }

    @Override public void onHideCustomView() {
        try {
            Activity activity = InspectorManager.getInstance().getCurrentActivity();

            if(activity == null) {
                return;
            }

            ViewGroup vg = ViewUtils.getDecorGroup(activity);

            if(vg == null) {
                return;
            }

            // customView is cleared before the callback is notified, so a later onShowCustomView
            // shows its view instead of taking the hide path.
            vg.removeView(customView);
            customView = null;
            vg.setSystemUiVisibility(originalSystemUiVisibility);
            activity.setRequestedOrientation(originalOrientation);

            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
            }
            customViewCallback = null;
        } catch (Exception e) { SynoTorLog.info("Failed hide webview custom view"); }
    }

    /**
     * Returns a blank 10 by 10 bitmap, so the WebView uses an empty image as the video poster; on
     * failure it returns null.
     */
    @Override public Bitmap getDefaultVideoPoster() {
        try {
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            SynoTorLog.info("Failed generating video poster");
            return null;
        }
    }
}
