/*
 * Lets the user tap a view on screen to capture it as an element and then opens the widget editor
 * for it. When the state registers, it starts the presenter and, on a hybrid screen with an
 * inspectable view, lays a full-screen touch-catching layout over the app. A down touch finds the
 * view under the finger and asks ElementInspector for the element at that point. On a result the
 * overlay is removed and the selection goes to the presenter. showForView and onRefresh work out
 * the element's text and rectangle, and showWithTemplate builds the widget config, may take a
 * screenshot, and schedules a WidgetEditState. Unregistering or switching to JS-only mode stops
 * the presenter and takes the overlay away.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Overlay that lets the user tap a view on screen to capture it as an element.
 */

public class ElementCaptureOverlay extends EditorState implements CapturePresenter.Callback, CaptureListener {

    /**
     * Null until createOverlay runs with a current activity; each call replaces it with a new
     * layout.
     */
    public RelativeLayout overlayLayout;
    public String templateId;
    /**
     * When true, showWithTemplate builds the config from the template named by templateId and
     * opens no editor if that template or its config is missing.
     */
    public boolean useTemplate = false;
    /**
     * Screenshot bytes keyed by templateId, or by "1" when templateId is empty; the same map goes
     * to every WidgetEditState this state schedules.
     */
    public HashMap<String, byte[]> screenshots = new HashMap<>();
    /**
     * Started in registerBus and stopped in unregisterBus, where its callback is also cleared.
     */
    public CapturePresenter presenter = new CapturePresenterImpl(this);

    public ElementCaptureOverlay(final SdkSession sdk) {
        super(sdk);
    }

    public ElementCaptureOverlay(final SdkSession sdk, String templateId, boolean useTemplate) {
        super(sdk);
        this.templateId = templateId;
        this.useTemplate = useTemplate;
    }

    @Override
    public void onDismiss()
    {
        super.onDismiss();
        // Dismissing this state always returns to browsing.
        scheduleAction( new BrowseState(sdk));
    }

    @Override
    public void registerBus() {
        super.registerBus();
        // The presenter starts even when the state is not enabled; only the overlay, listeners and
        // status depend on isEnabled.
        presenter.start();
        if(isEnabled()) {
            // The overlay is only added for hybrid screens with inspectable content; on other
            // screens capture goes through the tracker listeners alone.
            if(canShowOverlay()) {
                createOverlay();
            }
            sdk.getTracker().addTrackerListener((TrackerListener) this);
            sdk.getTracker().addCaptureListener((CaptureListener) this);
            updateStatus(StatusBar.create(false, "Capturing Element", true));
        }
    }

    @Override
    public void unregisterBus() {
        super.unregisterBus();
        presenter.stop();
        presenter.setCallback((CapturePresenter.Callback) null);
        // The overlay leaves with the state, so it takes no more touches from the app.
        if (overlayLayout != null && overlayLayout.getParent() != null) {
            ((ViewGroup) overlayLayout.getParent()).removeView(overlayLayout);
        }
    }

