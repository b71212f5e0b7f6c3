/*
 * Static helpers that support the SDK's on-screen UI and its inspector. They convert between
 * screen percentages and pixels, build a dialog input field, find views by a recorded path, chain
 * accessibility traversal order, load remote images into views, and handle a few strings (Base64,
 * SHA-512 hex, URL screen names, numeric checks, interaction expressions). Both screenshot paths
 * follow the same steps: get a bitmap (Flutter capture, PixelCopy, or drawing the view tree), make
 * a mutable copy with makeMutableCopy, paint any dialog layer with drawDialog, outline the element
 * in red, then encode it with compressToJpeg. takeScreenshot pauses the app through ConfigManager
 * before capturing and resumes it when the capture ends.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * All members are static and the class declares no fields, so calls share no state here beyond the
 * singletons they reach.
 */
public class UiUtils {
    /**
     * convert % to px
     */
    public static int toPixels( float src , String axis ) {
        // Scales a percentage of the screen width (axis "x") or height (axis "y") to pixels, e.g.
        // 33.3 on "x" with a 1080 px wide screen gives 33.3 * 1080 / 100 = 359.64, cast to 359.
        // Any other axis returns src truncated and otherwise unchanged.
        float res = src;

        if (axis.equals("x")) {
            res = src * ViewUtils.getScreenSize().x / 100;
        }
        if (axis.equals("y")) {
            res = src * ViewUtils.getScreenSize().y / 100;
        }
        return (int) res;
    }


    /**
     * Turns a size string into pixels: a "px" value is scaled to device pixels when name is a
     * position, size or font field, and a "%" value becomes a share of maxSize for x, y, width and
     * height. Null gives 0, and a string with neither suffix leaves res at -1, so -1 is returned.
     */
    public static int parseDimension( String name , String s , int maxSize ) {

        if (s == null) {
            return 0;
        }
        double res = -1.0;
        if (s.endsWith("px")) {
            s = s.replace("px", "");
            // parseDouble throws NumberFormatException for text such as "abcpx"; nothing here
            // catches it, so it reaches the caller.
            res = Double.parseDouble(s);
            if (name.equals("x") ||
                name.equals("y") ||
                name.equals("width") ||
                name.equals("height") ||
                name.equals("top") ||
                name.equals("bottom") ||
                name.equals("left") ||
                name.equals("right") ||
                name.equals("fontSize")) {
                res = ViewUtils.toDevicePixels(res);
            }
        }

        if (s.endsWith("%")) {
            s = s.replace("%", "");
            res = Double.parseDouble(s);

            // For a "%" value with any other name, such as "left", the bare percentage number is
            // returned without scaling.
            if (name.equals("x") ||
                name.equals("width")) {
                // Example: "50%" for width with maxSize 720 gives 50 * 720 / 100 = 360.
                res = res * maxSize / 100;
            }

            // The same maxSize is used for both axes, so the caller decides whether it stands for
            // a width or a height.
            if (name.equals("y") ||
                name.equals("height")) {
                res = res * maxSize / 100;
            }
        }

        // The cast truncates toward zero, so 359.9 becomes 359.
        return (int) res;
    }

