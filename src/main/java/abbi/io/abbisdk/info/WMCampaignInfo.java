/*
 * Holds the details of one campaign: its id, type, call-to-action text and call-to-action id, a
 * user-data object built from the SDK config and the given maps, and an optional campaign data
 * map. The constructor builds that map from two sources: every app data entry whose key starts
 * with "survey", plus an audience entry keyed by the campaign id. The map is created only when one
 * of these sources adds an entry.
 */
package abbi.io.abbisdk.info;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WMCampaignInfo {
    private String mCampaignId;
    private String mCampaignCtaId;
    private String mCampaignType;
    private String mCampaignCta;
    private WMUserData mUserData;
    /**
     * Stays null unless a "survey" key or a non-null audience was given, so callers must handle
     * null.
     */
    private Map<String, Object> mCampaignData;

    public WMCampaignInfo(final JSONObject sdkConfig, final String campaignCta, final String campaignCtaId,
                          final String campaignId, final String campaignType, final Map<String, Object> attributes,
                          final Map<String, Object> appData, final String audience) {
        this.mCampaignCta = campaignCta;
        this.mCampaignId = campaignId;
        this.mCampaignCtaId = campaignCtaId;
        this.mCampaignType = campaignType;
        mUserData = new WMUserData(sdkConfig, attributes, appData);
        // appData must not be null, since iterating its entry set would throw a
        // NullPointerException; attributes reach only WMUserData.
        for (Map.Entry<String, Object> map : appData.entrySet()) {
            String key = map.getKey();
            if (key != null && key.startsWith("survey")) {
                if (mCampaignData == null) {
                    mCampaignData = new HashMap<>();
                }
                mCampaignData.put(key, map.getValue());
            }
        }
        if (audience != null) {
            if (mCampaignData == null) {
                mCampaignData = new HashMap<>();
            }
            // For campaignId "42" the key is "wm_promotion_42_audience"; a null campaignId is
            // formatted as "null" in the key.
            mCampaignData.put(String.format("wm_promotion_%s_audience", campaignId), audience);
        }
    }

    public String getCampaignCta() {
        return mCampaignCta;
    }

    public String getCampaignCtaId() {
        return mCampaignCtaId;
    }

    /**
     * Returns the held map itself, so changes made by the caller show up here.
     */
    public Map<String, Object> getCampaignData() {
        return mCampaignData;
    }

    public String getCampaignId() {
        return mCampaignId;
    }

    public String getCampaignType() {
        return mCampaignType;
    }

    public WMUserData getUserData() {
        return mUserData;
    }
}