    public final void createOverlay() {

        final Activity activity = SdkManager.getInstance().getCurrentActivity();
        // With no current activity no overlay is made, and overlayLayout keeps whatever it held
        // before.
        if(activity == null) {
            return;
        }

        overlayLayout = new RelativeLayout(activity);
        overlayLayout.setTag("SYNOTOR_VIEW");

        // A failure to force left-to-right layout is only logged, and the overlay is still built.
        try {
            overlayLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        catch(Throwable e) {
            Logger.error(e.getMessage());
        }

        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        try {
            layoutParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        catch(Throwable e) {
            Logger.error(e.getMessage());
        }
        overlayLayout.setLayoutParams(layoutParams);
        overlayLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {

                try {
                    // Only the down event starts a lookup; the later events of the gesture return
                    // false.
                    if (event.getAction() != MotionEvent.ACTION_DOWN)
                        return false;

                    // Screen coordinates, as the view lookup and the view's screen location use.
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();

                    // Find the view under the touch point
                    View current = ViewUtils.getRootView(activity);
                    final View clickedView = current != null ? ViewFinder.findViewAt(new WeakReference<ViewGroup>((ViewGroup) current), x, y) : null;
                    if (clickedView != null) {
                        if (ElementInspector.getInstance().canInspect(clickedView)) {
                            int[] windowPosition = ViewPosition.getLocationOnScreen(clickedView);
                            // The inspector wants coordinates relative to the tapped view, e.g. a
                            // touch at (500, 800) on a view at (100, 300) becomes (400, 500).
                            final int relX = x - windowPosition[0];
                            final int relY = y - windowPosition[1];

                            ElementInspector.getInstance().findElementAt(relX, relY, clickedView, new ElementInspector.ElementCallback() {
                                @Override
                                public void onNoElement() {
                                    // With no element the overlay is removed and nothing is passed
                                    // to the presenter.
                                    if (overlayLayout.getParent() != null) {
                                        ((ViewGroup) overlayLayout.getParent()).removeView(overlayLayout);
                                    }
                                }

                                @Override
                                public void onElementResult(ElementInfo element) {
                                    if (overlayLayout.getParent() != null) {
                                        ((ViewGroup) overlayLayout.getParent()).removeView(overlayLayout);
                                    }
                                    ActionDescription action = new ActionDescription();
                                    action.setElement(element);
                                    presenter.handleSelection(clickedView, action, x, y, false);

                                }
                            });

                        }
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }

                // The down touch is consumed even when no view or element is found or an exception
                // was logged, so it never reaches the app's views underneath.
                return true;
            }
        });

        // The content view is preferred and the decor view is the fallback; if both are null the
        // overlay is built but not attached.
        ViewGroup parent = (ViewGroup) ViewUtils.getContentView();
        if(parent == null) {
            parent = (ViewGroup) ViewUtils.getDecorView();
        }
        if(parent != null) {
            // Appended, so the overlay lies above the app's views and takes their touches.
            parent.addView(overlayLayout);
        }
    }

    public final boolean canShowOverlay()
    {
        try {
            boolean canShow = false;
            // Returns true only on a hybrid screen whose content view is a ViewGroup holding an
            // inspectable view; any exception yields false.
            if( ViewUtils.isHybridScreen()) {
                View current = ViewUtils.getContentView();
                if(current instanceof ViewGroup) {
                    canShow = ElementInspector.getInstance().hasInspectableView( (ViewGroup) current );
                }
            }
            return canShow;
        }
        catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return false;
    }

    @Override
    public void showForView(ActionDescription action, View view) {

        // A null action opens nothing.
        if(action == null) {
            return;
        }

        ElementInfo element = action.getElement();

        // The element's text wins; without an element the view's own text is used, and a null
        // result becomes "" at the call below.
        String text = element != null ? element.getText() : ViewUtils.getText(view);
        RectF elementRect;

        // An element rect is relative to its view, so it is shifted by the view's bounds, e.g.
        // view left 100, top 200 and element (10, 20, 60, 50) give (110, 220, 160, 250).
        if(element == null || !ViewUtils.isHybridScreen()) {
            elementRect = ViewUtils.getBounds(view);
        }
        else {
            RectF children = action.getElement().getRect();
            RectF viewBounds = ViewUtils.getBounds(view);
            elementRect = new RectF(
                    viewBounds.left + children.left,
                    viewBounds.top + children.top,
                    viewBounds.left + children.right,
                    viewBounds.top + children.bottom
            );
        }
        showWithTemplate(action, text != null ? text : "", elementRect);
    }

    public final void showWithTemplate(final ActionDescription action, final String text, RectF elementRect) {
        try {

            WidgetConfig config;
            final String resultText;
            final int captureType;
            if (useTemplate) {
                Template template = TemplateRepository.getInstance().getTemplate(templateId);
                // A null templateId or unknown template leaves no config, and the method returns
                // without scheduling the editor.
                WidgetConfig templateConfig = templateId != null && template != null ? template.getConfig(): null;
                if (templateConfig == null) {
                    return;
                }
                config = new WidgetConfig(templateConfig);
                config.setAction(action);
                // With a template, the config's title replaces the captured text.
                resultText = config.getTitle();
                captureType = 3;
            } else {
                config = new WidgetConfig();
                config.setAction(action);
                resultText = text;
                captureType = 0;
            }

            SdkSettings settings = SdkManager.getInstance().getSettings();
            // With no settings or a capture background mode of "off", the editor opens at once
            // without a screenshot.
            if (settings == null || settings.getCaptureBackgroundMode().equals("off")) {
                scheduleAction(new WidgetEditState(sdk, action.getId().toString(), resultText, captureType, config, screenshots));
            } else {
                // Take a screenshot of the element area before opening the editor
                ImageHelper.captureScreenshot(elementRect, new ImageHelper.ScreenshotCallback() {
                    @Override
                    public void onResult(byte[] data) {
                        screenshots.put(TextUtils.isEmpty(templateId) ?  "1" : templateId, data);
                        // In screenshot mode the editor is scheduled only once the screenshot
                        // callback delivers its data.
                        scheduleAction(new WidgetEditState(sdk, action.getId().toString(), resultText, captureType, config, screenshots));
                    }
                });
            }
        }
        catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Capture results, content changes and cancel need no handling in this state.
     */
    @Override
    public void onElementsCaptured(ArrayList<CaptureItem> list, HashMap<String, byte[]> screenshots) {

    }

    @Override
    public void onContentChanged() {
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onModeChanged(boolean jsOnly)
    {
        super.onModeChanged(jsOnly);
        updateStatus(StatusBar.forMode(jsOnly));
        // JS-only mode stops the presenter and detaches the overlay; leaving it builds a fresh
        // overlay when allowed and restarts the presenter.
        if(jsOnly) {
            presenter.stop();
            if(overlayLayout != null) {
                if (overlayLayout.getParent() != null) {
                    ((ViewGroup) overlayLayout.getParent()).removeView(overlayLayout);
                }
            }
        }
        else {
            if(canShowOverlay()) {
                createOverlay();
            }
            presenter.start();
        }
    }

    @Override
    public void onCaptureRequested() {
        // A capture request only updates the status bar here.
        updateStatus(StatusBar.create(true, "Capturing Element", true));

    }

    @Override
    public void onRefresh() {

        super.onRefresh();
        // On a hybrid screen a refresh returns to browsing; elsewhere the tracker's last event is
        // opened in the editor.
        if(ViewUtils.isHybridScreen()) {
            scheduleAction(new BrowseState(sdk));
        } else {
            CapturedEvent lastEvent = sdk.getTracker().getLastEvent();
            // Nothing opens when there is no event or description, or when the event has no view
            // and its description is not capturable.
            if (lastEvent == null ||
                    lastEvent.getDescription() == null ||
                    (lastEvent.getCurrentView() == null && !lastEvent.getDescription().isCapturable())) {
                return;
            }
            String text;
            RectF elementRect;
            // An element's own text and rect are used as they are; otherwise the view's text and
            // bounds, or "" and an empty RectF when there is no view.
            if (lastEvent.getDescription() != null && lastEvent.getDescription().getElement() != null) {
                text = lastEvent.getDescription().getElement().getText();
                elementRect = lastEvent.getDescription().getElement().getRect();
            } else {
                text = lastEvent.getCurrentView() != null ? ViewUtils.getText(lastEvent.getCurrentView()) : "";
                elementRect = lastEvent.getCurrentView() != null ? ViewUtils.getBounds(lastEvent.getCurrentView()) : new RectF();
            }
            showWithTemplate(lastEvent.getDescription(), text, elementRect);
        }
    }

    /**
     * Hiding and showing need no handling in this state.
     */
    @Override
    public void onHide() {

    }

    @Override
    public void onShow() {

    }
}
