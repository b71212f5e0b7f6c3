/*
 * Holds a layout's style JSON, its position and an ordered list of Step widgets. An instance can
 * be built from layout JSON, copied from another layout, or serialized back to JSON. When built
 * from JSON, the widget keys are sorted by a comparator from ViewUtils and each entry becomes a
 * Step through StepFactory.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * A layout style together with its ordered widgets.
 */

public class WidgetLayout {

    public JSONObject style;
    public List<Step> widgets;
    public int position;


    /**
     * Each Step is copied through its copy constructor, but the style object is shared with the
     * source. A null widget list becomes an empty one.
     */
    public WidgetLayout(WidgetLayout wl) {
        style = wl.getStyle();
        position = wl.position;
        widgets = new ArrayList<>();
        if (wl.getWidgets() != null) {
            for (int i = 0; i < wl.getWidgets().size(); i++) {
                Step tmpStep = wl.getWidgets().get(i);
                widgets.add(new Step(tmpStep));
            }
        }
    }

    public List<Step> getWidgets() {
        return widgets;
    }

    /**
     * Stores the given list itself, without copying it.
     */
    public WidgetLayout(JSONObject style, List<Step> widgets, int position) {
        this.style = style;
        this.widgets = widgets;
        this.position = position;
    }

    public WidgetLayout(JSONObject layout, String containerSelector, String pos) {
        // Parsed first, so a null or non-numeric pos throws before any other field is set.
        this.position = Integer.parseInt(pos);
        this.style = layout.optJSONObject("style");
        widgets = new ArrayList<>();
        JSONObject widgetItems = layout.optJSONObject("widgets");

        // A missing or empty widgets object leaves an empty list.
        if (widgetItems == null || widgetItems.length() == 0) {
            return;
        }

        ArrayList<String> widgetKeys = new ArrayList<>();
        Iterator<String> iter = widgetItems.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if (key != null) {
                widgetKeys.add(key);
            }
        }
        // JSONObject key order is not defined, so sorting fixes the order of the widgets.
        Collections.sort(widgetKeys, ViewUtils.getWidgetComparator());

        for (String key : widgetKeys) {
            try {
                // A widget that fails to build is logged and skipped, so the list can be shorter
                // than the number of keys.
                widgets.add(StepFactory.createStep(widgetItems.getJSONObject(key), containerSelector));
            } catch (Exception e) {
                SynoTorLog.error("Can't add widget object from JSON - " + e.getMessage());
            }
        }
    }


    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // With a null style, org.json adds no style key.
            json.put("style", style);

            if (widgets != null) {

                JSONObject widgetsJson = new JSONObject();

                for (int i = 0; i < widgets.size(); i++) {
                    // Keys are renumbered from 0 in list order. Example: widgets read from keys
                    // "3" and "7" are written as "0" and "1".
                    widgetsJson.put(String.valueOf(i), widgets.get(i).toJson());
                }

                json.put("widgets", widgetsJson);
            }

        } catch (Exception e) {
            // On failure, the JSON built so far is still returned.
            SynoTorLog.error("Exception: " + e.getMessage());
        }

        return json;
    }

    public JSONObject getStyle() {
        return style;
    }

}
