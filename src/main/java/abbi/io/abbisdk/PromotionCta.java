/*
 * Promotion object that also reads a call-to-action text and a numeric id from its JSON; missing
 * keys give an empty string and 0.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import org.json.JSONObject;

public class PromotionCta extends WMPromotionObject {

    public String cta;
    public long ctaId;

    public PromotionCta(JSONObject json, int index) {
        super(json);
        this.cta = json.optString("cta");
        this.ctaId = json.optLong("cta_id");
    }

    public String getCta() {
        return cta;
    }

    public long getCtaId() {
        return ctaId;
    }
}
