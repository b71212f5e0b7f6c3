/*
 * Reads a touch-effect setting from JSON and can write it back. Missing keys give enabled and
 * tap_effect false and delay 400; active is runtime-only, always starts false and is not
 * serialized. A null json throws inside the try and leaves every field at its Java default, delay
 * included as 0.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class TouchEffectConfig {
    public boolean enabled;
    public boolean active;
    public boolean tapEffect;
    public int delay;

    public TouchEffectConfig(JSONObject json)  {
        try {
            this.enabled = json.optBoolean("enabled");
            this.delay = json.optInt("delay", 400);
            this.tapEffect = json.optBoolean("tap_effect");
            this.active = false;
        } catch (Exception ex) {
            SdkLog.error(ex.getMessage());
        }
    }

    public int getDelay() {
        return delay;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isTapEffect() {
        return tapEffect;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("enabled", enabled);
            json.put("delay", delay);
            json.put("tap_effect", tapEffect);
        } catch (Exception ex) {
            SdkLog.error(ex.getMessage());
        }
        return json;
    }
}
