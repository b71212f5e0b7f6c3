/*
 * Launches one activity under Robolectric the way the system would and writes out what its screen
 * ends up showing. The activity, its extras, its deep link, a stored session token and whether the
 * fleet API server runs all come from system properties. start() prepares the process, builds and
 * sets up the activity, then pumps the main looper. report() prints the title, the visible texts
 * and web pages (through the recursive print()), any showing dialog, the latest toast and every
 * started intent. It then renders the window to a PNG. The server is started before the activity
 * exists and stopped in finally, whether or not the run fails.
 */
package com.bravorio.aridriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravorio.aridriver.ApplicationModel.LoginResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.api.FleetApiServer;
import stubs.keystore.AndroidKeyStoreStandIn;

/**
 * The start: Robolectric as the phone. Starts an activity (the launcher, AppActivity, unless
 * -Dstart.activity names another) the way the system would, prints what the screen shows and
 * saves a PNG of its window under target/start/. Run only on request: see README.
 *
 * -Dstart.extra.KEY=VALUE  an intent extra        -Dstart.link=URL  the intent's data (a deep link)
 * -Dstart.token=TOKEN      the session the Flutter sign-in would leave behind
 * -Dstart.api=stub         serve the fleet API from the stand-in in stubs/ while the screen runs
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Installed before the session is persisted and before any activity is built, so all app
        // code in this run sees the same keystore.
        AndroidKeyStoreStandIn.install();
        // api stays null unless the property is exactly "stub", and the finally block checks that
        // null before stopping.
        FleetApiServer api = "stub".equals(System.getProperty("start.api")) ? FleetApiServer.start() : null;
        try {
            String token = System.getProperty("start.token");
            if (token != null) {
                // Only the twelfth argument, the token, is set, and it is then persisted to the
                // application's storage.
                LoginResponse.setLoginResponse(null, null, null, null, null, null, null, null, null, null, null, token, null);
                LoginResponse.persistLoginResponse(RuntimeEnvironment.getApplication());
                // Clearing the in-memory session leaves only the persisted copy, so the activity
                // finds the token the way it would after a fresh process start.
                LoginResponse.setLoginResponse(null, null, null, null, null, null, null, null, null, null, null, null, null);
            }
            String name = System.getProperty("start.activity", AppActivity.class.getName());
            // A name without a dot is taken as a class in the app package, so "WebViewActivity"
            // becomes "com.bravorio.aridriver.WebViewActivity". A fully qualified name is used as
            // it is. An unknown name makes Class.forName throw and the run fail.
            Class<?> activityClass = Class.forName(name.contains(".") ? name : "com.bravorio.aridriver." + name);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), activityClass);
            // Each start.extra.* property becomes a String extra with the prefix cut off, so
            // -Dstart.extra.url=X puts "url" = "X". Non-string extras cannot be given this way.
            for (String key : System.getProperties().stringPropertyNames()) {
                if (key.startsWith("start.extra.")) {
                    intent.putExtra(key.substring("start.extra.".length()), System.getProperty(key));
                }
            }
            if (System.getProperty("start.link") != null) {
                // ACTION_VIEW plus data is how a deep link reaches an activity. Without start.link
                // the intent stays explicit with no action.
                intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("start.link")));
            }

            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) activityClass, intent).setup().get();
            // Idles the main looper 100 times with 20 ms sleeps, about two seconds. This lets work
            // finishing on other threads, such as HTTP answers, post back and update the screen
            // before it is read.
            for (int i = 0; i < 100; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            report(activity);
        } finally {
            if (api != null) {
                api.stop();
            }
        }
    }

    private static void report(Activity activity) throws Exception {
        System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        // The support action bar's title is preferred when the activity has one; otherwise the
        // window title is used.
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("title: " + title);
        View root = activity.getWindow().getDecorView();
        print(root);
        // Only the most recent dialog is checked, and only while it is still showing. An
        // AlertDialog prints "title | message"; any other dialog prints its toString().
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            AlertDialog alert = dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
            System.out.println("dialog: " + (alert != null ? shadowOf(alert).getTitle() + " | " + shadowOf(alert).getMessage() : dialog));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Each getNextStartedActivity call removes one intent from the queue, so this drains every
        // start in order. Implicit intents print their action because they have no component.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + (next.getComponent() != null ? next.getComponent().getClassName() : next.getAction())
                    + " " + next.getExtras());
        }

        // The path is relative to the working directory and named after the activity, for example
        // target/start/AppActivity.png. Each run overwrites the previous file.
        File png = new File("target/start/" + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        // The bitmap takes the decor view's laid-out size. createBitmap throws on a width or
        // height of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // Returning before the child loop skips a hidden view together with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            String url = shadowOf(web).getLastLoadedUrl();
            // With no loadUrl call, this falls back to the data of the last loadDataWithBaseURL
            // call. That is the page content itself rather than a URL.
            if (url == null && shadowOf(web).getLastLoadDataWithBaseURL() != null) {
                url = shadowOf(web).getLastLoadDataWithBaseURL().data;
            }
            System.out.println("web page: " + (url != null ? url : "(nothing loaded)"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        // Depth-first in child order. A WebView is also a ViewGroup, so its children are visited
        // after its page line.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
