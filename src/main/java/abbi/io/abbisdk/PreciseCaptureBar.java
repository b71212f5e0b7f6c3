/*
 * Builds a rounded white horizontal bar of six square icon buttons for region capture. Each icon
 * is loaded asynchronously from an image URL, and each button is kept in the buttons map under a
 * key. Every button starts hidden, and two setters reveal subsets. setPreciseCaptureButtonsState
 * drives cancel, confirm and the two precise buttons from a capture mode, and
 * setPreciseCaptureLevelsState drives the level up and down pair from a capture phase. Each setter
 * resets only its own group, chosen by whether the key begins with "level". Cancel, start-precise
 * and confirm clicks go to the PreciseCaptureListener, and level clicks go to the BubbleListener
 * controller.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import java.util.HashMap;
import java.util.Map;

// bar (embedded in bubble) that hosts
// - precise capture
// - interactive layers capture
public class PreciseCaptureBar extends LinearLayout {

    /**
     * Keys also mark groups: the setters treat any key beginning with "level" as a level button,
     * so renaming these two changes which setter controls them.
     */
    public static String levelUpKey = "levelUp";
    public static String levelDownKey = "levelDown";
    public static String startPreciseKey = "startPrecise";
    public static String startPreciseGreyedKey = "startPreciseGreyed";
    public static String cancelKey = "x";
    public static String vKey = "v";

    /**
     * HashMap iteration order is unspecified; the on-screen order of the buttons comes from the
     * addView calls below, not from this map.
     */
    public HashMap<String, ImageButton> buttons = new HashMap<>();
    public PreciseCaptureListener listener;
    public BubbleLayout.BubbleListener controller;

    public PreciseCaptureBar(Context context, BubbleLayout.BubbleListener controller, int heightDp, int horizontalMarginDp) {
        super(context);

        // This pixel height sets both the bar's height and each button's width and height, so the
        // buttons are square.
        int height = ViewUtils.dpToPx(heightDp);

        this.controller = controller;
        this.setClickable(false);
        this.setFocusable(false);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
        params.leftMargin = ViewUtils.dpToPx(horizontalMarginDp);
        params.rightMargin = ViewUtils.dpToPx(horizontalMarginDp);
        setLayoutParams(params);

        try {
            // Forcing left-to-right keeps the button order the same under right-to-left locales;
            // if the call throws, the error is only logged and construction continues.
            setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        } catch (Throwable t) {
            SdkLog.error(t.getMessage());
        }

        setOrientation(LinearLayout.HORIZONTAL);
        ViewCompat.setElevation(this, 12.0f);
        GradientDrawable gd = new GradientDrawable();
        // A 100px radius fully rounds the ends whenever the bar is under 200px tall.
        gd.setCornerRadius(100.0f);
        gd.setColor(Color.WHITE);
        ViewUtils.applyBackground(this, gd);

        // One LayoutParams instance is shared by all six buttons in the styling loop below.
        LinearLayout.LayoutParams paramsButtons = new LinearLayout.LayoutParams(height, height);

        ImageButton cancel = new ImageButton(context);
        // The loaded bitmap is applied only if getView still returns a view; the same pattern
        // repeats for each button.
        ImageCallback callback = new ImageCallback<ImageView>(cancel) {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                ImageView view = getView();
                if (view != null) {
                    view.setImageBitmap(bitmap);
                }
            }
        };
        ImageLoader2.getInstance().load(ImageUrls.captureRegionCancelUrl, callback);
            // The listener is read when the button is clicked, so one set later through
            // setPreciseCaptureListener still receives the click.
            cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        buttons.put(cancelKey, cancel);

        addView(cancel);

        ImageButton startPrecise = new ImageButton(context);
        callback = new ImageCallback<ImageView>(startPrecise) {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                ImageView view = getView();
                if (view != null) {
                    view.setImageBitmap(bitmap);
                }
            }
        };
        ImageLoader2.getInstance().load(ImageUrls.preciseIconActiveUrl, callback);
        startPrecise.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onStartPrecise();
                }
            }
        });

        buttons.put(startPreciseKey, startPrecise);
        addView(startPrecise);

        ImageButton startPreciseGreyed = new ImageButton(context);
        callback = new ImageCallback<ImageView>(startPreciseGreyed) {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                ImageView view = getView();
                if (view != null) {
                    view.setImageBitmap(bitmap);
                }
            }
        };
        ImageLoader2.getInstance().load(ImageUrls.preciseIconInactiveUrl, callback);
        // The greyed variant has an empty handler, so tapping it does nothing.
        startPreciseGreyed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        buttons.put(startPreciseGreyedKey, startPreciseGreyed);
        addView(startPreciseGreyed);

        ImageButton levelDown = new ImageButton(context);
        callback = new ImageCallback<ImageView>(levelDown) {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                ImageView view = getView();
                if (view != null) {
                    view.setImageBitmap(bitmap);
                }
            }
        };
        ImageLoader2.getInstance().load(ImageUrls.captureRegionNarrowUrl, callback);
        // Narrowing calls the controller's secondary action; the expand button below calls its
        // primary action.
        levelDown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null) {
                    controller.onSecondaryAction();
                }
            }
        });

        buttons.put(levelDownKey, levelDown);
        addView(levelDown);

        ImageButton levelUp = new ImageButton(context);
        callback = new ImageCallback<ImageView>(levelUp) {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                ImageView view = getView();
                if (view != null) {
                    view.setImageBitmap(bitmap);
                }
            }
        };
        ImageLoader2.getInstance().load(ImageUrls.captureRegionExpandUrl, callback);
        levelUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null) {
                    controller.onPrimaryAction();
                }
            }
        });

        buttons.put(levelUpKey, levelUp);
        addView(levelUp);

        ImageButton v = new ImageButton(context);
        callback = new ImageCallback<ImageView>(v) {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                ImageView view = getView();
                if (view != null) {
                    view.setImageBitmap(bitmap);
                }
            }
        };
        ImageLoader2.getInstance().load(ImageUrls.captureRegionConfirmUrl, callback);
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onVKey();
                }
            }
        });

        buttons.put(vKey, v);
        addView(v);

        // Styling runs after all six buttons are added. Background resource 0 removes the default
        // button background, and GONE hides each button until a setter shows it.
        for (Map.Entry<String, ImageButton> entry: buttons.entrySet()) {
            entry.getValue().setScaleType(ImageView.ScaleType.CENTER);
            entry.getValue().setLayoutParams(paramsButtons);
            entry.getValue().setBackgroundResource(0);
            entry.getValue().setVisibility(GONE);
        }
    }

    /**
     * Mode 8 shows start-precise; 9 shows greyed and cancel; 10 shows greyed only; 11 shows cancel
     * and confirm; any other value leaves all four hidden. Mode 0 does not change the bar's own
     * visibility, so it neither shows nor hides the bar.
     */
    public void setPreciseCaptureButtonsState(int capture_mode) {
        if (capture_mode != 0) {
            setVisibility(VISIBLE);
        }

        // The reset comes first so a mode change drops earlier buttons: going from 9 to 11 hides
        // the greyed button, then shows cancel and confirm.
        for (Map.Entry<String, ImageButton> entry: buttons.entrySet()) {
            if (!entry.getKey().startsWith("level")) {
                entry.getValue().setVisibility(GONE);
            }
        }

        switch (capture_mode) {
            case 8: {
                if (buttons.get(startPreciseKey) != null) {
                    buttons.get(startPreciseKey).setVisibility(VISIBLE);
                }
                break;
            }
            case 9: {
                if (buttons.get(startPreciseGreyedKey) != null) {
                    buttons.get(startPreciseGreyedKey).setVisibility(VISIBLE);
                }
                if (buttons.get(cancelKey) != null) {
                    buttons.get(cancelKey).setVisibility(VISIBLE);
                }
                break;
            }
            case 10: {
                if (buttons.get(startPreciseGreyedKey) != null) {
                    buttons.get(startPreciseGreyedKey).setVisibility(VISIBLE);
                }
                break;
            }
            case 11:
                if (buttons.get(cancelKey) != null) {
                    buttons.get(cancelKey).setVisibility(VISIBLE);
                }
                if (buttons.get(vKey) != null) {
                    buttons.get(vKey).setVisibility(VISIBLE);
                }
                break;
        }
    }

    /**
     * Phase 5 shows level up only, 6 shows both, 7 shows level down only, and any other phase
     * shows neither.
     */
    public void setPreciseCaptureLevelsState(int capturePhase) {
        for (Map.Entry<String, ImageButton> entry: buttons.entrySet()) {
            if (entry.getKey().startsWith("level")) {
                entry.getValue().setVisibility(GONE);
            }
        }

        // Phase 4 does not make the bar visible, but it does not hide it either.
        if (capturePhase != 4) {
            setVisibility(View.VISIBLE);
        }

        switch(capturePhase) {
            case 6: {
                if (buttons.get(levelUpKey) != null) {
                    buttons.get(levelUpKey).setVisibility(VISIBLE);
                }
                if (buttons.get(levelDownKey) != null) {
                    buttons.get(levelDownKey).setVisibility(VISIBLE);
                }
                break;
            }
            case 5: {
                if (buttons.get(levelUpKey) != null) {
                    buttons.get(levelUpKey).setVisibility(VISIBLE);
                }
                break;
            }
            case 7: {
                if (buttons.get(levelDownKey) != null) {
                    buttons.get(levelDownKey).setVisibility(VISIBLE);
                }
                break;
            }
        }
    }

    public void setPreciseCaptureListener(PreciseCaptureListener l) {
        listener = l;
    }
}
