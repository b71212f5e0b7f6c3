/*
 * Shows an editing panel whose two action buttons let the user discard or save all edits. The
 * constructor builds both actions, turns them into an actions layout and attaches it to the
 * panel's container when one exists. Each click handler first ends the panel and then calls the
 * matching listener method. The overrides give the panel its round home button, its "EDITING"
 * title and a fixed mode value, and make adding a tab do nothing.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a panel to the user, allowing them to save/discard edits
 */

public class EditingPanel extends PromotionPanel {

    public interface EditingPanelListener extends PromotionPanel.Listener {
        void onDiscardEdits();
        void onSaveAllEdits();
    }

    /**
     * Kept apart from the copy passed to the superclass; the click handlers read it when clicked,
     * so it may be null then and is checked first.
     */
    public EditingPanelListener listener;

    public EditingPanel(Context context, WMPromotionObject promotionObject, EditingPanelListener listener, boolean allowTabs) {
        super(context, promotionObject, listener, allowTabs);
        this.listener = listener;

        List<ActionPanel.Action> actions = new ArrayList<>();

        //-----------------------------------------------------------
        //				 			DISCARD EDITS
        //-----------------------------------------------------------

        actions.add(new ActionPanel.Action("DISCARD EDITS", ImageAssets.discardEditsUrl, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel closes before the listener hears of the discard.
                close();
                if(EditingPanel.this.listener != null) {
                    EditingPanel.this.listener.onDiscardEdits();
                }
            }
        }));

        //-----------------------------------------------------------
        //				 			SAVE ALL EDITS
        //-----------------------------------------------------------

        actions.add(new ActionPanel.Action("SAVE ALL EDITS", ImageAssets.saveEditsUrl, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving ends the panel through finish(false) rather than close(), and does so
                // before the listener is told.
                finish(false);
                if(EditingPanel.this.listener != null) {
                    EditingPanel.this.listener.onSaveAllEdits();
                }
            }
        }));

        // Without a container the layout is still built and stored but never shown.
        actionsLayout = createActionsLayout(context, actions);
        if(container != null) {
            container.addView(actionsLayout);
        }
    }

    @Override
    public ImageView createHomeButton(Context context) {
        ImageView homeButton = new ImageView(context);
        // The icon gets 1dp of padding inside an oval background filled with the button background
        // colour.
        int padding = ViewUtils.dpToPx(1);
        ImageHelper.loadImage(padding, ImageAssets.homeIconUrl, homeButton);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.parseColor(Colors.buttonBackground));
        ViewUtils.setBackground(homeButton, drawable);
        homeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return homeButton;
    }

    @Override
    public String getMainTitle() {
        return "EDITING";
    }

    @Override
    public int getMode() {
        return 1;
    }

    /**
     * Empty override, so tab requests leave this panel unchanged.
     */
    @Override
    public void addTab(int imageRes, String name)
    {

    }

}