    /****
     * create input field for dialogs
     * @param context
     * @param hint
     * @return
     */
    public static InputHolder createInputField(Context context , String hint , String value) {

        // Wraps a single-line EditText in a full-width vertical LinearLayout; InputHolder returns
        // both, so the caller can add the layout to a dialog and read the text from the field.
        LinearLayout parent_ll = new LinearLayout(context);
        parent_ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                ViewGroup.LayoutParams.WRAP_CONTENT));
        parent_ll.setOrientation(LinearLayout.VERTICAL);

        EditText editText = new EditText(context);
        editText.setMaxLines(1);
        editText.setSingleLine();
        LinearLayout.LayoutParams ll_p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                       ViewGroup.LayoutParams.WRAP_CONTENT);
        // Side margins go on the left and right, the top margin above the field, and nothing below
        // it.
        ll_p.setMargins(Colors.sideMargin,
                        Colors.topMargin,
                        Colors.sideMargin,
                        0);
        editText.setLayoutParams(ll_p);

        editText.setHint(hint);

        // A prefilled value puts the cursor at its end, e.g. "abc" sets the selection to 3; a null
        // or empty value leaves only the hint visible.
        if (!TextUtils.isEmpty(value)) {
            editText.setText(value);
            editText.setSelection(value.length());
        }

        editText.setTextColor(Color.parseColor(Colors.textColor));
        // The hint color is parsed once and reused as the border stroke at the GradientDrawable
        // below, so the outline matches the hint text.
        int hint_color = Color.parseColor(Colors.hintColor);
        editText.setHintTextColor(hint_color);
        int padding = Colors.padding;
        editText.setPadding(padding, padding, padding, padding);
        editText.setBackgroundColor(Color.WHITE);
        editText.requestFocus();

        // Gives the field a 1 px outline with a 2 px corner radius instead of a plain fill.
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setStroke(1, hint_color);
        gd.setCornerRadius(2);
        ViewUtils.setBackground(editText, gd);

        parent_ll.addView(editText);

        return new InputHolder(parent_ll , editText);
    }


    public static Activity getCurrentActivity() {

        // Reads the framework's private ActivityThread.mActivities map by reflection and returns
        // the first record whose paused flag is false and whose activity is non-null. If more than
        // one is resumed, the map's iteration order decides which wins. Returns null when none
        // matches or when any reflective step fails; the failure is logged.
        Activity activity = null;
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            java.lang.reflect.Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            // mActivities and the record fields are private, so setAccessible is needed before
            // each read.
            activitiesField.setAccessible(true);

            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);

            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                java.lang.reflect.Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    java.lang.reflect.Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    activity = (Activity) activityField.get(activityRecord);
                    if (activity != null) {
                        SdkLog.debug("===getActivity  , activity found :" + activity);
                        break;
                    }
                }
            }

        } catch (Exception e) {
            SdkLog.debug("===ERR Failed getActivity  , msg : " +e.getLocalizedMessage());
        }
        return activity;
    }

    /***
     * Added for cases where we have immutable bitmap
     */
    public static Bitmap copyBitmap( Bitmap bitmap ) {
        // Delegates to makeMutableCopy, so the caller gets a bitmap that a Canvas can draw on even
        // when the source is immutable.
        return makeMutableCopy(bitmap);
    }

    public static Bitmap decodeHalfSizeBitmap( byte[] bmp_arr ) {
        // inSampleSize 2 halves each dimension, so a 1080x1920 image decodes as 540x960, a quarter
        // of the pixels. Null input returns null, and bytes that cannot be decoded give
        // decodeByteArray's null result.
        if (bmp_arr != null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            return BitmapFactory.decodeByteArray(bmp_arr, 0, bmp_arr.length, options);
        }
        return null;
    }

    /**
     * Resolves a recorded snapshot path against root. If path entry 0 matches root's id, root
     * itself is returned; if entry 0 carries an XPath, the lookup is handed to it. Otherwise child
     * indexes are walked from the last entry down to entry 1, so entry 0 is never used as a child
     * step. Example: a path of length 3 takes root.getChildAt(path[2].index), then that view's
     * getChildAt(path[1].index). Every intermediate view must be a ViewGroup, and exceptions are
     * not caught here.
     */
    public static View findViewByPath( View root,
                                       ElementSnapshot snapshot ) {

        if (snapshot == null || snapshot.getPath() == null) {
            return null;
        }
        View v;
        // get(0) requires a non-empty path; an empty list throws IndexOutOfBoundsException.
        PathNode o = (PathNode) snapshot.getPath().get(0);
        if (o.matchesId(root.getId())) {
            // the current root of the view is what we are looking for
            SdkLog.debug("Item has no sons.");
            return root;
        } else if (o.hasXPath()) {
            // we have xpath
            return o.findByXPath(root);
        }

        v = root;
        //rebuild the view path
        for (int i = snapshot.getPathLength() - 1; i > 0; i--) {
            o = (PathNode) snapshot.getPath().get(i);
            v = ((ViewGroup) v).getChildAt(o.getIndex());
        }
        return v;
    }

    /**
     * Find accessibility view
     *
     * @param root
     * @param enableAccessibilityElementID
     */
    public static View findAccessibilityView( View root,
                                              String enableAccessibilityElementID ) {
        // Numbers the focusable views under root, or under its TooltipCard child if it has one,
        // starting from the id parsed from enableAccessibilityElementID. Returns the last view
        // numbered, which is null if none is focusable. On failure, such as a non-integer id or a
        // card that is not a ViewGroup, it returns the chosen card or root.
        View res = root;
        View currentCard = root;
        try {

            if (!(root instanceof ViewGroup)) {
                // return root view
                return res;
            }

            // get the card that will dislpay semi transparent tooltip
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View child = ((ViewGroup) root).getChildAt(i);
                // The loop does not break, so when several children are TooltipCards, the last one
                // wins.
                if (child instanceof TooltipCard) {
                    currentCard = child;
                }
            }

            currentCard =
                    UiUtils.setAccessibilityOrder((ViewGroup) currentCard
                            , Integer.parseInt(enableAccessibilityElementID));
            res = currentCard;

        } catch (Exception err) {
            SdkLog.error("failed to get Accessibility View To Focus " + err.getMessage());
            res = currentCard;
        }

        return res;
    }

    /**
     * Walks root's direct children in order. The first focusable view gets accessibilityId; each
     * later one gets the previous id plus 1 and is marked to be traversed before the previous
     * view. Example: with id 100 and focusable children A then B, A gets 100 and B gets 101, and B
     * is visited before A. A focusable ViewGroup is numbered as a single view and its children are
     * not visited. Returns the last view numbered, or null.
     */
    public static View setAccessibilityOrder( ViewGroup root ,
                                              int accessibilityId ) {

        View res = null;

        try {

            int sonsCount = root.getChildCount();
            for (int i = 0; i < sonsCount; i++) {
                View v = root.getChildAt(i);
                // skip CTA views without an id
                if (v instanceof CtaView && ((CtaView) v).getCtaId() == -1) {
                    continue;
                }

                if (v.isFocusable()) {

                    if (res == null) {
                        v.setId(accessibilityId);
                    } else {
                        v.setId(res.getId() + 1);
                        v.setAccessibilityTraversalBefore(res.getId());
                    }
                    res = v;
                } else if (v instanceof ViewGroup) {
                    // newId only takes effect in the recursion while nothing has been numbered;
                    // once res is set, numbering continues from res.getId() + 1.
                    int newId = accessibilityId;
                    if (res != null)
                        newId = res.getId();
                    res = setAccessibilityOrderReversed((ViewGroup) v, newId, res);
                }
            }
        } catch (Exception err) {
            SdkLog.error("failed to setAccessibilityOrder " + err.getMessage());
        }

        return res;
    }


    /**
     * Same numbering as setAccessibilityOrder, but children are visited from last to first and CTA
     * views are not skipped. Starting from previous lets the chain continue across nested groups;
     * previous is returned unchanged when no focusable view is found.
     */
    public static View setAccessibilityOrderReversed( ViewGroup root ,
                                                      int accessibilityId ,
                                                      View previous ) {

        View res = previous;

        try {

            int sonsCount = root.getChildCount();
            for (int i = sonsCount - 1; i >= 0; i--) {
                View v = root.getChildAt(i);
                if (v.isFocusable()) {
                    if (res == null) {
                        v.setId(accessibilityId);
                    } else {
                        v.setId(res.getId() + 1);
                        v.setAccessibilityTraversalBefore(res.getId());
                    }
                    res = v;

                } else if (v instanceof ViewGroup) {
                    int newId = accessibilityId;
                    if (res != null)
                        newId = res.getId();
                    res = setAccessibilityOrderReversed((ViewGroup) v, newId, res);
                }
            }
        } catch (Exception err) {
            SdkLog.error("failed to set Accessibility Order " + err.getMessage());
        }

        return res;
    }

    /*****
     * create image button
     */
    public static ImageButton createImageButton( int buttonPadding ,
                                                 String imageUrl ,
                                                 Context context ) {

        // The button is returned before the image arrives; ImageLoader2 later calls onImageLoaded,
        // which sets the bitmap.
        ImageButton button = new ImageButton(context);

        // add callback to notify the view as soon as the image data is load
        ImageCallback<ImageView> cb = new ImageCallback<ImageView>(button) {
            @Override
            public void onImageLoaded(Bitmap data) {
                ImageView view = getTarget();
                // getTarget can return null, so the view is checked before the bitmap is set.
                if (view != null) view.setImageBitmap(data);
            }
        };

        // load image
        ImageLoader2.getInstance().load(imageUrl, cb);
        // Padding is set right away, so the button has its final inset while the image is still
        // loading.
        button.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);

        return button;
    }

    /*****
     * convert base64 string to json
     * @param b64
     * @return
     */
    public static JSONObject decodeBase64Json(String b64) {
        // The input's bytes in the platform default charset are Base64-decoded and then read as
        // UTF-8 JSON text. Any failure, including null input, bad Base64 or invalid JSON, is
        // swallowed and gives null.
        final Charset charset = Charset.defaultCharset();
        JSONObject res = null;
        try {
            byte[] data = Base64.decode(b64.getBytes(charset), Base64.DEFAULT);
            String text = new String(data, "UTF-8");
            res = new JSONObject(text);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Load image into image view
     *
     * @param buttonPadding
     * @param imageUrl
     * @param ad_img_view
     */
    public static void loadImageInto( int buttonPadding ,
                                        String imageUrl ,
                                        ImageView ad_img_view ) {

        // add callback to notify the view as soon as the image data is load
        ImageCallback<ImageView> cb = new ImageCallback<ImageView>(ad_img_view) {
            @Override
            public void onImageLoaded(Bitmap data) {
                ImageView view = getTarget();
                if (view != null) view.setImageBitmap(data);
            }
        };
        // load image
        ImageLoader2.getInstance().load(imageUrl, cb);
        // The image is set later through the callback, but the padding is applied immediately,
        // whenever the load completes.
        ad_img_view.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
    }

    /*****
     * Simply paint the given view using the given bitmap on canvas
     */
    public static void drawViewOnCanvas( Canvas c , Bitmap b , View v ) {
        // Dims the canvas and paints v at its screen position, using a mutable copy of b as
        // scratch space; see drawDialog.
        drawDialog(c, b, v);
    }

    /*****
     * draw the snapshot element border
     */
    public static void drawRedRect( Canvas c , RectF rect ) {
        // Outlines rect with a 10 px red stroke through drawBorderRect.
        drawBorderRect(c, rect);
    }

    /**
     * Pauses the app, waits 200 ms so the screen can settle, then captures the window. The
     * callback gets JPEG bytes, or null on failure. resumeApp runs on every path after the
     * delay.
     */
    public static void takeScreenshot( final RectF elementBoundRectangle , final ScreenshotCallback callback ) {

        // new Handler() below binds to the calling thread's Looper; on a thread without one it
        // throws, and the outer catch turns that into a null result.
        try {
            // Without an activity the callback fires at once with null, before any pause.
            Activity activity = InspectorManager.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onScreenshot(null);
                return;
            }

            // The pause comes before the 200 ms delay so the captured frame is taken while the app
            // is held.
            ConfigManager.getInstance().pauseApp();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {

                        // peekDecorView can return null; the resulting exception lands in the
                        // catch below, which resumes the app and reports null.
                        final View rootView = activity.getWindow().peekDecorView();
                        if (ElementTracker.getInstance().hasFlutterView()) {
                            //check if has flutter bitmap
                            Bitmap fb = ElementTracker.getInstance().captureFlutterBitmap(rootView);
                            // In the Flutter branch, the app resumes right after the capture
                            // attempt and before drawing and compression.
                            ConfigManager.getInstance().resumeApp();

                            if (fb != null) {
                                Bitmap b = copyBitmap(fb);
                                Canvas c = new Canvas(b);
                                drawRedRect(c, elementBoundRectangle);
                                callback.onScreenshot(UiUtils.bitmapToBytes(b));
                            } else {
                                // capture the window using PixelCopy
                                final Bitmap image = Bitmap.createBitmap(rootView.getWidth(),
                                                                         rootView.getHeight(),
                                                                         Bitmap.Config.ARGB_8888);
                                // The copy area is the decor view's rectangle in window
                                // coordinates, e.g. a decor at (0, 0) sized 1080x2340 gives
                                // Rect(0, 0, 1080, 2340).
                                int[] locationOfViewInWindow = new int[2];
                                rootView.getLocationInWindow(locationOfViewInWindow);
                                int xRootPos = locationOfViewInWindow[0];
                                int yRootPos = locationOfViewInWindow[1];
                                // PixelCopy delivers its result through this handler, so the
                                // lambda and the callback run on the main thread.
                                android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                                PixelCopy.request(activity.getWindow(), new Rect(xRootPos,
                                                                                 yRootPos,
                                                                                 xRootPos + rootView.getWidth(),
                                                                                 yRootPos + rootView.getHeight()), image, (copyResult) -> {
                                            try {
                                                ConfigManager.getInstance().resumeApp();
                                                // A failed copy gets a null result.
                                                if (copyResult == PixelCopy.SUCCESS) {
                                                    Bitmap b = copyBitmap(image);
                                                    Canvas c = new Canvas(b);
                                                    // When the decor view's first child is not the
                                                    // content root's first child, that content child is
                                                    // painted over the copy, dimmed behind it, through
                                                    // drawViewOnCanvas.
                                                    ViewGroup grandRoot = (ViewGroup) ViewUtils.getContentRoot(activity);
                                                    View currentLayout = grandRoot.getChildAt(0);
                                                    if (rootView instanceof ViewGroup &&
                                                        ((ViewGroup) rootView).getChildAt(0) != currentLayout) {
                                                        // create new bitmap and paint the dialog
                                                        Bitmap tmp_b = Bitmap.createBitmap(currentLayout.getWidth(),
                                                                                           currentLayout.getHeight(),
                                                                                           Bitmap.Config.ARGB_8888);
                                                        drawViewOnCanvas(c, tmp_b, currentLayout);
                                                    }
                                                    // now draw the red rect
                                                    drawRedRect(c, elementBoundRectangle);
                                                    callback.onScreenshot(UiUtils.bitmapToBytes(b));
                                                } else {
                                                    callback.onScreenshot(null);
                                                }
                                            } catch (Exception err2) {
                                                callback.onScreenshot(null);
                                            }
                                        },
                                                       handler);
                            }
                        } else {
                            // capture the window using PixelCopy
                            final Bitmap image = Bitmap.createBitmap(rootView.getWidth(),
                                                                     rootView.getHeight(),
                                                                     Bitmap.Config.ARGB_8888);
                            // Same PixelCopy path as in the Flutter branch when no Flutter bitmap
                            // is available.
                            int[] locationOfViewInWindow = new int[2];
                            rootView.getLocationInWindow(locationOfViewInWindow);
                            int xRootPos = locationOfViewInWindow[0];
                            int yRootPos = locationOfViewInWindow[1];
                            android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                            PixelCopy.request(activity.getWindow(), new Rect(xRootPos,
                                                                             yRootPos,
                                                                             xRootPos + rootView.getWidth(),
                                                                             yRootPos + rootView.getHeight()), image, (copyResult) -> {
                                        try {
                                            // Resuming first means the app is released on both the
                                            // success and the failure result.
                                            ConfigManager.getInstance().resumeApp();
                                            if (copyResult == PixelCopy.SUCCESS) {
                                                Bitmap b = copyBitmap(image);
                                                Canvas c = new Canvas(b);
                                                ViewGroup grandRoot = (ViewGroup) ViewUtils.getContentRoot(activity);
                                                View currentLayout = grandRoot.getChildAt(0);
                                                if (rootView instanceof ViewGroup &&
                                                    ((ViewGroup) rootView).getChildAt(0) != currentLayout) {
                                                    // create new bitmap and paint the dialog
                                                    Bitmap tmp_b = Bitmap.createBitmap(currentLayout.getWidth(),
                                                                                       currentLayout.getHeight(),
                                                                                       Bitmap.Config.ARGB_8888);
                                                    drawViewOnCanvas(c, tmp_b, currentLayout);
                                                }
                                                // now draw the red rect
                                                drawRedRect(c, elementBoundRectangle);

                                                callback.onScreenshot(UiUtils.bitmapToBytes(b));
                                            } else {
                                                callback.onScreenshot(null);
                                            }
                                        } catch (Exception err2) {
                                            callback.onScreenshot(null);
                                        }
                                    },
                                                   handler);


                        }
                    } catch (Exception err2) {
                        // A failure before PixelCopy is requested resumes the app here and reports
                        // null.
                        SdkLog.error(err2.getMessage());
                        ConfigManager.getInstance().resumeApp();
                        callback.onScreenshot(null);
                    }
                }
            }, 200);
        } catch (Exception err) {
            SdkLog.error(err.getMessage());
            callback.onScreenshot(null);
        }
    }

    /**
     * With a framework action bar, returns true only when it has no custom view. Otherwise, an
     * AppCompatActivity returns true when it has a support action bar. Failures in that block are
     * logged and give false. Any other activity falls through to a reflective lookup of a public
     * getSupportActionBar method.
     */
    public static boolean isActionBarActivity( Activity activity ) {

        if (activity == null) {
            return false;
        }

        try {
            if (activity.getActionBar() != null) {
                return activity.getActionBar().getCustomView() == null;
            } else if (activity instanceof AppCompatActivity) {
                return ((AppCompatActivity) activity).getSupportActionBar() != null;
            }

        } catch (Exception r) {
            SdkLog.error("==ERR isActionBarActivity " + r.getLocalizedMessage());
            return false;
        }


        try {

            Method method = activity.getClass().getMethod("getSupportActionBar");
            // getMethod throws NoSuchMethodException rather than returning null, so an activity
            // without the method lands in the catch and the result is false.
            if (method != null) {
                return method.invoke(activity) != null;
            }

        } catch (Throwable t) {
            ;
        }

        return false;
    }

    /*****
     * check if application has permissions
     */
    public static boolean hasPermission( Context context , String permission ) {
        // Asks PackageManager whether this app's own package holds permission; a denial or any
        // exception, which is logged, gives false.
        boolean ret = false;
        try {
            PackageManager pm = context.getPackageManager();
            int p = pm.checkPermission(permission, context.getPackageName());
            ret = p == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            SdkLog.error("Failed to check permissions [" + permission + "] , " + e.getMessage());
        }
        return ret;
    }

    /**
     * Synchronous capture that needs no pause and no PixelCopy. Returns null when the feature
     * flags are missing, screenshot mode is "off", there is no current activity, or there is no
     * decor view. Otherwise it draws the view tree, outlines the element in red and returns JPEG
     * bytes. Any exception is logged and gives null.
     */
    public static byte[] captureScreenshot( RectF elementBoundRectangle ) {

        byte[] bmp_arr = null;
        try {
            FeatureFlags flags = InspectorManager.getInstance().getFeatureFlags();
            // A null screenshot mode throws inside the try and also ends in null.
            if (flags != null && !flags.getScreenshotMode().equals("off")) {
                // continue
            } else {
                return null;
            }

            Activity activity = InspectorManager.getInstance().getCurrentActivity();

            if (activity == null) {
                return null;
            }

            final View rootView = activity.getWindow().peekDecorView();
            if (rootView == null) {
                return null;
            }
            // check if we have a flutter view !
            Bitmap fb = ElementTracker.getInstance().captureFlutterBitmap(rootView);
            Bitmap b;
            Canvas c;
            if (fb != null) {
                b = makeMutableCopy(fb);
                c = new Canvas(b);
            } else {
                //get context root
                final View currentLayout = ((ViewGroup) rootView.getRootView()).getChildAt(0);
                final ViewGroup grandRoot = ((ViewGroup) ViewUtils.getContentRoot(activity));
                final View currentDialogLayout = grandRoot.getChildAt(0);

                Bitmap b_root = Bitmap.createBitmap(currentLayout.getWidth(),
                                                    currentLayout.getHeight(),
                                                    Bitmap.Config.ARGB_8888);
                Bitmap b_dialog = null;
                if (currentLayout != currentDialogLayout) {
                    // create new bitmap and paint the dialog
                    b_dialog = Bitmap.createBitmap(currentDialogLayout.getWidth(),
                                                   currentDialogLayout.getHeight(),
                                                   Bitmap.Config.ARGB_8888);
                }

                b = makeMutableCopy(b_root);
                c = new Canvas(b);

                //fix color
                c.drawColor(Color.WHITE);
                currentLayout.draw(c);

                if (b_dialog != null) {
                    drawDialog(c, b_dialog, currentDialogLayout);
                }
            }

            // Same stroke as drawBorderRect: red, 10 px wide, anti-aliased.
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(Color.RED);
            p.setStrokeWidth(10.0f);
            p.setStyle(Paint.Style.STROKE);
            c.drawRect(elementBoundRectangle, p);

            bmp_arr = compressToJpeg(b);
        } catch (Exception err) {
            SdkLog.error("failed to take a screenshot " + err.getMessage());
        }

        return bmp_arr;
    }

    public static float toPercent( float src , String axis ) {
        // The inverse of toPixels: 540 on "x" with a 1080 px wide screen gives 50. Any other axis
        // returns src. A zero screen size gives Infinity or NaN through float division rather than
        // an exception, and a null axis is caught, logged, and returns src.
        float res = src;
        try {
            if (axis.equals("x")) {
                res = 100 * src / ViewUtils.getScreenSize().x;
            }
            if (axis.equals("y")) {
                res = 100 * src / ViewUtils.getScreenSize().y;
            }
        } catch (Exception err) {
            SdkLog.error("Failed to convert px to % " + err.getMessage());
        }
        return res;
    }

    public static String base64Encode( String text_to_encode ) {
        String encoded_text = null;

        try {
            // Base64.DEFAULT inserts line breaks, so the result ends with a newline. Null input is
            // caught and gives null.
            encoded_text = Base64.encodeToString(text_to_encode.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Exception e) {
            SdkLog.error("base64encode Exception: " + e);
        }

        return encoded_text;
    }

    /**
     * Copies b into a mutable bitmap, so the passed bitmap is not drawn on, and paints
     * dialogLayout into that copy. It then darkens the whole of c with light gray and draws the
     * copy on top at the dialog's on-screen position. The order matters: darkening c before
     * drawing the dialog leaves only the background dimmed. Failures are logged and c keeps
     * whatever was already drawn.
     */
    public static void drawDialog( Canvas c , Bitmap b , View dialogLayout ) {
        try {
            Bitmap.Config config = b.getConfig();
            if (config == null) {
                config = Bitmap.Config.ARGB_8888;
            }
            b = b.copy(config, true);
            Canvas canvas = new Canvas(b);
            // Draw semi transparent overlay
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.DARKEN);
            // Draw sub layout
            dialogLayout.draw(canvas);
            // Draw background overlay
            c.drawColor(Color.LTGRAY, PorterDuff.Mode.DARKEN);
            // The position comes from ViewHelper, so a dialog whose top-left is at (60, 400) is
            // drawn with its corner there.
            int[] posXY = ViewHelper.getViewPosition(dialogLayout);
            c.drawBitmap(b, posXY[0], posXY[1], null);
        } catch (Exception err) {
            SdkLog.error("failed to add dialog to screen " + err.getMessage());
        }
    }

    /******
     * drawn the border for the element in the captured bitmap
     *
     * @param c
     * @param elementBoundRectangle
     */
    public static void drawBorderRect( Canvas c , RectF elementBoundRectangle ) {
        // The 10 px stroke is centered on the rectangle's edges, so about 5 px falls outside the
        // element's bounds.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.RED);
        p.setStrokeWidth(10.0f);
        p.setStyle(Paint.Style.STROKE);
        c.drawRect(elementBoundRectangle, p);
    }

    public static byte[] bitmapToBytes( Bitmap b ) {
        // Encodes as JPEG at quality 100; see compressToJpeg.
        return compressToJpeg(b);
    }

    /**
     * Find all affected texts from expression
     * ELEMENT_WAS_INTERACTED
     * ELEMENT_WAS_NOT_INTERACTED
     * ELEMENT_IS_INTERACTED
     */
    public static List<String> findInteractionTexts( String expression ) {

        // For each of the three names found in expression, collects the text inside every
        // "NAME(...)" occurrence, stopping at the first closing parenthesis. Example:
        // "ELEMENT_IS_INTERACTED(2) && ELEMENT_WAS_INTERACTED(ok)" gives ["ok", "2"], because
        // results follow the order of the name array, not their position in the text. Duplicates
        // are kept, nested parentheses cut the text short ("f(a)" yields "f(a"), and null or empty
        // input gives an empty list.
        List<String> res = new ArrayList<>();
        String[] expressionTypes = new String[]{"ELEMENT_WAS_INTERACTED",
                "ELEMENT_WAS_NOT_INTERACTED",
                "ELEMENT_IS_INTERACTED"};
        for (String expressionType : expressionTypes) {
            if (!TextUtils.isEmpty(expression) && expression.contains(expressionType)) {
                //parse "ELEMENT_IS_INTERACTED(2)"
                String regExp = expressionType + "\\((.*?)\\)";
                Pattern p = Pattern.compile(regExp);
                Matcher m = p.matcher(expression);
                while (m.find()) {
                    String text = m.group(1);
                    res.add(text);
                }
            }
        }

        return res;
    }

    public static byte[] compressToJpeg( Bitmap b ) {
        // Compresses the whole bitmap at quality 100; a null bitmap throws to the caller.
        ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, jpegStream);
        byte[] bmp_arr = jpegStream.toByteArray();
        return bmp_arr;
    }

    /**
     * Returns a mutable copy of the bitmap, or the bitmap itself if copying fails
     */
    public static Bitmap makeMutableCopy( Bitmap b ) {
        // A null config falls back to ARGB_8888. If copying throws, the error is logged and the
        // original bitmap is returned, which may be immutable.
        try {
            Bitmap.Config c = b.getConfig();
            c = c == null ? Bitmap.Config.ARGB_8888 : c;
            return b.copy(c, true);
        } catch (Exception ex) {
            SdkLog.error(ex.getMessage());
        }
        return b;
    }


    public static String sha512( String input ) {
        String output = null;
        final Charset charset = Charset.defaultCharset();
        // Returns the digest as lowercase hex, two digits per byte, 128 characters in all. Input
        // is encoded with the platform default charset, so non-ASCII text hashes differently
        // across charsets. Null input is caught and gives null.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            byte[] data = md.digest(input.getBytes(charset));
            StringBuilder sb = new StringBuilder();
            for (byte d : data) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                // keeping zero padding: byte 0x0a becomes 0x10a, "10a", then "0a".
                sb.append(Integer.toString((d & 0xff) + 0x100, 16).substring(1));
            }
            output = sb.toString();
        } catch (Exception e) {
            SdkLog.error("failed to generate sha512 " + e.getMessage());
        }
        return output;
    }

    /**
     * Get screen name  from url
     *
     * @param url
     * @return
     */
    public static String getScreenName( String url ) {
        // Drops everything from the first '?' and URL-encodes the rest, e.g. "/shop/item?id=5"
        // becomes "%2Fshop%2Fitem". A '#' fragment is kept and encoded as %23. If encoding fails,
        // the original url is returned.
        if (url == null) return null;
        try {

            // get the end of the string before the '?'
            String path = url;
            int endIndex = url.indexOf("?");
            if (endIndex != -1) {
                path = url.substring(0, endIndex);
            }

            String res = URLEncoder.encode(path, "utf-8");
            return res;

        } catch (Exception e) {
            SdkLog.error("getScreenNameFromURL: error parsing webview url" + e.getMessage());
        }

        return url;
    }

    /***
     * Find if string is numeric
     *
     * @param str
     * @return
     */
    public static boolean isNumeric( String str ) {
        // Accepts Java-literal-style numbers: an optional leading minus, a "0x" hex form, decimals
        // with at most one point, an exponent with an optional sign, and a final d/D/f/F or l/L
        // type suffix. The empty string gives false; null reaches toCharArray and throws
        // NullPointerException.
        if ("".equals(str)) {
            return false;
        }

        char[] chars = str.toCharArray();

        int sz = chars.length;
        boolean hasExp = false;
        boolean hasDecPoint = false;
        boolean allowSigns = false;
        boolean foundDigit = false;

        int start = (chars[0] == '-') ? 1 : 0;
        // Hex form: after "0x" every character must be a hex digit, so "0x1F" is true and a bare
        // "0x" is false.
        if (sz > start + 1 && chars[start] == '0' && chars[start + 1] == 'x') {
            int i = start + 2;
            if (i == sz) {
                return false;
            }

            for (; i < chars.length; i++) {
                if ((chars[i] < '0' || chars[i] > '9') && (chars[i] < 'a' || chars[i] > 'f') && (chars[i] < 'A' || chars[i] > 'F')) {
                    return false;
                }
            }
            return true;
        }

        // The last character is held back from the loop and checked separately below as a digit or
        // a type suffix.
        sz--;

        int i = start;

        while (i < sz || (i < sz + 1 && allowSigns && !foundDigit)) {
            if (chars[i] >= '0' && chars[i] <= '9') {
                foundDigit = true;
                allowSigns = false;

            } else if (chars[i] == '.') {
                if (hasDecPoint || hasExp) {
                    return false;
                }
                hasDecPoint = true;
            } else if (chars[i] == 'e' || chars[i] == 'E') {
                if (hasExp) {
                    return false;
                }
                if (!foundDigit) {
                    return false;
                }
                // An exponent needs a digit before it, and a sign may follow it: tracing
                // "-12.5e+3", the 'e' sets allowSigns, the '+' clears it and foundDigit, and the
                // final '3' is accepted after the loop.
                hasExp = true;
                allowSigns = true;
            } else if (chars[i] == '+' || chars[i] == '-') {
                if (!allowSigns) {
                    return false;
                }
                allowSigns = false;
                foundDigit = false;
            } else {
                return false;
            }
            i++;
        }
        // The held-back last character decides the result, e.g. "1e" is false because it ends in
        // an exponent.
        if (i < chars.length) {
            if (chars[i] >= '0' && chars[i] <= '9') {
                return true;
            }

            if (chars[i] == 'e' || chars[i] == 'E') {
                return false;
            }
            // A d/D/f/F suffix needs a digit before it and no pending exponent sign, so "2.5f" is
            // true and "f" is false.
            if (!allowSigns && (chars[i] == 'd' || chars[i] == 'D' || chars[i] == 'f' || chars[i] == 'F')) {
                return foundDigit;
            }
            if (chars[i] == 'l' || chars[i] == 'L') {
                // A long suffix is rejected after an exponent, so "7L" is true and "1e5L" is
                // false.
                return foundDigit && !hasExp;
            }

            return false;
        }
        // Reached only when nothing follows the leading minus, as with "-", which gives false.
        return !allowSigns && foundDigit;
    }

    /**
     * Receives JPEG bytes or null. For captures made with PixelCopy, it is invoked on the main
     * thread.
     */
    public interface ScreenshotCallback {
        void onScreenshot( byte[] arr );
    }


    /**
     * Pairs the wrapping layout, which goes into a dialog, with its EditText, which is read for
     * the typed value; the fields are public and the getters return the same references.
     */
    public static class InputHolder {
        public LinearLayout layout;
        public EditText editText;
        public InputHolder(LinearLayout holder , EditText e) {
            this.layout = holder;
            this.editText = e;
        }

        public EditText getEditText() {
            return editText;
        }

        public LinearLayout getLayout() {
            return layout;
        }
    }
}
