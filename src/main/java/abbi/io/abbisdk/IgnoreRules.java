/*
 * Holds the rules that decide which parts of a screen are ignored: a screen-wide flag plus
 * optional web and native rule sets. Each rule set can be built from JSON, copied, or written back
 * under the same JSON keys. NativeRule keeps its settings boxed so that null means unset, which
 * lets merge fill the gaps of one rule from another while the getters turn null into a default.
 * WebRule uses plain booleans and has no unset state.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class IgnoreRules {
    /**
     * Read by NativeRule.getFeMethod at call time, so changing it affects every native rule whose
     * feMethod is unset.
     */
    public static int defaultFeMethod = 2;
    public boolean ignoreScreen;

    public WebRule webRules;
    public NativeRule nativeRules;

    public IgnoreRules() {
        ignoreScreen = false;
        webRules = null;
        // Uses the literal 2 and false rather than defaultFeMethod and null, so only
        // textMatchRegex of this rule is left unset for mergeFrom to fill.
        nativeRules = new NativeRule(false,
                null, false,
                false, false, 2);
    }


    /**
     * Deep copy through the nested copy constructors; other must not be null.
     */
    public IgnoreRules(IgnoreRules other) {
        ignoreScreen = other.isIgnoreScreen();
        webRules = other.getWebRules() != null ? new WebRule(other.getWebRules()) : null;
        nativeRules = other.getNativeRules() != null ? new NativeRule(other.getNativeRules()) : null;
    }

    /**
     * Unlike the no-argument constructor, a missing "web" or "native" object leaves that rule set
     * null; a missing "ignore_screen" reads as false.
     */
    public IgnoreRules(JSONObject jsonObject) {
        ignoreScreen = jsonObject.optBoolean("ignore_screen");
        webRules = jsonObject.optJSONObject("web") != null ? new WebRule(jsonObject.optJSONObject("web")) : null;
        nativeRules = jsonObject.optJSONObject("native") != null ? new NativeRule(jsonObject.optJSONObject("native")) : null;
    }

    public NativeRule getNativeRules() {
        return nativeRules;
    }

    public WebRule getWebRules() {
        return webRules;

    }

    public boolean isIgnoreScreen() {
        return ignoreScreen;
    }


    /**
     * Null rule sets are omitted, so they parse back as null; on an exception the error is logged
     * and the partly filled object is returned.
     */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("ignore_screen", ignoreScreen);

            if (webRules != null) {
                JSONObject wr = webRules.toJson();
                o.put("web", wr);
            }
            if (nativeRules != null) {
                JSONObject nr = nativeRules.toJson();
                o.put("native", nr);
            }
        } catch (Exception e) {
            SdkLog.error("Exception: " + e.getMessage());
        }
        return o;
    }

    public static class NativeRule {
        /**
         * Boxed so null means not set; mergeFrom fills only null fields.
         */
        public Boolean ignoreText;
        public String textMatchRegex;
        public Boolean ignoreId;
        public Boolean matchAccessibilityId;

        public Boolean ignoreClassName;

        public Integer feMethod;


        public NativeRule(Boolean ignoreText, String textMatchRegex, Boolean ignoreId, Boolean matchAccessibilityId, Boolean ignoreClassName, Integer method) {
            this.ignoreText = ignoreText;
            this.textMatchRegex = textMatchRegex;
            this.ignoreId = ignoreId;
            this.matchAccessibilityId = matchAccessibilityId;
            this.ignoreClassName = ignoreClassName;
            this.feMethod = method;
        }

        /**
         * Goes through the getters, so unset fields become false, "" or defaultFeMethod: the copy
         * has no unset field, and a later mergeFrom changes nothing in it.
         */
        public NativeRule(NativeRule rule) {
            this(rule.isIgnoreText(), rule.getTextMatchRegex(), rule.isIgnoreId(), rule.isMatchAccessibilityId(), rule.isIgnoreClassName(), rule.getFeMethod());
        }

        /**
         * The has checks keep absent keys null so they can still be merged in; a present key that
         * the opt method can't convert becomes false, 0 or a string, not null.
         */
        public NativeRule(JSONObject jsonObject) {
            this(
                    jsonObject.has("ignore_text") ? jsonObject.optBoolean("ignore_text") : null,
                    jsonObject.has("text_match_regex") ? jsonObject.optString("text_match_regex") : null,
                    jsonObject.has("ignore_id") ? jsonObject.optBoolean("ignore_id") : null,
                    jsonObject.has("match_accessibility_id") ? jsonObject.optBoolean("match_accessibility_id") : null,
                    jsonObject.has("ignore_class_name") ? jsonObject.optBoolean("ignore_class_name") : null,
                    jsonObject.has("fe_method") ? jsonObject.optInt("fe_method") : null);
        }

        /**
         * Master fills only what slave leaves unset; slave is changed in place and returned. If
         * either is null, the other instance is returned as is. Example: slave with ignoreText
         * true and feMethod null, and master with feMethod 3, gives ignoreText true and feMethod
         * 3.
         */
        public static NativeRule merge(NativeRule master, NativeRule slave) {
            if (master == null) {
                return slave;
            } else if (slave == null) {
                return master;
            } else {
                slave.mergeFrom(master);
                return slave;
            }
        }


        /**
         * Reads other through its getters, so after the call no field here is null, even where
         * other was unset too.
         */
        public final void mergeFrom(NativeRule other) {
            if (ignoreText == null) ignoreText = other.isIgnoreText();
            if (textMatchRegex == null) textMatchRegex = other.getTextMatchRegex();
            if (ignoreId == null) ignoreId = other.isIgnoreId();
            if (matchAccessibilityId == null) matchAccessibilityId = other.isMatchAccessibilityId();
            if (ignoreClassName == null) ignoreClassName = other.isIgnoreClassName();
            if (feMethod == null) feMethod = other.getFeMethod();

        }

        public boolean isIgnoreClassName() {
            return ignoreClassName != null ? ignoreClassName : false;
        }

        public boolean isIgnoreId() {
            return ignoreId != null ? ignoreId : false;
        }

        public boolean isIgnoreText() {
            return ignoreText != null ? ignoreText : false;
        }

        public boolean isMatchAccessibilityId() {
            return matchAccessibilityId != null ? matchAccessibilityId : false;
        }

        public int getFeMethod() {
            return feMethod != null ? feMethod : defaultFeMethod;
        }

        public String getTextMatchRegex() {
            return textMatchRegex != null ? textMatchRegex : "";
        }

        public void setIgnoreText(Boolean ignoreText) {
            this.ignoreText = ignoreText;
        }

        /**
         * org.json drops a key put with a null value, so unset fields are omitted and read back as
         * unset by the JSON constructor.
         */
        public JSONObject toJson() {
            JSONObject o = new JSONObject();

            try {
                o.put("ignore_text", ignoreText);
                o.put("text_match_regex", textMatchRegex);
                o.put("ignore_id", ignoreId);
                o.put("match_accessibility_id", matchAccessibilityId);
                o.put("ignore_class_name", ignoreClassName);
                o.put("fe_method", feMethod);
            } catch (Exception e) {
                SdkLog.error("Exception: " + e.getMessage());
            }
            return o;
        }
    }

    public static class WebRule {
        /**
         * Plain booleans: a web rule has no unset state and no merge.
         */
        public boolean ignoreText, identifyByText, ignoreId;

        public WebRule(WebRule rule) {
            this(rule.isIgnoreText(), rule.isIdentifyByText(), rule.isIgnoreId());

        }

        public WebRule(JSONObject jsonObject) {
            // Absent IsIgnoreText and IsIdentifyByText read as false, but absent IsIgnoreId reads
            // as true.
            this(jsonObject.optBoolean("IsIgnoreText"), jsonObject.optBoolean("IsIdentifyByText"), jsonObject.optBoolean("IsIgnoreId", true));
        }

        public WebRule(boolean ignoreText, boolean identifyByText, boolean ignoreId) {
            this.ignoreText = ignoreText;
            this.identifyByText = identifyByText;
            this.ignoreId = ignoreId;
        }

        public boolean isIdentifyByText() {
            return identifyByText;
        }


        public boolean isIgnoreId() {
            return ignoreId;
        }

        public boolean isIgnoreText() {
            return ignoreText;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("IsIgnoreText", ignoreText);
                o.put("IsIdentifyByText", identifyByText);
                o.put("IsIgnoreId", ignoreId);
            } catch (Exception e) {
                SdkLog.error("Exception: " + e.getMessage());
            }
            return o;
        }
    }
}
