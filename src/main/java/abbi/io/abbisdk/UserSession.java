/*
 * Holds the logged-in user's session data, parsed from a login JSON response, and keeps that
 * response in LocalStorage under "POWER_MODE_TOKEN". updateFromJson copies the token (also passed
 * to EventManager), the account id, the roles and the sdk URLs, then saves the whole JSON.
 * loadStoredJson reads it back, and clear removes it while leaving the in-memory fields as they
 * are. The role checks grant everything when no roles are known.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSession {
    public String token;
    public String accountId;
    public ArrayList<Role> roles = new ArrayList<>();
    public String captureUrl;
    public String appId;
    public String appUrl;
    public String integrationUrl;
    public boolean active = false;
    public String label;
    public String sessionId;

    public void clear() {
        try {
            LocalStorage.getInstance().remove("POWER_MODE_TOKEN");
        } catch (Exception e) {
            SdkLog.error(e.getLocalizedMessage());
        }
    }

    public void updateFromJson(JSONObject jsonObject) {
        try {
            // optString without a default gives an empty string, not null, when "token" is absent.
            // appUrl and integrationUrl instead default to null.
            this.token = jsonObject.optString("token");
            EventManager.setToken(token);
            JSONObject userObject = jsonObject.optJSONObject("user");
            if (userObject != null) {
                this.accountId = userObject.optString("account_id");
                JSONArray roleArray = userObject.optJSONArray("role");
                // Roles are replaced only when a "role" array is present, so an update without one
                // keeps the previous roles.
                if (roleArray != null) {
                    this.roles = parseRoles(roleArray);
                }

                JSONObject sdkObject = userObject.optJSONObject("sdk");
                if(sdkObject != null) {
                    this.captureUrl = sdkObject.optString("capture_url");
                    this.appId = sdkObject.optString("app_id");
                    this.appUrl = sdkObject.optString("app_url", null);
                    this.integrationUrl = sdkObject.optString("integration_url", null);
                }
            }

            long timestamp = jsonObject.optLong("login_time");
            long currentTs = System.currentTimeMillis();

            // If an exception is thrown earlier, the fields stay partly updated and this save is
            // skipped.
            saveToStorage(jsonObject);
        } catch (Exception e) {
            SdkLog.error(e.getLocalizedMessage());
        }
    }


    /**
     * Maps each role string to a Role and any other string to UNKNOWN, keeping order and
     * duplicates: ["admin", "viewer"] gives [ADMIN, UNKNOWN]. A non-string element throws a
     * ClassCastException, which is logged, and the roles parsed before it are returned.
     */
    public final ArrayList<Role> parseRoles(JSONArray roleArray) {
        ArrayList<Role> parseRoles = new ArrayList<>();
        if (roleArray != null) {
            try {
                for (int i = 0; i < roleArray.length(); i++) {
                    String role = (String) roleArray.get(i);
                    switch (role) {
                        case "admin":
                            parseRoles.add(Role.ADMIN);
                            break;
                        case "publisher":
                            parseRoles.add(Role.PUBLISHER);
                            break;
                        case "contentEditor":
                            parseRoles.add(Role.CONTENT_EDITOR);
                            break;
                        default:
                            parseRoles.add(Role.UNKNOWN);
                            break;
                    }
                }
            } catch (Exception e) {
                SdkLog.error("failed to parse role " + e.getMessage());
            }
        }
        return parseRoles;
    }

    public final void saveToStorage(JSONObject jsonObject) {
        try {
            String store = jsonObject.toString();
            if (!TextUtils.isEmpty(store)) {
                LocalStorage.getInstance().putString("POWER_MODE_TOKEN", store);
            }
        } catch (Exception e) {
            SdkLog.error(e.getLocalizedMessage());
        }

    }

    public JSONObject loadStoredJson() {
        try {
            return LocalStorage.getInstance().getJsonObject("POWER_MODE_TOKEN");
        } catch (Exception e) {
            SdkLog.error(e.getLocalizedMessage());
            return null;
        }
    }

    public String getToken() {
        return this.token;
    }

    public String getAppId() {
        return this.appId;
    }

    public String getAppUrl() {
        return this.appUrl;
    }

    public String getCaptureUrl() {
        return this.captureUrl;
    }

    public String getIntegrationUrl() {
        // Never null: a missing integration URL reads as an empty string.
        return integrationUrl != null ? integrationUrl : "";
    }

    public String getAccountId() {
        return this.accountId;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSessionId() {
        // The id is generated on the first call and kept until setSessionId replaces it. Setting
        // it to null makes the next call generate a new id.
        if (sessionId == null) {
            sessionId = SdkConfig.generateId();
        }
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isActive() {
        return this.active;
    }


    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * An empty role list allows editing. Otherwise CONTENT_EDITOR is required, so ["admin"] gives
     * false.
     */
    public boolean canEditContent() {
        return roles.size() == 0 || roles.contains(Role.CONTENT_EDITOR);
    }

    /**
     * Once any role is known, both CONTENT_EDITOR and PUBLISHER are needed.
     */
    public boolean canEditAndPublish() {
        if (roles.size() == 0) {
            return true;
        }
        return roles.contains(Role.CONTENT_EDITOR) && roles.contains(Role.PUBLISHER);
    }

    public enum Role {
        ADMIN("admin"),
        PUBLISHER("publisher"),
        CONTENT_EDITOR("contentEditor"),
        UNKNOWN("unknown");

        /**
         * The string is not stored, so a Role cannot be turned back into its JSON name; parseRoles
         * maps the names explicitly.
         */
        private Role(String role) {
        }
    }
}
