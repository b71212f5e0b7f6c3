/*
 * Holds a state string and a Long time and copies both to and from JSON.
 */
package abbi.io.abbisdk;

import java.io.Serializable;

import org.json.JSONObject;

public class TimedState implements Serializable {

    public String state;
    public Long time;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void readFromJson(JSONObject json) {
        try {
            // Missing keys become an empty string and 0, as the org.json opt methods return; a
            // null json throws, and the exception is caught and logged.
            state = json.optString("state");
            time = json.optLong("time");
        } catch (Exception e) {
            SdkLog.error("" + e.getMessage());
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A null field is not written, since org.json's put with a null value removes the key.
            json.put("state", state);
            json.put("time", time);
        } catch (Exception e) {
            SdkLog.error("" + e.getMessage());
        }
        return json;
    }
}
