/*
 * A step group that reads a mandatory flag from its JSON config, copies it to each InputStep among
 * its widgets, and writes it back out in toJson.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class MandatoryStep extends WidgetGroup {
    public boolean mandatory;

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public MandatoryStep(JSONObject config, String seed) {
        super(config, seed);
        // optBoolean yields false when the key is absent. setMandatory later changes only this
        // field, not the InputSteps.
        mandatory = config.optBoolean("mandatory");
        if (getWidgets() != null) {
            for (Step s : getWidgets()) {
                if (s instanceof InputStep) {
                    ((InputStep)s).setMandatory(mandatory);
                }
            }
        }
    }

    @Override public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("mandatory", mandatory);
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
        return json;
    }
}
