/*
 * Chooses one promotion per group and persists the choices through SdkStore. groupByGroup builds a
 * map from group name to the eligible promotions in that group, and selectPromotions works through
 * that map to decide each group's selection.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionGrouper {

    /**
     * A promotion is included when promotions are enabled globally or its own enabled flag is
     * true. A promotion listed in several groups appears in each group's list. One with no groups
     * array is left out.
     */
    public static Map<String, List<JSONObject>> groupByGroup(List<JSONObject> promotions) {
        Map<String, List<JSONObject>> result = new HashMap<>(); // map of group to list of promotions in that group

        // organize the data by group
        for (JSONObject promotion : promotions) {
            if (ConfigManager.getInstance().isPromotionsEnabled() ||
                promotion.optBoolean("enabled", false)) {
                try {
                    JSONArray groups = promotion.optJSONArray("groups");
                    if (groups != null) {
                        for (int i = 0; i < groups.length(); i++) {
                            List<JSONObject> groupList = result.get(groups.getString(i));
                            if (groupList == null) // first one to be added to this group
                                groupList = new ArrayList<>();

                            groupList.add(promotion);
                            result.put(groups.getString(i), groupList);
                        }
                    }
                } catch(Exception e) {
                    SynoTorLog.error(e.getMessage());
                }
            }
        }

        return result;
    }

    /**
     * For each group, uses the stored selection first, then the first promotion with a stored
     * status, then a random pick. Only a random pick is written back to the map. The returned list
     * holds the promotions that were not selected, so a promotion in two groups can appear in it
     * twice.
     */
    public static List<JSONObject> selectPromotions(List<JSONObject> promotions) {
        Map<String, List<JSONObject>> promoGroups = groupByGroup(promotions);
        Map<String, String> selectedPromotions = SdkStore.getInstance().getGroupPromotions();
        List<JSONObject> result = new ArrayList<>();

        try {
            for (String groupName : promoGroups.keySet()) {
                List<JSONObject> promotionList = promoGroups.get(groupName);
                if (promotionList != null) {
                    String selectedPromo = selectedPromotions.get(groupName);
                    if (TextUtils.isEmpty(selectedPromo)) { // no promotion stored for this group yet
                        // check if any of the group's promotions already has a stored status. If so, choose that one
                        for (JSONObject promotion : promotionList) {
                            if (SdkStore.getInstance().getPromotionStatus(promotion.optString("_id")) != null) {
                                selectedPromo = promotion.optString("_id");
                                break;
                            }
                        }

                        if (TextUtils.isEmpty(selectedPromo)) { // no selected promotion, choose a new one
                            // For example, a group of 3 promotions yields an index from 0 to 2.
                            // The list is never empty here, because a group is only created when a
                            // promotion is added to it.
                            int rnd = new Random().nextInt(promotionList.size());
                            selectedPromo = promotionList.get(rnd).optString("_id");
                            selectedPromotions.put(groupName, selectedPromo);
                        }
                    }

                    // build logs and collect the non-selected promotions, which are to be filtered out
                    StringBuilder filteredOut = new StringBuilder();
                    for (JSONObject promotion : promotionList) {
                        if (!promotion.optString("_id").equals(selectedPromo)) {
                            filteredOut.append(String.format("%s, ", promotion.optString("_id")));
                            result.add(promotion);
                        }
                    }

                    SynoTorLog.debug(String.format("Selected promotion: %s for group: %s. Filtering out promotions: %s",
                                                    selectedPromo, groupName, filteredOut.toString()));
                }
            }

            // Saves the whole map, including selections that were loaded unchanged.
            SdkStore.getInstance().savePromotionForGroup(selectedPromotions);
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }

        return result;
    }
}
