/*
 * Static helpers the SDK uses to inspect and overlay the running app's UI: finding window root
 * views and the front one, measuring the screen and system bars, reading text from views, and
 * reading or writing framework fields by reflection. The root-view chain starts at getRootViews,
 * which reads the window manager's view list by reflection and filters it. getFrontRootView,
 * findTopDecorView, findFocusedPopupView and shouldUseScreenCoords build on that list in turn, and
 * addViewToDecor and the point-mapping methods use their answers to pick a parent view or a
 * coordinate space. Many methods depend on the current activity from InspectorManager and return
 * an empty point, null or false when there is none. Many also catch failures, log them through
 * SdkLog and return a default instead of throwing.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ViewUtils {

    /**
     * Character cap used by extractTextTruncated for both the text it accumulates and the text it
     * returns; it is public, static and mutable, so a change affects every later call.
     */
    public static int maxTextLength = 300;

    /**
     * Attaches an overlay view to a window root, moving it if it already hangs elsewhere. When
     * virtualPopup is false and screen coordinates apply (a popup is focused or the front root is
     * small), the parent is the activity's own decor; otherwise it is the top decor from
     * findTopDecorView, with native popup decors excluded. Any exception is logged, not thrown.
     */
    public static void addViewToDecor(final Activity activity, final View viewToAdd, boolean virtualPopup) {
        if (viewToAdd == null) return;

        try {
            ViewGroup decorView;
            // Because of short-circuit evaluation, shouldUseScreenCoords, and the root-view scan
            // behind it, runs only when virtualPopup is false.
            if (!virtualPopup && ViewUtils.shouldUseScreenCoords()) {
                decorView = (ViewGroup) activity.getWindow().peekDecorView();
            } else {
                decorView = (ViewGroup) ViewUtils.getTopDecorView(activity);
            }
            // Skipping a view that already sits in the chosen parent avoids a needless detach and
            // reattach. Otherwise the view is first removed from its old parent, because
            // ViewGroup.addView throws for a child that still has a parent.
            if (viewToAdd.getParent() != decorView) {
                if (viewToAdd.getParent() != null) {
                    ((ViewGroup) viewToAdd.getParent()).removeView(viewToAdd);
                }
                // With no decor available, the view ends up detached from its old parent and
                // attached nowhere.
                if (decorView != null) decorView.addView(viewToAdd);
            }
        } catch (Exception e) {
            SdkLog.error("failed to add view to decor: %s", e.getMessage());
        }
    }

    /**
     * Detaches the view from whatever parent it has. A parent that is not a ViewGroup makes the
     * cast throw, and that exception is logged.
     */
    public static void removeFromDecor(View viewToRemove) {
        try {
            if (viewToRemove != null && viewToRemove.getParent() != null) {
                ((ViewGroup) viewToRemove.getParent()).removeView(viewToRemove);
            }
        } catch (Exception e) {
            SdkLog.error("failed to remove view from decor: %s", e.getMessage());
        }
    }

    /**
     * Does nothing when either argument is null, so an existing background is never cleared
     * through this method.
     */
    public static void setBackgroundSafely(View v, final Drawable drawable) {
        if (v != null && drawable != null) {
            v.setBackground(drawable);
        }
    }

    /**
     * Installs a touch listener by writing the mOnTouchListener field of the view's ListenerInfo
     * directly, rather than through the public setter. When the view has no ListenerInfo yet,
     * getListenerInfo returns null and the public setOnTouchListener is used instead. If any
     * Throwable occurs during the reflective write, it is logged and the public setter is tried as
     * a fallback.
     */
    public static void setTouchListenerSafely(View viewToProcess, View.OnTouchListener listener) {
        try {
            Object obj = getListenerInfo(viewToProcess);
            if (obj != null) {
                Field listenerField = Class.forName("android.view.View$ListenerInfo")
                        .getDeclaredField("mOnTouchListener");
                if (listenerField != null) {
                    listenerField.setAccessible(true);
                    listenerField.set(obj, listener);
                }
            } else {
                viewToProcess.setOnTouchListener(listener);
            }
        } catch (Throwable e) {
            SdkLog.error(e.getMessage());
            try {
                viewToProcess.setOnTouchListener(listener);
            } catch (Exception e1) {
                SdkLog.error(e1.getMessage());
            }
        }
    }

    /**
     * Replaces the callback of the Window held in the private mWindow field. getDeclaredField
     * looks only at the view's own runtime class, not its superclasses, so it succeeds only for
     * view classes that declare that field; for other views the NoSuchFieldException is logged and
     * nothing changes. getWindowCallback reads the same field.
     */
    public static void setWindowCallback(View view, Window.Callback callback) {
        try {
            Field field = view.getClass().getDeclaredField("mWindow");
            field.setAccessible(true);
            Window window = (Window) field.get(view);
            if (window != null) {
                window.setCallback(callback);
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    public static void evaluateJs(WebView webView, String js) {
        // The null callback means the script's result is discarded.
        webView.evaluateJavascript(js, null);
    }

    /**
     * Tints the text cursor of an EditText through private TextView and Editor fields: it loads
     * the cursor drawable from the resource id in mCursorDrawableRes, applies an SRC_IN color
     * filter, and stores it in the editor's mCursorDrawable array. Every exception is swallowed,
     * so on failure the cursor keeps its previous look.
     */
    public static void setCursorColor(EditText editText, int colorToSet) {
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            int cursorDrawableRes = f.getInt(editText);

            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(editText);

            Drawable drawable = ContextCompat.getDrawable(editText.getContext(), cursorDrawableRes);

            if (drawable != null) drawable.setColorFilter(colorToSet, PorterDuff.Mode.SRC_IN);

            // Both array slots refer to the same tinted drawable instance.
            Drawable[] drawables = {drawable, drawable};
            Field f2 = editor.getClass().getDeclaredField("mCursorDrawable");
            f2.setAccessible(true);
            f2.set(editor, drawables);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads a field declared directly on the object's runtime class, with the class found again by
     * name from its toString form after the leading "class " is removed. Inherited fields are not
     * found. On any failure it logs and returns null, which callers cannot tell apart from a field
     * that holds null.
     */
    public static Object getFieldValue(Object object, String fieldName) {
        try {
            Field field = Class.forName(object.getClass().toString().replace("class ", ""))
                    .getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
            return null;
        }
    }

    public static long currentTimeSeconds() {
        // Integer division truncates, so 1999 ms gives 1 second.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Renders a drawable at its intrinsic size into a new ARGB_8888 bitmap. A drawable without an
     * intrinsic size reports -1, so createBitmap throws, the error is logged and null is returned.
     * Calling setBounds changes the drawable's own bounds, and that change stays after this method
     * returns.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return bitmap;
    }

    public static boolean hasViewWithText(View view, String checkText) {
        if (view == null) return false;

        String viewText;
        // EditText is tested before TextView because EditText is a subclass of TextView, and
        // editable fields are matched by their hint rather than the typed text.
        if (view instanceof EditText) {
            viewText = ViewUtils.getHintText((EditText) view);
        } else if (view instanceof TextView) {
            viewText = ViewUtils.getTextViewText((TextView) view);
        } else if (view instanceof ViewGroup) {
            // For a group, the result is true as soon as any descendant matches, found depth-first
            // in child index order.
            ViewGroup group = (ViewGroup) view;

            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasViewWithText(group.getChildAt(i), checkText)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }

        // Exact, case-sensitive comparison; a null checkText never matches.
        return viewText.equals(checkText);
    }

    /**
     * @return direct child of the group that shows the given text
     */
    public static View findChildWithText(String checkText, ViewGroup group) {
        // Only direct children are returned, but each child counts as a match if any view in its
        // subtree shows the text; the first match in index order wins, and null comes back when
        // nothing matches or an argument is null.
        if (checkText != null && group != null) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (hasViewWithText(child, checkText)) {
                    return child;
                }
            }
        }
        return null;
    }

    public static ViewGroup getDecorView(android.app.Activity activity) {
        // peekDecorView does not create the decor, so this is null before the activity's window
        // content has been set up.
        return activity != null && activity.getWindow() != null ? (ViewGroup) activity.getWindow().peekDecorView() : null;
    }

    /**
     * Builds a full-size RelativeLayout whose background draws the outline of rect in the given
     * color and stroke width. It uses the current activity as its context. The RectF is captured
     * by reference, so changing it later moves the outline on the next draw.
     */
    public static RelativeLayout createBorderOverlay(final RectF rect, final int color, final int strokeWidth) {
        if (rect == null) return null;

        Activity activity = InspectorManager.getInstance().getCurrentActivity();
        RelativeLayout overlay = new RelativeLayout(activity);
        overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Drawable border = new Drawable() {
            // The paint uses a stroke style, and a stroke is centred on the rectangle's edges, so
            // half of strokeWidth falls outside rect.
            Paint paint = new Paint();

            {
                paint.setAntiAlias(true);
                paint.setDither(true);
                paint.setColor(color);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
            }

            @Override
            public void draw(Canvas canvas) {
                canvas.drawRect(rect, paint);
            }

            // Alpha and color filter requests are ignored; the outline always draws with the paint
            // set up above.
            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.UNKNOWN;
            }
        };

        ViewUtils.setBackgroundSafely(overlay, border);

        return overlay;
    }

    /**
     * @return parsed color with its alpha scaled by the opacity, or null if it can't be parsed
     */
    public static Integer parseColorWithAlpha(String colorHex, float opacity) {
        // An empty or null hex string yields TRANSPARENT only when opacity is exactly 0, and null
        // otherwise. A string that Color.parseColor rejects is logged and also gives null.
        // Example: "#80FF0000" with opacity 0.5 scales alpha 128 to 64.
        if (TextUtils.isEmpty(colorHex)) {
            if (opacity == 0) {
                return Color.TRANSPARENT;
            }
            return null;
        }

        Integer color = null;
        try {
            color = ViewUtils.scaleAlpha(Color.parseColor(colorHex), opacity);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return color;
    }

    public static int scaleAlpha(int color, float factor) {
        // Multiplies only the alpha channel and rounds; alpha 255 with factor 0.5 gives 127.5,
        // which rounds to 128.
        float alpha = ((float) Color.alpha(color)) * factor;
        return Color.argb(Math.round(alpha), Color.red(color),
                Color.green(color), Color.blue(color));
    }

    /**
     * Multiplies the color channels by the factor, keeping alpha
     */
    public static int scaleBrightness(int color, float factor) {
        // Each color channel is rounded and then capped at 255, so with factor 1.5 a red of 200
        // becomes 300 and is clamped to 255.
        int alpha = Color.alpha(color);
        int red = Math.round(Color.red(color) * factor);
        int green = Math.round(Color.green(color) * factor);
        int blue = Math.round(Color.blue(color) * factor);
        return Color.argb(alpha, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
    }

    /**
     * Converts dp units to pixel units
     */
    public static int dpToPx(int dp) {
        // Uses the system resources' density, not a per-activity one, and the cast truncates: 3 dp
        // at density 2.625 is 7.875, which becomes 7 px.
        return ((int) (dp * Resources.getSystem().getDisplayMetrics().density));
    }

    public static int dpToPxExact(double dp) {
        // Same as dpToPx but accepts fractional dp; the pixel result is still truncated toward
        // zero.
        return ((int) (dp * Resources.getSystem().getDisplayMetrics().density));
    }

    public static int pxToDp(int px) {
        // Truncates toward zero: 10 px at density 2.625 is about 3.8, which becomes 3 dp.
        return ((int) (px / Resources.getSystem().getDisplayMetrics().density));
    }

    public static int pxToDpExact(double px) {
        return ((int) (px / Resources.getSystem().getDisplayMetrics().density));
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks the framework dimension up by name; getIdentifier returns 0 when it is absent, and
        // the method then returns 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * A null context counts as not landscape.
     */
    public static boolean isLandscape(Context context) {
        return context != null && context.getResources().getConfiguration().orientation == 2; //Configuration.ORIENTATION_LANDSCAPE;

    }

    public static int getStatusBarHeightLandscape(Context context) {
        int result;
        // Prefers a landscape-specific framework dimension and falls back to the generic status
        // bar height when the device does not define one.
        int resourceId = context.getResources().getIdentifier("status_bar_height_landscape", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        } else {
            result = getStatusBarHeight(context);
        }
        return result;
    }

    public static int getStatusBarHeightPortrait(Context context) {
        int result;
        // Prefers a portrait-specific framework dimension and falls back to the generic status bar
        // height when the device does not define one.
        int resourceId = context.getResources().getIdentifier("status_bar_height_portrait", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        } else {
            result = getStatusBarHeight(context);
        }
        return result;
    }

    /**
     * @return point relative to the content view of the front root view
     */
    public static Point getPointInRootView(int sourceX, int sourceY) {
        // The point starts at (0, 0) and is returned unchanged when there is no current activity,
        // no root view, or an exception occurs.
        Point point = new Point();
        try {
            Activity activity = InspectorManager.getInstance().getCurrentActivity();
            if (activity == null) {
                return point;
            }

            boolean isActionBarActivity = UiUtils.isActionBarActivity(activity);
            View topDecorView = getFrontRootView();

            // When no front root view is found, the activity's own decor view is used instead.
            if (topDecorView == null) {
                View decorView = activity.getWindow().peekDecorView();
                if (decorView != null) {
                    topDecorView = decorView;
                }
            }
            if (topDecorView == null) {
                return point;
            }

            View contentRoot;
            // For action bar activities the whole root is the reference; otherwise it is the
            // android.R.id.content view, falling back to the root if that id is absent.
            if (isActionBarActivity) {
                contentRoot = topDecorView;
            } else {
                contentRoot = topDecorView.findViewById(android.R.id.content);
            }

            if (contentRoot == null) {
                contentRoot = topDecorView;
            }

            point = toViewLocalPoint(contentRoot, sourceX, sourceY);

        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return point;
    }

    /**
     * Converts absolute coordinates to coordinates local to rootView by subtracting the view's
     * position. Screen position is used only when the SDK config exists, enables
     * location-on-screen and screen-coordinate mode is off; in every other case, including a
     * missing config, window position is used. Example: a root at (0, 63) in its window maps
     * source (100, 200) to (100, 137).
     */
    public static Point toViewLocalPoint(View rootView, int sourceX, int sourceY) {
        int[] location = new int[]{0, 0};
        Point point = new Point();

        try {
            FeatureFlags configuration = InspectorManager.getInstance().getSdkConfigOrNull();
            if (configuration != null && configuration.isLocationOnScreenEnabled()
                    && !shouldUseScreenCoords()) {
                rootView.getLocationOnScreen(location);
            } else {
                rootView.getLocationInWindow(location);
            }

            point.x = sourceX - location[0]; // - window.x
            point.y = sourceY - location[1]; // - window.y

        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }

        return point;
    }

    /**
     * Removes a system bar's thickness from a size. A bar narrower than it is tall is treated as a
     * side bar and its width is taken from x; otherwise its height is taken from y. The
     * subtraction is skipped when the result would not be positive. Example: 1080x2340 with a
     * 1080x63 status bar gives 1080x2277.
     */
    public static Point adjustPointForView(Point source, View fromView) {
        int sourceX = source.x;
        int sourceY = source.y;
        int width = fromView.getWidth();
        int height = fromView.getHeight();

        if (width < height) {
            int _sourceX = sourceX - width;
            sourceX = _sourceX > 0 ? _sourceX : sourceX;
        } else {
            int _sourceY = sourceY - height;
            sourceY = _sourceY > 0 ? _sourceY : sourceY;
        }
        return new Point(sourceX, sourceY);
    }

    /**
     * Get View of adapter at ListView specified position
     */
    public static View getChildAtPosition(final int position, AdapterView<?> view) {
        // AdapterView keeps child views only for the visible range, so children are indexed from
        // the first visible position.
        int firstPosition = view.getFirstVisiblePosition();
        int wantedChild = position - firstPosition;
        // Say, first visible position is 8, you want position 10, wantedChild
        // will now be 2
        // So that means your view is child #2 in the ViewGroup if there any
        // views which are hidden.

        if (position < firstPosition || position > view.getChildCount() + firstPosition - 1) {
            // Return null if it wasn't found
            return null;
        }
        return view.getChildAt(wantedChild);
    }

    /**
     * Returns the View's private ListenerInfo object, which stays null until the view has listener
     * data. A reflection failure is logged and also gives null.
     */
    public static Object getListenerInfo(View view) {
        try {
            Field listenerInfoField = Class.forName("android.view.View").getDeclaredField("mListenerInfo");
            if (listenerInfoField != null) {
                listenerInfoField.setAccessible(true);
                Object listenerInfo = listenerInfoField.get(view);
                return listenerInfo;
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return null;
    }

    /**
     * @return parent, owner of current view
     */
    public static View findAncestorOfClass(View view, Class... classes) {
        View retVal = null;
        try {
            // Walks up the parent chain and stops at the first parent that is an instance of any
            // given class; the view itself is never tested.
            ViewParent parent = view.getParent();
            boolean found = false;

            while (parent != null && !found) {
                for (Class aClass : classes) {
                    if (aClass.isInstance(parent)) {
                        found = true;
                    }
                }
                if (!found) {
                    parent = parent.getParent();
                }
            }
            // If nothing matched, parent is null and so is the result. With an empty class list
            // nothing ever matches. A matching parent that is not a View fails the cast, and the
            // exception is swallowed, leaving null.
            retVal = (View) parent;
        } catch (Exception e) {
            // ignore
        }
        return retVal;
    }

    /**
     * Pre-order, depth-first search that returns the first view, possibly the starting view
     * itself, that is an instance of parentClass, visiting children in index order.
     */
    public static View findDescendantOfClass(Class parentClass, View view) {
        if (view == null) return null;

        View foundView;
        try {
            if (parentClass.isInstance(view)) {
                return view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;

                for (int i = 0; i < group.getChildCount(); i++) {
                    foundView = ViewUtils.findDescendantOfClass(parentClass, group.getChildAt(i));
                    if (foundView != null) {
                        return foundView;
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return null;
    }

    public static String getHintText(EditText editText) {
        try {
            // A missing hint makes toString throw on null; that is swallowed and the result is an
            // empty string.
            return editText.getHint().toString();
        } catch (Exception ignore) {
        }
        return "";
    }

    public static String getSpinnerText(Spinner spinner) {
        try {
            // A non-empty String item is used directly. For other adapters the text comes from the
            // selected row view through getViewText, which falls back to the view's name when it
            // has no text.
            Object selectedItem = spinner.getSelectedItem();
            if (selectedItem instanceof String && !TextUtils.isEmpty((String) selectedItem)) {
                return (String) selectedItem;
            } else {
                View view = spinner.getSelectedView();
                if (view != null) {
                    return getViewText(view);
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }
        return "";
    }

    /**
     * @return text of the view, or its content description if the text is empty.
     * Exception: "".
     */
    public static String getTextViewText(TextView textView) {
        try {
            String text = textView.getText().toString();
            if (text.isEmpty() && textView.getContentDescription() != null) {
                text = textView.getContentDescription().toString();
            }
            return text;
        } catch (Exception e) {
            SdkLog.error(e.toString());
            return "";
        }
    }

    /**
     * @return canonical class name, or the binary name if there is none
     */
    public static String getClassName(Class _class) {
        // Anonymous and local classes have no canonical name, so they get the binary name, such as
        // one ending in "$1".
        String cls = _class.getCanonicalName();
        if (cls == null) {
            cls = _class.getName();
        }

        return cls;
    }

    /**
     * Cuts the name at the earlier of the first '$' or '@', with a character at index 0 ignored.
     * Example: "com.a.Main$Inner@1a2b" becomes "com.a.Main". A null name makes indexOf throw; that
     * is logged and null is returned.
     */
    public static String trimClassSuffix(String className) {
        try {
            int indexOf = className.indexOf('$');
            int i = className.indexOf('@');
            if (indexOf > 0 && i > 0) {
                className = className.substring(0, Math.min(indexOf, i));
            } else if (indexOf > 0) {
                className = className.substring(0, indexOf);
            } else if (i > 0) {
                className = className.substring(0, i);
            }
        } catch (Exception e) {
            SdkLog.error(" failed to getClassFromMeasurePolicy " + e.getMessage());
        }
        return className;
    }

    public static String truncate(String text, int maxLength) {
        // Null or empty text is returned as it is; "abcdef" with maxLength 4 gives "abcd".
        if (!TextUtils.isEmpty(text) && text.length() > maxLength) {
            return text.substring(0, maxLength);
        }
        return text;
    }

    /**
     * Reads the declared mViews field of clazz from object and returns it as a list of views. A
     * List value is returned as the same object that the field holds, an array is wrapped with the
     * fixed-size Arrays.asList, any other value gives an empty list, and a reflection failure
     * gives null.
     */
    public static List<View> getViewsList(Class clazz, Object object) {
        List<View> viewList;
        try {
            Field f = clazz.getDeclaredField("mViews");
            f.setAccessible(true);
            Object views = f.get(object);

            if (views instanceof List) {
                viewList = (List<View>) f.get(object);
            } else if (views instanceof View[]) {
                viewList = Arrays.asList((View[]) f.get(object));
            } else {
                viewList = new ArrayList<>();
            }

        } catch (Exception e) {
            return null;
        }

        return viewList;
    }

    public static boolean isPopupDecorShown() {
        View popup = findFocusedPopupView();
        // Matches by class name text, so any class whose name contains PopupDecorView counts.
        return popup != null && popup.getClass().toString().contains("PopupDecorView");
    }

    /**
     * Screen coordinates are used when a popup view is focused or, failing that, when the front
     * root view covers less than 70% of the window area according to isSmallView.
     */
    public static boolean shouldUseScreenCoords() {
        boolean retVal = isPopupShown();
        if (!retVal) {
            View topDecorView = getFrontRootView();

            if (topDecorView != null) {
                retVal = isSmallView(topDecorView);
            }
        }

        return retVal;
    }

    public static boolean hasFreeMemory(double maxDrift) {
        try {
            Runtime runtime = Runtime.getRuntime();

            // Free heap is the maximum heap minus the part in use (total minus free). Example: max
            // 256 MB, total 100 MB, free 20 MB gives 80 MB used and 176 MB available. maxDrift is
            // compared in bytes, and any exception gives false.
            float available = (float) runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());

            return available > maxDrift;
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return false;
    }

    /**
     * Returns the first non-empty text found depth-first in the tree, taking text only from leaf
     * views through extractSimpleText, and caps it at 128 characters. The weak reference is read
     * again on each loop pass, so a cleared reference ends the loop. An exception is logged and
     * whatever value was set so far is returned.
     */
    public static String extractTextRecursive(final WeakReference<View> view) {
        if (view.get() == null) return "";
        String value = "";
        try {
            if (view.get() instanceof ViewGroup) {
                for (int i = 0; view.get() != null && i < ((ViewGroup) view.get()).getChildCount(); i++) {
                    View check = ((ViewGroup) view.get()).getChildAt(i);
                    String childText = extractTextRecursive(new WeakReference<>(check));
                    if (!TextUtils.isEmpty(childText)) {
                        value = childText;
                        break;
                    }
                }
            } else {
                value = ViewUtils.extractSimpleText(view);
            }
            if (value.length() > 128)
                value = value.substring(0, 128);

        } catch (Exception e) {
            SdkLog.error(e.toString());
        }
        return value;
    }

    /**
     * Textual version
     */
    public static String extractTextTruncated(final WeakReference<View> weakView) {

        if (weakView.get() == null) {
            return "";
        }
        String value = "";
        try {
            if (weakView.get() instanceof ViewGroup) {
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; weakView.get() != null && i < ((ViewGroup) weakView.get()).getChildCount(); i++) {
                    View check = ((ViewGroup) weakView.get()).getChildAt(i);
                    String childText = extractTextTruncated(new WeakReference<>(check));
                    if (!TextUtils.isEmpty(childText)) {
                        stringBuilder.append(childText);

                        if (stringBuilder.length() >= maxTextLength) {
                            break;
                        }
                    }
                }
                value = stringBuilder.toString();
            } else {
                value = ViewUtils.extractSimpleText(weakView);
            }
            if (value.length() > maxTextLength) {
                return value.substring(0, maxTextLength);
            }
            return value;
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }
        return value;
    }

    public static String extractSimpleText(WeakReference<View> weakView) {

        String value = "";

        try {
            // Order matters: EditText must be tested before TextView because it is a subclass, so
            // editable fields give their hint. A Spinner gives its selected item text, and any
            // other view, or a cleared reference, gives an empty string.
            if (weakView.get() instanceof  EditText) {
                value = getHintText((EditText) weakView.get());
            } else if (weakView.get() instanceof TextView) {
                value = getTextViewText((TextView) weakView.get());
            } else if (weakView.get() instanceof Spinner) {
                value = getSpinnerText((Spinner) weakView.get());
            }
        } catch(Exception e){
            SdkLog.error("failed to extractTextFromSimpleView " + e.getMessage());
        }

        return value;
    }

    /**
     * @return text, that can be used as node name and etc
     */
    public static String getViewName(View targetView) {
        String viewName;

        // Ids above 1000 are resolved to their resource entry name; if that lookup throws, the
        // number itself is used as text. Smaller ids, including the no-id value -1, give the
        // class's simple name.
        if (targetView.getId() > 1000) {
            try {
                viewName = targetView.getResources().getResourceEntryName(targetView.getId());
            } catch (Exception e) {
                SdkLog.error("exception. message: %s", e.getMessage());
                viewName = targetView.getId() + "";
            }
        } else {
            viewName = targetView.getClass().getSimpleName();
        }

        return viewName;
    }

    /**
     * @return default name representation
     */
    public static String getViewText(View view) {
        // Prefers visible text from the view's subtree and falls back to its id name or class name
        // when there is none.
        final String text = extractTextRecursive(new WeakReference<>(view));
        String name = text;

        if (TextUtils.isEmpty(name))
            name = getViewName(view);
        if (name == null) {
            name = "";
        }
        return name;
    }

    /**
     * Deletes a file or a whole directory tree
     */
    public static boolean deleteRecursively(File fileOrDirectory) {
        try {
            if (fileOrDirectory.isDirectory()) {
                String[] children = fileOrDirectory.list();
                if (children != null) {
                    for (String child : children) {
                        if (!deleteRecursively(new File(fileOrDirectory, child))) {
                            return false;
                        }
                    }
                }
            }
            return fileOrDirectory.delete();
        } catch (Exception e) {
            SdkLog.error("failed to delete dir " + e.getMessage());
        }
        return false;
    }

    public static int getNavBarHeightForRotation(Context context) {
        if (context == null) {
            return 0;
        }
        try {
            Display display;
            // From API 30 the display comes from the context, and a context without a display
            // throws; that exception is swallowed and the method returns 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                display = context.getDisplay();
            } else {
                display = ((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            }
            // The navigation bar height is reported only when the display is rotated 270 degrees;
            // every other rotation gives 0.
            if (display != null && display.getRotation() == Surface.ROTATION_270) {
                return getNavBarHeight(context);
            }

        } catch (Exception ignored) {

        }
        return 0;
    }

    /**
     * @return navigation bar size / 0 any other case
     */
    public static int getNavBarHeight(Context context) {
        if (context == null) {
            return 0;
        }
        // Reads the framework dimension from the application context's resources, so it does not
        // reflect the current activity's configuration.
        Resources resources = context.getApplicationContext().getResources();

        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }

    /**
     * Walks up from the child's parent and compares each ancestor with parent using equals, so a
     * view is not its own descendant. The walk stops when a parent is no longer a View, for
     * example above a window root. Null references, no match or an exception all give false.
     */
    public static boolean isDescendant(WeakReference<View> parent, WeakReference<View> child) {
        try {
            if (parent.get() == null || child.get() == null) {
                return false;
            }
            WeakReference<View> currentChild = new WeakReference<>(child.get());

            while (currentChild.get() != null && currentChild.get().getParent() instanceof View) {
                currentChild = new WeakReference<>((View) currentChild.get().getParent());

                if (currentChild.get() != null && currentChild.get().equals(parent.get())) {
                    return true;
                }
            }

        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return false;
    }

    /**
     * Returns four margin slots for an angle, placing height only in slot 0 or 2 and width only in
     * slot 1 or 3. Example: 90 gives {0, 0, 0, width} and 180 gives {height, 0, 0, 0}. The
     * diagonal angles set both a height slot and a width slot, and any unlisted angle gives the
     * same result as 270.
     */
    public static int[] getMarginsForRotation(int rotation, int height, int width) {
        int[] rotMargins;
        switch (rotation) {
            case 90:
                rotMargins = new int[]{0, 0, 0, width};
                break;
            case 270:
                rotMargins = new int[]{0, width, 0, 0};
                break;
            case 180:
                rotMargins = new int[]{height, 0, 0, 0};
                break;
            case 0:
                rotMargins = new int[]{0, 0, height, 0};
                break;
            case 45:
                rotMargins = new int[]{0, 0, height, width};
                break;
            case 135:
                rotMargins = new int[]{height, 0, 0, width};
                break;
            case 315:
                rotMargins = new int[]{0, width, height, 0};
                break;
            case 225:
                rotMargins = new int[]{height, width, 0, 0};
                break;
            default:
                rotMargins = new int[]{0, width, 0, 0};
                break;
        }
        return rotMargins;
    }

    /**
     * @return [x,y] position offsets
     */
    public static int[] getPositionOffsets(String position, int viewWidth, int viewHeight) {
        // An unknown string falls through to the centre case, which uses integer division, so a
        // width of 101 gives an x offset of 50. A null position makes the String switch throw.
        switch (position) {
            case "top-left": {
                return new int[]{0, 0};
            }
            case "top-right": {
                return new int[]{viewWidth, 0};
            }
            case "bottom-left": {
                return new int[]{0, viewHeight};
            }
            case "bottom-right": {
                return new int[]{viewWidth, viewHeight};
            }
            case "center":
            default:
                return new int[]{viewWidth / 2, viewHeight / 2};
        }
    }

    /**
     * @return density bucket name of the application's display
     */
    public static String getDensityName() {
        try {
            Application app = ABBI.getApp();
            Context applicationContext = app != null ? app.getApplicationContext() : null;
            if (applicationContext != null) {
                // Maps exact densityDpi values to a bucket name; values not listed, such as 320 or
                // 280, fall to "xhdpi", as does a missing application. Example: 420 gives "xxhdpi"
                // and 213 gives "hdpi".
                switch (applicationContext.getResources().getDisplayMetrics().densityDpi) {
                    case 160:
                        return "mdpi";
                    case 213:
                    case 240:
                        return "hdpi";
                    case 360:
                    case 400:
                    case 420:
                    case 480:
                        return "xxhdpi";
                    case 560:
                    case 640:
                        return "xxxhdpi";
                    default:
                        return "xhdpi";
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }
        return "xhdpi";
    }

    /**
     * @return visible window size in px
     */
    public static Point getWindowSize() {
        Point point = new Point();
        try {
            Activity activity = InspectorManager.getInstance().getCurrentActivity();
            if (activity != null) {
                // From API 30 the size is the window bounds minus system bar insets taken while
                // ignoring visibility, so bars count even when hidden; for example 1080x2400 with
                // insets 63 at the top and 126 at the bottom gives 1080x2211. Older versions use
                // the default display's metrics. The point stays (0, 0) without an activity or on
                // error.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
                    Insets bars = metrics.getWindowInsets()
                            .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                    point.x = metrics.getBounds().width() - bars.left - bars.right;
                    point.y = metrics.getBounds().height() - bars.top - bars.bottom;
                } else {
                    DisplayMetrics dm = new DisplayMetrics();

                    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    point.x = dm.widthPixels;
                    point.y = dm.heightPixels;
                }
            }
        } catch (Exception e) {
            SdkLog.error("Can't get screen size: " + e.getLocalizedMessage());
        }
        return point;
    }

    public static boolean isActivityReady(Activity activity) {
        boolean isActivityCreated = false;
        try {
            // A window with a decor view counts as ready. Without one, an AppCompatActivity still
            // counts when its lifecycle has reached at least CREATED. Any Throwable, including one
            // from a null activity, is logged and gives false.
            isActivityCreated = activity.getWindow() != null && activity.getWindow().peekDecorView() != null;
            if(!isActivityCreated) {
                if (activity instanceof androidx.appcompat.app.AppCompatActivity) {
                    androidx.appcompat.app.AppCompatActivity appCompatActivity = (androidx.appcompat.app.AppCompatActivity) activity;

                    isActivityCreated =
                            appCompatActivity.getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.CREATED);
                }
            }
        } catch(Throwable e) {
            SdkLog.error(e.getMessage());
        }
        return isActivityCreated;
    }

    /**
     * Returns the rect of the view in window coordinates.
     *
     * @param child view to measure
     */
    public static Rect getWindowRect(View child) {
        int[] location = new int[2];
        child.getLocationInWindow(location);

        // When window location reports 0 on an axis but the view's getX or getY is positive, that
        // value is used instead. getX and getY are offsets from the parent, including translation.
        // Example: location (0, 200) with getX 40 gives left 40.
        if (location[0] == 0 && child.getX() > 0) {
            location[0] = (int) child.getX();
        }
        if (location[1] == 0 && child.getY() > 0) {
            location[1] = (int) child.getY();
        }

        int width = child.getWidth();
        int height = child.getHeight();
        return new Rect(location[0], location[1], width + location[0], height + location[1]);
    }

    /**
     * Returns the rect of the view in screen coordinates.
     */
    public static RectF getScreenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Applies the same zero-location substitution as getWindowRect, using the screen location;
        // the substituted offsets are truncated to whole pixels.
        float left = location[0] == 0 && view.getX() > 0 ? (int) view.getX() : location[0];
        float top = location[1] == 0 && view.getY() > 0 ? (int) view.getY() : location[1];
        float width = view.getWidth();
        float height = view.getHeight();
        return new RectF(left, top, width + left, height + top);
    }

    /**
     * @return view real size (screen size with navigation bar)
     */
    public static Point getRealScreenSize() {
        Point point = new Point();
        try {
            Context context = InspectorManager.getInstance().getCurrentActivity();
            if (context != null) {
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getRealSize(point);
            }
        } catch (Exception e) {
            SdkLog.error("Can't get screen size: " + e.getLocalizedMessage());
        }
        return point;
    }

    /**
     * @return view size without system bars, or the window size if the view has no size
     */
    public static Point getScreenSizeForView(final View view) {
        int view_width = view != null ? view.getWidth() : 0;
        int view_height = view != null ? view.getHeight() : 0;
        int api = Build.VERSION.SDK_INT;


        // A missing view or one with no size yet falls back to the window size. Above API 34 the
        // bars are removed using window insets, and on older versions using the framework's bar
        // background views.
        if (view_width == 0 || view_height == 0) {
            return getWindowSize();
        } else if (api > 34) {
            return getScreenSizeWithInsets(view, view_width, view_height);
        } else {
            return getPointWithoutSystemBars(view, view_width, view_height);
        }
    }

    /**
     * Looks for the framework's status and navigation bar background views inside the given view
     * and subtracts each one found through adjustPointForView, status bar first. Bars that are not
     * found leave the size unchanged.
     */
    public static Point getPointWithoutSystemBars(View view, int view_width, int view_height) {
        View navBar = view != null ? view.findViewById(android.R.id.navigationBarBackground) : null;
        View statusBar = view != null ? view.findViewById(android.R.id.statusBarBackground) : null;

        Point point = new Point(view_width, view_height);

        if (statusBar != null) {
            point = adjustPointForView(point, statusBar);
        }
        if (navBar != null) {
            point = adjustPointForView(point, navBar);
        }
        return point;
    }

    /**
     * For activities that are not action bar activities the size is returned unchanged. Otherwise
     * the top status bar inset and the bottom navigation bar inset are subtracted from the height,
     * the navigation part unless the view's hide-navigation flag is set. Example: 1080x2400 with
     * 63 and 126 gives 1080x2211. Only a bottom navigation inset is taken into account.
     */
    public static Point getScreenSizeWithInsets(View view, int view_width, int view_height) {
        try {
            if (view == null) {
                return new Point(0, 0);
            }
            Activity activity = InspectorManager.getInstance().getCurrentActivity();
            if (activity == null) {
                return new Point(0, 0);
            }

            boolean isActionBarActivity = UiUtils.isActionBarActivity(activity);

            if (!isActionBarActivity) {
                return new Point(view_width, view_height);
            }

            WindowInsets insets = view.getRootWindowInsets();

            int statusBarHeight = 0;
            int navBarHeight = 0;
            if (insets != null) {
                Insets navigationBars = insets.getInsets(WindowInsets.Type.navigationBars());
                if (navigationBars.bottom > 0) {
                    // subtract the navigation bar unless it is hidden
                    boolean hasHideModeOnNavbar = ((view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
                    if (!hasHideModeOnNavbar) {
                        navBarHeight = navigationBars.bottom;
                    }
                }
                statusBarHeight = insets.getInsets(WindowInsets.Type.statusBars()).top;
            }

            view_height -= (navBarHeight + statusBarHeight);

            return new Point(view_width, view_height);

        } catch (Exception e) {
            SdkLog.error("Can't get screen size: " + e.getLocalizedMessage());
        }
        return new Point(view_width, view_height);
    }


    public static int getStatusBarHeightOfDecor(Activity activity) {
        if (activity == null) {
            return 0;
        }
        try {
            // An empty Rect has top 0, so a missing decor view gives 0.
            Rect rectangle = new Rect();
            View chief = activity.getWindow().peekDecorView();
            if (chief != null) {
                rectangle = ViewHelper.getVisibleRect(chief);
            }
            int statusBarHeight = rectangle.top;

            // The top of the rectangle that ViewHelper.getVisibleRect returns for the decor is
            // used as the height; a negative value falls through to 0.
            if (statusBarHeight >= 0) {
                return statusBarHeight;
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    public static boolean isPopupShown() {
        // True when findFocusedPopupView finds a top decor that counts as a popup.
        return findFocusedPopupView() != null;
    }

    /**
     * @return true if the top decor view is not at the origin of the screen
     */
    public static boolean hasTopDecorOffset() {
        Activity activity = InspectorManager.getInstance().getCurrentActivity();
        boolean hasOffset = false;
        if (activity != null) {
            View topDecorView = findTopDecorView(activity, true);
            if (topDecorView == null) {
                return false;
            }
            // Any nonzero screen coordinate from ViewHelper.getScreenLocation means the top decor
            // is offset, for example a dialog window that is not pinned to the top-left corner.
            int[] location = ViewHelper.getScreenLocation(topDecorView);
            if (location[0] != 0 || location[1] != 0) {
                hasOffset = true;
            }
        }
        return hasOffset;
    }

    /**
     * @return top active popup or dialogFragment decor
     */
    public static View findTopDecorView(final Activity topActivity, boolean includeNative) {

        final List<View> rootViews = ViewUtils.getRootViews();

        // Scans from the end of the root list, which is treated as the front window, and returns
        // the first root that qualifies. A native popup decor counts only when includeNative is
        // set. A DialogFragment's root view also counts.
        for (int i = rootViews.size() - 1; i >= 0; i--) {
            View rootView = rootViews.get(i);

            if (includeNative) {
                String className = rootView.getClass().toString();

                if (className.contains("PopupDecorView")) {
                    return rootView;
                }
            }

            if (isInDialogFragment(rootView)) {
                return rootView;
            }

            // A regular decor qualifies when its first child belongs to an activity that has
            // window focus and is not finishing, or when the child's context is not an activity
            // and the root is not tagged "SYNOTOR_VIEW". Activity windows without focus are
            // skipped so that the scan moves to older windows.
            if (rootView.getClass().toString().contains("DecorView") && !rootView.getClass().toString().contains("PopupDecorView")) {
                // Class names containing DecorView are cast to ViewGroup; a class whose name
                // matches but is not a ViewGroup would throw here, and this method does not catch
                // it.
                ViewGroup _rootView = (ViewGroup) rootView;
                View foundView = _rootView.getChildAt(0);
                if (foundView != null && foundView.getContext() != null) {
                    if ((foundView.getContext() instanceof Activity)) {
                        if (((Activity) foundView.getContext()).hasWindowFocus() && !((Activity) foundView.getContext()).isFinishing()) {
                            return rootView;
                        }
                    } else if (!(foundView.getContext() instanceof Activity)) {
                        if (rootView.getTag() == null || !rootView.getTag().equals("SYNOTOR_VIEW")) {
                            return rootView;
                        }
                    }
                }
            }
        }

        // When nothing qualifies, the activity's own decor is returned, which may be null before
        // its content exists.
        return topActivity.getWindow().peekDecorView();
    }

    public static View getTopDecorView(Activity activity) {
        // Same as findTopDecorView but native popup decors are never selected, so the popup itself
        // is not picked as a parent.
        return findTopDecorView(activity, false);
    }

    public static ViewGroup getFrontContentView() {
        ViewGroup group;
        try {
            // Any exception, including the ViewGroup cast inside getContentView, is logged and
            // gives null.
            group = getContentView(getFrontRootView());
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
            group = null;
        }
        return group;
    }

    /**
     * @return content view of the root, or the root itself for action bar activities
     */
    public static ViewGroup getContentView(View rootView) {
        // The result is null when the root or the current activity is missing; otherwise a root
        // that is not a ViewGroup makes the cast throw to the caller.
        ViewGroup group = null;
        if (rootView != null) {
            Activity activity = InspectorManager.getInstance().getCurrentActivity();
            if (activity != null) {
                if (!UiUtils.isActionBarActivity(activity)) {
                    group = rootView.findViewById(android.R.id.content);
                }
                if (group == null) {
                    group = (ViewGroup) rootView;
                }
            }
        }
        return group;
    }

    /**
     * Depth-first search for the first view whose class name contains "DialogLayout", starting
     * with the view itself; null when there is none or the reference is cleared.
     */
    public static View findDialogLayout(WeakReference<View> weakView) {
        View foundView = null;
        try {
            if (weakView.get() != null && weakView.get().getClass().toString().contains("DialogLayout")) {
                return weakView.get();
            }
            if (weakView.get() instanceof ViewGroup) {
                for (int i = 0; weakView.get() != null && i < ((ViewGroup) weakView.get()).getChildCount(); i++) {
                    foundView = findDialogLayout(new WeakReference<>(((ViewGroup) weakView.get()).getChildAt(i)));
                    if (foundView != null) {
                        return foundView;
                    }
                }
                return foundView;
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return foundView;
    }

    public static boolean isSmallView(View foundView) {
        if (foundView != null) {
            // Compares the view's area with 70% of the usable window area. Example: a window of
            // 1080x1920 gives 2,073,600, whose 70% is 1,451,520, so a 1080x1200 view (1,296,000)
            // is small. When the window size is (0, 0), no view is small.
            Point screen = getWindowSize();

            float area = screen.x * screen.y;
            float viewSize = foundView.getWidth() * foundView.getHeight();

            return viewSize < area * 0.7F;
        }

        return false;
    }

    /**
     * Checks three sources in turn and returns true when the root view of any DialogFragment found
     * equals rootView: the support fragment manager's fragments, the framework back stack, and the
     * framework fragment list. Outer failures are logged and give false.
     */
    public static boolean isInDialogFragment(View rootView) {
        try {
            Activity activity = InspectorManager.getInstance().getCurrentActivity();
            if (activity != null) {
                if (activity instanceof FragmentActivity) {
                    List<Fragment> fragmentList = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
                    if (fragmentList != null && !fragmentList.isEmpty()) {
                        for (Fragment fragment : fragmentList) {
                            if (fragment instanceof DialogFragment) {
                                if (fragment.getView() != null) {
                                    if (rootView.equals(fragment.getView().getRootView())) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }

                FragmentManager fragmentManager = activity.getFragmentManager();

                if (fragmentManager == null) {
                    return false;
                }

                // Failures while walking the framework back stack are swallowed on their own so
                // that the framework fragment list is still checked.
                try {
                    for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                        int backStackId = fragmentManager.getBackStackEntryAt(i).getId();
                        android.app.Fragment fragment = fragmentManager.findFragmentById(backStackId);

                        if (fragment instanceof android.app.DialogFragment) {
                            if (fragment.getView() != null) {
                                if (rootView.equals(fragment.getView().getRootView())) {
                                    return true;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }

                List<android.app.Fragment> fragments = fragmentManager.getFragments();
                if (fragments != null && !fragments.isEmpty()) {
                    for (android.app.Fragment fragment : fragments) {
                        if (fragment instanceof android.app.DialogFragment) {
                            if (fragment.getView() != null) {
                                if (rootView.equals(fragment.getView().getRootView())) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return false;
    }

    /**
     * @return first popup view
     */
    public static View findFocusedPopupView() {
        // Returns the top decor when it is a native popup decor, a small DialogFragment root, or
        // contains a DialogLayout. Otherwise the first child's context decides: an Activity, or a
        // ContextWrapper whose base context is an Activity, gives null; any other non-null context
        // gives the top decor. No child gives null.
        Activity activity = InspectorManager.getInstance().getCurrentActivity();
        if (activity != null) {
            View topDecorView = findTopDecorView(activity, true);
            if (topDecorView == null) {
                return null;
            }

            boolean isPopupDecor = topDecorView.getClass().toString().contains("PopupDecorView");
            boolean isSmallDialogFragment = ViewUtils.isSmallView(topDecorView) && isInDialogFragment(topDecorView);
            boolean hasDialogLayout = findDialogLayout(new WeakReference<>(topDecorView)) != null;

            if (isPopupDecor || isSmallDialogFragment || hasDialogLayout) {
                return topDecorView;
            }

            View foundView = ((ViewGroup) topDecorView).getChildAt(0);

            if (foundView != null) {
                if (foundView.getContext() instanceof Activity) {
                    return null;
                } else if (foundView.getContext() instanceof ContextWrapper) {
                    return ((ContextWrapper) foundView.getContext()).getBaseContext() instanceof Activity ? null : topDecorView;
                }
            } else {
                return null;
            }

            return foundView.getContext() != null ? topDecorView : null;
        }
        return null;
    }

    public static Context getAppContext() {
        // Prefers the current activity and falls back to the application context; it is null when
        // neither is available.
        Context context = InspectorManager.getInstance().getCurrentActivity();
        return context != null ? context : ABBI.getApp() != null ? ABBI.getApp().getApplicationContext() : null;
    }

    public static View getFrontRootView() {
        try {
            List<View> rootViews = ViewUtils.getRootViews();
            if (!rootViews.isEmpty()) {
                // The last root in the list is treated as the front window, matching the end-first
                // scan in findTopDecorView. getRootViews never returns null, so only an exception
                // leads to the log line.
                return rootViews.get(rootViews.size() - 1);
            }
        } catch (Exception e) {
            SdkLog.error("failed to getFrontRootView " + e.getMessage());
        }
        return null;
    }

    /**
     * Climbs from sourceView until the parent is null, the parent's class name contains DecorView,
     * or the current view's class name contains DialogLayout, and returns that view. A parent that
     * is not a View ends the climb through the cast failure. A null sourceView throws to the
     * caller.
     */
    public static View findRootDialogView(View sourceView) {
        View root = sourceView;

        while (true) {
            if (root.getParent() == null) break;

            //Safe way to break
            if (root.getParent().getClass().toString().contains("DecorView") || root.getClass().toString().contains("DialogLayout")) {
                break;
            }
            try {
                root = (View) root.getParent();
            } catch (Exception exc) {
                break;
            }
        }
        return root;
    }

    public static List<View> getRootViews() {
        List<View> rootViews = null;
        try {
            // Reads the window manager's global list of root views by reflection; on failure the
            // list stays null and only the decor fallback below can add a view.
            Class<?> wmgCls = Class.forName("android.view.WindowManagerGlobal");
            Method getInstance = wmgCls.getMethod("getInstance");
            Object wmg = getInstance.invoke(null);
            rootViews = getViewsList(wmgCls, wmg);
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }

        List<View> validRootViews = new ArrayList<>();

        if (rootViews != null) {

            int minWidthPercent;
            int minHeightPercent;


            FeatureFlags peekConfig = InspectorManager.getInstance().getSdkConfigOrNull();
            if (peekConfig != null) {
                minWidthPercent = peekConfig.getMinWidthPercent();
                minHeightPercent = peekConfig.getMinHeightPercent();
            } else {
                minWidthPercent = 20;
                minHeightPercent = 20;
            }

            Point windowSize = getWindowSize();
            // The minimum size is a percentage of the window size, 20% on each axis when there is
            // no config. Example: a 1080x1920 window gives 216 by 384, and a root qualifies when
            // it is wider than 216 or taller than 384.
            int minWidth = windowSize.x * minWidthPercent / 100;
            int minHeight = windowSize.y * minHeightPercent / 100;

            for (View rootView : rootViews) {
                try {
                    if (rootView instanceof ViewGroup &&
                            ((ViewGroup) rootView).getChildCount() > 0) {
                        View foundView = ((ViewGroup) rootView).getChildAt(0);

                        // Roots whose first child belongs to an activity that is finishing are
                        // dropped.
                        if (foundView.getContext() instanceof Activity && ((Activity) foundView.getContext()).isFinishing()) {
                            continue;
                        }

                    }

                    if (rootView.getWidth() > minWidth || rootView.getHeight() > minHeight) {
                        // getDeclaredField looks only at the root's own class. Roots without an
                        // mWindow field throw and are handled in the catch block, and roots with a
                        // null window are left out.
                        Field mWindowField = rootView.getClass().getDeclaredField("mWindow");
                        mWindowField.setAccessible(true);
                        Window foundWindow = (Window) mWindowField.get(rootView);
                        if (foundWindow != null) {
                            validRootViews.add(rootView);
                        }
                    }
                } catch (Exception e) {
                    try {
                        // Roots that failed the check above are still kept when their first
                        // child's class name contains PopupBackgroundView.
                        if (rootView instanceof ViewGroup && ((ViewGroup) rootView).getChildCount() > 0) {

                            View child = ((ViewGroup) rootView).getChildAt(0);

                            if (child.getClass().toString().contains("PopupBackgroundView")) {
                                validRootViews.add(rootView);
                            }
                        }
                    } catch (Exception exception) {
                        SdkLog.error("Failed to get root " + exception.getMessage());
                    }
                }
            }
        }

        try {
            Activity activity = InspectorManager.getInstance().getCurrentActivity();
            // When no root qualified, the current activity's decor, if it exists and the activity
            // is not finishing, becomes the only entry, so callers get an empty list only when
            // that also fails.
            if (validRootViews.isEmpty()
                    && activity != null && !activity.isFinishing()) {

                View decorView = activity.getWindow().peekDecorView();
                if (decorView != null) {
                    validRootViews.add(decorView);
                }

            }

        } catch (Exception e) {
            SdkLog.error("failed to add decorView " + e.getMessage());
        }

        return validRootViews;
    }


    public static Activity getActivityFromView(View view) {
        // Unwraps ContextWrapper layers until an Activity is found; a chain that ends in a
        // non-wrapper context gives null.
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static Comparator<TimedItem> getDescendingTimeComparator() {
        return new Comparator<TimedItem>() {
            @Override
            public int compare(TimedItem item1, TimedItem item2) {
                // Newest first: timestamps 9 and 5 sort as 9, then 5. Long.compare avoids the
                // overflow that subtracting two long values could cause.
                return Long.compare(item2.getTimestamp(), item1.getTimestamp());
            }
        };
    }

    public static Comparator<String> getNumericStringComparator() {
        return new Comparator<String>() {
            @Override
            public int compare(String stringValue1, String stringValue2) {
                // Compares by integer value, so "9" sorts before "10", unlike plain string order.
                // A non-numeric string makes parseInt throw NumberFormatException out of the sort.
                int val1 = Integer.parseInt(stringValue1);
                int val2 = Integer.parseInt(stringValue2);
                if (val1 == val2) {
                    return 0;
                } else if (val1 > val2) {
                    return 1;
                } else {
                    return -1;
                }
            }
        };
    }

    /**
     * Follows three private links: TextView.mEditor, then Editor.mInputContentType, then its
     * onEditorActionListener. The result is null when the content type has not been created or
     * when a listed reflection exception or an Error is caught and logged.
     */
    public static TextView.OnEditorActionListener getOnEditorActionListener2(EditText editText) {
        TextView.OnEditorActionListener onEditorActionListener = null;
        try {

            Field field = Class.forName("android.widget.TextView").getDeclaredField("mEditor");
            Object editor = null;
            if (field != null) {
                field.setAccessible(true);
                editor = field.get(editText);
            }

            field = Class.forName("android.widget.Editor").getDeclaredField("mInputContentType");
            Object contentType = null;
            if (field != null) {
                field.setAccessible(true);
                contentType = field.get(editor);
            }

            field = Class.forName("android.widget.Editor$InputContentType").getDeclaredField("onEditorActionListener");

            if (field != null && contentType != null) {
                field.setAccessible(true);
                onEditorActionListener = (TextView.OnEditorActionListener) field.get(contentType);
            }


        } catch (NoSuchFieldException ex) {
            SdkLog.error("getOnEditorActionListener() No Such Field. " + ex.getMessage());
        } catch (IllegalAccessException ex) {
            SdkLog.error("getOnEditorActionListener() Illegal Access. " + ex.getMessage());
        } catch (ClassNotFoundException ex) {
            SdkLog.error("getOnEditorActionListener() Class Not Found. " + ex.getMessage());
        } catch (Error err) {
            SdkLog.error("getOnEditorActionListener error " + err.getMessage());
        }
        return onEditorActionListener;
    }

    /**
     * Reads mOnFocusChangeListener from the view's ListenerInfo; null when the view has no
     * ListenerInfo or reflection fails.
     */
    public static View.OnFocusChangeListener getOnFocusChangeListener(View view) {
        try {
            Object obj = getListenerInfo(view);
            if (obj != null) {
                Field field = obj.getClass().getDeclaredField("mOnFocusChangeListener");
                field.setAccessible(true);
                return (View.OnFocusChangeListener) field.get(obj);
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return null;
    }


    /**
     * Reads the same ListenerInfo field that setTouchListenerSafely writes, so it sees listeners
     * set either way; null when there is no ListenerInfo or reflection fails.
     */
    public static View.OnTouchListener getOnTouchListener2(View view) {
        Object obj;
        try {
            obj = getListenerInfo(view);
            Field field = Class.forName("android.view.View$ListenerInfo").getDeclaredField("mOnTouchListener");
            if (field != null && obj != null) {
                field.setAccessible(true);
                return ((View.OnTouchListener) field.get(obj));
            }
        } catch (NoSuchFieldException ex) {
            SdkLog.error("getOnTouchListener() No Such Field. " + ex.getMessage());
        } catch (IllegalAccessException ex) {
            SdkLog.error("getOnTouchListener() Illegal Access. " + ex.getMessage());
        } catch (ClassNotFoundException ex) {
            SdkLog.error("getOnTouchListener() Class Not Found. " + ex.getMessage());
        }
        return null;
    }

    public static Window.Callback getWindowCallback(View view) {
        try {
            //Window callback
            Field field = view.getClass().getDeclaredField("mWindow");
            field.setAccessible(true);
            Window window = (Window) field.get(view);
            if (window != null) {
                return window.getCallback();
            }

        } catch (Exception e) {
            // Views whose class does not declare mWindow are expected here, so
            // NoSuchFieldException returns null without a log entry, while other failures are
            // logged.
            if (!(e instanceof NoSuchFieldException)) {
                SdkLog.error(e.getMessage());
            }
        }
        return null;
    }
}
