/*
 * Step that holds a group type and an ordered list of child steps parsed from a widgets JSON
 * object, and writes both back in toJson. Children are built through StepFactory in sorted key
 * order, and toJson renumbers them by list position.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class WidgetGroup extends Step {
    public String groupType;
    public List<Step> widgets;

    public WidgetGroup(JSONObject object, String experienceKey) {
        super(object, experienceKey);
        groupType = object.optString("groupType");
        JSONObject widgetsObject = object.optJSONObject("widgets");
        // With no widgets object, or an empty one, widgets stays null and toJson leaves out the
        // widgets key.
        if (widgetsObject != null && widgetsObject.length() != 0) {
            widgets = new ArrayList<>();
            ArrayList<String> keys = new ArrayList<>();
            for (Iterator<String> it = widgetsObject.keys(); it.hasNext();) {
                String key = it.next();
                if (key != null) {
                    keys.add(key);
                }
            }
            // JSON object keys have no defined order, so they are sorted with
            // ViewUtils.keyComparator to fix the widget order.
            Collections.sort(keys, ViewUtils.keyComparator());
            for (String key: keys) {
                try {
                    JSONObject stepObject = widgetsObject.getJSONObject(key);
                    widgets.add(StepFactory.create(stepObject, experienceKey));
                } catch (Exception e) {
                    // A child that fails to parse is skipped, so later children move up in the
                    // list.
                    SdkLog.error("Can't add widget object from JSON - " + e.getMessage());
                }

            }
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            if (widgets != null) {
                JSONObject widgetsObj = new JSONObject();
                for(int i=0;i<widgets.size(); i++) {
                    Step step = widgets.get(i);
                    // Keys are rewritten as "0", "1" and so on in list order, whatever the
                    // original keys were.
                    widgetsObj.put(String.valueOf(i), step.toJson());
                }
                json.put("widgets", widgetsObj);
            }
            json.put("groupType", groupType);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }

        return json;
    }

    public String getGroupType() {
        return groupType;
    }

    public List<Step> getWidgets() {
        return widgets;
    }
}
