/*
 * Assigns each A/B test in a JSON map to one variant and works out which variants stay eligible.
 * For a test that already has an assignment, only its other non-control variants are collected. An
 * unassigned test gets a weighted random draw, and the winner goes into the shared assignments
 * map. Every assigned variant is then dropped from the list, the map is saved back to SdkStore,
 * and a users event is sent only when a new draw happened.
 */
package abbi.io.abbisdk;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class AbTestAssigner {
    public final Map<String, String> assignments;
    public final List<String> eligibleVariants;
    /**
     * Set by selectVariant when it stores a new assignment; decides whether the constructor sends
     * a users event.
     */
    public boolean changed;

    public AbTestAssigner(JSONObject choices) {
        eligibleVariants = new ArrayList<>();
        assignments = SdkStore.getInstance().getAbTestPromotions();
        Iterator<String> keys = choices.keys();
        changed = false;

        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject abtest = choices.optJSONObject(key);

            if (abtest != null) {
                List<String> eligible = assignments
                        .containsKey(key)
                        ? filterVariants(abtest, assignments.get(key))
                        : selectVariant(abtest, key);
                eligibleVariants.addAll(eligible);
            }
        }

        // List.remove drops one occurrence per assigned variant, so a variant assigned under any
        // test is not offered through another.
        for (String key : assignments.keySet()) {
            eligibleVariants.remove(assignments.get(key));
        }


        SdkStore.getInstance().savePromotionForAbTest(assignments);
        if (changed) {
            ApiManager.getInstance().sendUsersEvent(null);
        }
    }

    /**
     * Reverse lookup returning the first test key, in the map's iteration order, whose variant
     * equals phrase, or null.
     */
    public String findVariantKey(String phrase) {
        for (String key : assignments.keySet()) {
            String value = assignments.get(key);
            if (value != null && value.equals(phrase)) return key;
        }

        return null;
    }

    public List<String> getEligibleVariants() {
        return eligibleVariants;
    }

    // Picks a variant by weighted random draw over the cumulative "amount" values
    public final List<String> selectVariant(JSONObject choices, String key) {
        List<String> eligible = new ArrayList<>();

        try {
            Integer selectAmount = 0;
            String selectedPromotion = null;
            // Uniform in 1..100, so cumulative amounts reaching 100 cover every draw.
            int randomVal = (new Random()).nextInt(100) + 1;
            List<Pair<Integer, String>> amounts = new ArrayList<>();

            Iterator<String> keys = choices.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                JSONObject choice = choices.optJSONObject(id);

                if (choice != null) {
                    // Running totals: A=30, B=50, control=20 give (30,A), (80,B), (100,control); a
                    // draw of 65 lands on B and eligible ends as [A].
                    selectAmount += choice.optInt("amount");
                    amounts.add(new Pair<>(selectAmount, id));
                }
                if (!id.equals("control")) {
                    eligible.add(id);
                }
            }

            for (Pair<Integer, String> pair : amounts) {
                if (pair.first >= randomVal) {
                    selectedPromotion = pair.second;
                    eligible.remove(selectedPromotion);
                    break;
                }
            }

            // If amounts total less than the draw, e.g. 60 against 75, nothing is stored and every
            // non-control id stays eligible.
            if (selectedPromotion == null) {
                return eligible;
            }

            assignments.put(key, selectedPromotion);
            SdkLog.debug("A/B Testing: for Test " + key + " - "+selectedPromotion+" was chosen");
            trackAssignment(key, selectedPromotion, false);
            changed = true;
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }

        return eligible;
    }


    public void trackAssignment(String key, String promotionId, boolean removed) {
        try {
            String customField = "abtest_" + key;
            JSONObject data = new JSONObject();
            data.put("campaign", promotionId);
            data.put("eligibility", removed);
            ABBI.setUserAttribute(customField, data);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    /**
     * Returns every id except the assigned one and "control"; ids A, B, control with A assigned
     * give [B].
     */
    public final List<String> filterVariants(JSONObject registeredAbTests, String excludeId) {
        List<String> filtered = new ArrayList<>();
        Iterator<String> choiceIds = registeredAbTests.keys();

        while (choiceIds.hasNext()) {
            String id = choiceIds.next();

            boolean alwaysEligible = id.equals(excludeId)
                    || "control".equals(id);

            if (!alwaysEligible) {
                filtered.add(id);
            }
        }
        return filtered;
    }
}
