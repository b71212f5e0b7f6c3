/*
 * Describes one UI element, either parsed from a JSON string or built from its parts, and written
 * back with toJson under the same keys. list_desc holds a nested node of the same shape, parsed
 * and written recursively. textField is derived from whether type contains "TextField".
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import org.json.JSONObject;

public class ViewNode {

    public ViewNode listDesc;
    public String type, text, testTag, contentDescription;
    public Integer depth, placeOrder;
    public ElementPosition xpath;
    public boolean textField = false;

    /**
     * Missing keys read as "" for strings and 0 for depth and placeOrder, not null; invalid JSON
     * is logged and leaves every field null and textField false.
     */
    public ViewNode(String jsonString) {
        try {

            JSONObject viewNodeJson = new JSONObject(jsonString);
            type = viewNodeJson.optString("type");
            textField = type.contains("TextField");

            text = viewNodeJson.optString("text");
            depth = viewNodeJson.optInt("depth");
            placeOrder = viewNodeJson.optInt("placeOrder");
            testTag = viewNodeJson.optString("testTag");
            contentDescription = viewNodeJson.optString("contentDescription");

            JSONObject xpathJson = viewNodeJson.optJSONObject("xpath");
            xpath = xpathJson != null ? new ElementPosition(xpathJson) : null;

            JSONObject listDescJson = viewNodeJson.optJSONObject("list_desc");
            // Recurses through the string form, so each level of list_desc becomes one nested
            // node.
            listDesc = listDescJson != null ? new ViewNode(listDescJson.toString()) : null;


        } catch (Exception e) {
            SdkLog.error("failed to parse : " + e.getMessage());
        }
    }

    public ViewNode(String type, String text, Integer depth, Integer placeOrder, String testTag, String contentDescription, ElementPosition xpath, ViewNode listDesc) {
        this.type = type;
        this.text = text;
        this.depth = depth;
        this.placeOrder = placeOrder;
        this.testTag = testTag;
        this.contentDescription = contentDescription;
        this.xpath = xpath;
        this.listDesc = listDesc;
        // Null-safe: a null type gives false.
        textField = type != null && type.contains("TextField");
    }


    public boolean isTextField() {
        return textField;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public Integer getDepth() {
        return depth;
    }

    public ViewNode getListDesc() {
        return listDesc;
    }

    public Integer getPlaceOrder() {
        return placeOrder;
    }

    public String getTestTag() {
        return testTag;
    }

    /**
     * An empty string reads as null, so a node parsed without "text" reports no text.
     */
    public String getText() {
        return !TextUtils.isEmpty(text) ? text : null;
    }

    public String getType() {
        return type;
    }

    public ElementPosition getXpath() {
        return xpath;
    }

    /**
     * org.json drops null values, so a node built with nulls writes fewer keys, while a parsed
     * node writes "" and 0 for what was missing.
     */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("type", type);
            o.put("text", text);
            o.put("depth", depth);
            o.put("placeOrder", placeOrder);
            o.put("testTag", testTag);
            o.put("contentDescription", contentDescription);

            if (xpath != null) {
                o.put("xpath", xpath.toJson());
            }
            if (listDesc != null) {
                JSONObject l = listDesc.toJson();
                o.put("list_desc", l);
            }
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }

        return o;
    }


}
