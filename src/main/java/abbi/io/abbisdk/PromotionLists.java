/*
 * Holds promotion-id lists parsed from a JSON array, each with a name and a condition expression,
 * and picks the active list as one whose expression evaluates true. The constructor loads the
 * stored played promotion for each list and rotates that list so the promotion comes last.
 * discardActiveList records a new played promotion in memory and in SdkStore, drops the active
 * list's ids and removes that promotion from the other lists. promotionLists and campaigns share
 * list ids as keys.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class PromotionLists {

    /**
     * Parsed list details by list id; discardActiveList removes ids from promotionLists but leaves
     * the entry here.
     */
    public final HashMap<String, PromotionList> campaigns = new HashMap<>();
    /**
     * Ordered promotion ids by list id; the remove and retain methods change these lists in place.
     */
    public final HashMap<String, ArrayList<String>> promotionLists = new HashMap<>();
    /**
     * Cached choice from getActiveListId, checked again on each call.
     */
    public String activeListId = null;
    /**
     * Played promotion by list id, loaded from SdkStore and updated by discardActiveList.
     */
    public final Map<String, String> firstPromotionIds;

    public PromotionLists(JSONArray lists) {
        firstPromotionIds = SdkStore.getInstance().getPlayedPriorityPromotions();
        // Each list is parsed in its own try, so a bad entry is logged and the rest still load; if
        // name or expression is missing, the ids already put into promotionLists stay there with
        // no campaigns entry.
        for (int i = 0; i < lists.length(); i++) {
            try {
                ArrayList<String> ids = new ArrayList<>();
                for (int j =0; j < lists.getJSONObject(i).getJSONArray("promotions").length(); j++){
                    // Ids are read as longs and kept as decimal strings.
                    ids.add(String.valueOf(lists.getJSONObject(i).getJSONArray("promotions").getLong(j)));
                }
                String listId = lists.getJSONObject(i).getString("_id");
                ArrayList<String> orderedPromotionIds = reorderPromotions(listId, ids);
                promotionLists.put(listId, orderedPromotionIds);
                PromotionList promotionList = new PromotionList(listId, lists.getJSONObject(i).getString("name"), orderedPromotionIds, lists.getJSONObject(i).getString("expression"));
                campaigns.put(listId, promotionList);
            } catch (Exception e) {
                SdkLog.error("failed to parse lists array " + e.getMessage());
            }
        }
    }

    /**
     * Concatenates the lists in HashMap order; an id found in two lists appears twice.
     */
    public ArrayList<String> getAllPromotionIds() {
        ArrayList<String> allPromotionIds = new ArrayList<>();
        for (String listId : promotionLists.keySet()) {
            allPromotionIds.addAll(promotionLists.get(listId));
        }
        return allPromotionIds;
    }

    // Rotates the list so that the stored promotion of this list comes last.
    public ArrayList<String> reorderPromotions(String listId, ArrayList<String> promotionIds) {
        try {
            // For example, [a, b, c, d] with stored b becomes [c, d, a, b]. With no stored id, or
            // one not in the list, the input list itself is returned.
            if (firstPromotionIds.containsKey(listId)) {
                String firstId = firstPromotionIds.get(listId);
                if (promotionIds.contains(firstId)) {
                    int indexOfFirstId = promotionIds.indexOf(firstId);
                    ArrayList<String> newPromotionIdsList = new ArrayList<>();
                    for (int i = indexOfFirstId + 1; i < promotionIds.size(); i++) {
                        newPromotionIdsList.add(promotionIds.get(i));
                    }
                    for (int i = 0; i < indexOfFirstId; i++) {
                        newPromotionIdsList.add(promotionIds.get(i));
                    }
                    newPromotionIdsList.add(promotionIds.get(indexOfFirstId));
                    return newPromotionIdsList;
                }
            }
        } catch (Exception e) {
            SdkLog.error("failed to reorder promotions list " + e.getMessage());
        }
        return promotionIds;
    }

    public void removeCampaignFromLists(String campaignId) {
        try {
            for (String listId : promotionLists.keySet()) {
                ArrayList<String> ids = promotionLists.get(listId);
                if (ids != null) {
                    // ArrayList.remove(Object) drops only the first occurrence in each list.
                    ids.remove(campaignId);
                }
            }
        } catch (Exception e) {
            SdkLog.error("failed to remove campaign from all lists " + e.getMessage());
        }
    }

    /**
     * Keeps in each list only the ids present in campaignIds.
     */
    public void retainActiveCampaigns(Set<String> campaignIds) {
        try {
            for (String listId : promotionLists.keySet()) {
                ArrayList<String> ids = promotionLists.get(listId);
                if (ids != null) {
                    ids.retainAll(campaignIds);
                }
            }
        } catch (Exception e) {
            SdkLog.error("failed to remove non active campaigns " + e.getMessage());
        }
    }

    /**
     * Keeps the current list while it still exists and its expression evaluates true. Otherwise it
     * takes the first list in HashMap order whose expression is true and caches it. When none
     * matches, or evaluation throws, it caches and returns null.
     */
    public final String getActiveListId() {
        try {
            if (activeListId != null && promotionLists.containsKey(activeListId)) {
                PromotionList activeList = campaigns.get(activeListId);
                if (activeList != null) {
                    if (ConditionEvaluator.parse(activeList.getExpression()).evaluate()) {
                        return activeListId;
                    }
                }
            }
            for (String listId : promotionLists.keySet()) {
                PromotionList promotionList = campaigns.get(listId);
                if (promotionList != null) {
                    if (ConditionEvaluator.parse(promotionList.getExpression()).evaluate()) {
                        activeListId = listId;
                        return listId;
                    }
                }
            }
            activeListId = null;
            return null;
        } catch (Exception e) {
            SdkLog.error("failed to get list id " + e.getMessage());
            activeListId = null;
            return null;
        }
    }

    /**
     * Records firstPromotionId as the played promotion of the active list, so the next parse
     * rotates it to the end. It then removes that list's ids and removes the promotion from every
     * remaining list; with no active list only that last removal happens.
     */
    public void discardActiveList(String firstPromotionId) {
        if (activeListId != null) {
            firstPromotionIds.put(activeListId, firstPromotionId);
            SdkStore.getInstance().recordPriorityPromotion(activeListId, firstPromotionId);
        }
        promotionLists.remove(activeListId);
        removeCampaignFromLists(firstPromotionId);
    }

    /**
     * Returns the stored list itself, not a copy, so changes by the caller alter it; returns a new
     * empty list when no list is active or on error.
     */
    public ArrayList<String> getActivePromotionIds() {
        try {
            String listId = getActiveListId();
            if (listId != null) {
                if (promotionLists.containsKey(listId)) {
                    return promotionLists.get(listId);
                } else {
                    return new ArrayList<>();
                }
            } else {
                return new ArrayList<>();
            }
        } catch (Exception e) {
            SdkLog.error("failed to get promotion id " + e.getMessage());
            return new ArrayList<>();
        }
    }
}
