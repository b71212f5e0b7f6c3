/*
 * Loads the campaign list, decides which campaigns may run, fetches or reloads each campaign's
 * content, and keeps per-session lists of campaign ids for the presentation side.
 * onPromotionsReceived applies the response context, filters campaigns with filterEligible and
 * filterWithKey, and sets expectedCount. It then sends every ready campaign through
 * fetchCachedPromotions or fetchPromotionContent into processFetchedPromotion. That step sorts
 * each campaign into the static or launcher list, records PromotionStats, preloads images and
 * fetches linked campaigns through registerLink. Once fetchedCounter equals expectedCount, the
 * lists are sorted by priority and CampaignManager is notified; processedIds stops linked and
 * first-campaign fetches from requesting an id that was already handled.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;
import abbi.io.abbisdk.model.PromotionEventsData.FetchSource;
import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.PromotionType;
import abbi.io.abbisdk.model.TriggerType;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionManager2 {
    /**
     * Group id to the campaign ids that share it, filled by addToGroup; a plain HashMap, so it is
     * not synchronized like the two id lists below.
     */
    public final Map<String, List<String>> groupedPromotionIds = new HashMap<>();
    /**
     * Ids of static-trigger campaigns that are not capped, not pending and not part of a list,
     * ordered by descending priority once every expected campaign is processed.
     */
    public final List<String> staticPromotionIds = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> launcherPromotionIds = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Number of campaigns onPromotionsReceived sent for processing; it must be set before any
     * processFetchedPromotion call, because cached campaigns are processed synchronously and the
     * completion check compares against it.
     */
    public int expectedCount;
    /**
     * Counts campaigns processed by processFetchedPromotion, including null bodies; the completion
     * block runs only when it equals expectedCount.
     */
    public final AtomicInteger fetchedCounter = new AtomicInteger();
    /**
     * Keyed by a map of onboarding-list item id to completion goal, with the owning campaign id as
     * the value; filled by parseOnboardingList.
     */
    public final Map<Map<String, String>, String> onboardingGoals = new HashMap<>();
    /**
     * Per-campaign priority, session cap, status and timestamp. processPromotionData only adds a
     * default entry if none exists, while processFetchedPromotion replaces the entry with the real
     * priority and cap.
     */
    public final Map<String, PromotionStats> promotionStats = new HashMap<>();
    public String contextId;
    // Prevent re-fetching the same campaigns
    public final Set<String> processedIds = new HashSet<>();
    /**
     * Campaign ids requested from the server in this load; fetchPromotionContent passes the whole
     * set to the store and to the campaign lists before fetching.
     */
    public final Set<String> requestedIds = new HashSet<>();
    /**
     * Replaced only when a response context carries ab_testings; its excluded ids are removed from
     * the static list at completion.
     */
    public AbTestAssigner abTestings = null;
    /**
     * Replaced only when a response context carries lists; when set, listed campaigns are kept out
     * of staticPromotionIds and counted through this object instead.
     */
    public PromotionLists promotionLists = null;
    /**
     * Set by fetchFirstPromotion so processFetchedPromotion does not put that campaign into the
     * static list.
     */
    public String pendingId = null;

    /**
     * Copies campaign-list metadata onto fetched content so the built promotion object sees it.
     * Missing numbers become 0 through optInt and optLong, and the name becomes an empty string.
     * Content actions are kept if present; the three optional objects are overwritten only when
     * the list entry has them. Any JSON error returns an empty object instead of the partial data.
     */
    public static JSONObject mergePromotionMeta(JSONObject promo, JSONObject data) {
        try {
            data.put("cap", promo.optInt("cap"));
            data.put("priority", promo.optInt("priority"));
            data.put("trigger", promo.optInt("trigger"));
            data.put("type", promo.optInt("type"));
            data.put("_id", promo.optLong("_id"));
            data.put("name", promo.optString("name"));
            data.put("enabled", promo.optBoolean("enabled"));
            if (data.optJSONArray("actions") == null)
                data.put("actions", promo.optJSONArray("actions"));
            if (promo.optJSONObject("steps_filter") != null)
                data.put("steps_filter", promo.optJSONObject("steps_filter"));
            if (promo.optJSONObject("start_point") != null)
                data.put("start_point", promo.optJSONObject("start_point"));
            if (promo.optJSONObject("elements") != null)
                data.put("elements", promo.optJSONObject("elements"));
            return data;
        } catch (Exception ex) {
            SdkLog.error("Problem inserting promotion meta data to promotion object: " + ex.getMessage());
            return new JSONObject();
        }
    }

    /**
     * Builds one log block per campaign. Example: i = 0, cap -1, no key, priority missing and 2
     * stored impressions gives "1. \tCampaign <id> with unlimited impressions with priority 1 was
     * seen 2 times". A missing cap reads as 1, like in filterEligible. Extra lines are added for a
     * previous-session view and for interacted CTAs.
     */
    public final String describeCampaign(int i, JSONObject promo) {
        StringBuilder msg = new StringBuilder();
        String pid = promo.optString("_id");
        int cap = promo.optInt("cap", 1);
        String capString = cap == -1 ? "unlimited impressions" : "impression limit " + cap;
        msg.append(i + 1).append(". \tCampaign ").append(pid).append(" with ").append(capString);

        String key = promo.optString("key");
        msg.append(TextUtils.isEmpty(key) ? "" : " with API trigger key " + key);

        msg.append(" with priority " + promo.optInt("priority", 1));

        SdkStore store = SdkStore.getInstance();
        int numViews =  store.getImpressionCount(pid);
        msg.append(" was seen ").append(numViews).append(" times\n");

        if (ApiManager.getInstance().hasPromoBeenSeen(pid)) {
            msg.append("\tCampaign ").append(pid).append(" was seen in a previous session\n");
        }
        ArrayList<String> interactedCtas = CtaTracker.getInstance().getInteractedCtas(pid);
        if (!interactedCtas.isEmpty()) {
            msg.append("\tCampaign ").append(pid).append(" was interacted by these CTAs: ").append(interactedCtas).append("\n");
        }

        return msg.toString();
    }

    /**
     * Returns null for a campaign that has no stats entry yet.
     */
    public String getPromotionStatus(String promotionId) {
        PromotionStats stats = promotionStats.get(promotionId);
        return stats != null ? stats.getStatus() : null;
    }

    /**
     * Returns the given steps first, then the contents of each widget group, recursively and depth
     * first. Example: [A, G(B, H(C))] gives [A, G, B, H, C]; groups stay in the result next to
     * their children.
     */
    public final List<Step> flattenElements(List<Step> elements) {
        List<Step> allSteps = new ArrayList<>(elements);
        for (Step step : elements) {
            if (step instanceof WidgetGroup) {
                List<Step> inner = ((WidgetGroup) step).getWidgets();
                if (inner != null) {
                    allSteps.addAll(flattenElements(inner));
                }
            }
        }
        return allSteps;
    }

    // only unique items, like sets
    public final List<JSONObject> unionPromotions (List<JSONObject> o1, List<JSONObject> o2) {
        Set<JSONObject> set = new HashSet<>();
        set.addAll(o1);
        set.addAll(o2);
        return new ArrayList<>(set);
    }
    public void clearPromotionLists() {
        try {
            staticPromotionIds.clear();
            launcherPromotionIds.clear();
        }
        catch(Exception ex) {
            SdkLog.error("Couldn't clearAllPromotionArrays %s", ex.getMessage());
        }
    }

    /**
     * Stores the context key only when its value is non-null, so a null value leaves any earlier
     * entry in ContextStore untouched.
     */
    public final void applyContext(PromotionContext promoContext) {
        try {
            if (promoContext.getValue() != null) {
                ContextStore.getInstance().put(promoContext.getKey(), promoContext.getValue());
            }
        } catch (Exception exception) {
            SdkLog.error(exception.toString());
        }
    }
    /**
     * The walkthrough check comes first because a walkthrough is preloaded step by step; other
     * promotion steps are preloaded directly; any other type is ignored.
     */
    public void handlePromotion(WMPromotionObject promotion) {
        if (promotion.isWalkthrough()) {
            preloadWalkthrough((WalkthroughPromotion) promotion);
        }
        else if (promotion instanceof PromotionStep) {
            preloadImages((PromotionStep) promotion);
        }
    }
    /**
     * Walks every flattened element, registering links from rich-text ops and from the element
     * itself, and starts image loads for "img" elements and for "btn" icons. A button without
     * properties or icon throws, which the inner catch ignores so the remaining elements are still
     * handled.
     */
    public final void preloadImages(PromotionStep step) {
        try {
            List<Step> elements = step.getElements();
            // Copies the list so flattening never changes the step's own element list.
            List<Step> allSteps = (elements != null)? new ArrayList<>(elements) : new ArrayList<Step>();
            if (!allSteps.isEmpty()) {
                allSteps = flattenElements(allSteps);
                for (Step aStep : allSteps) {
                    String link = aStep.getLink();
                    // get link from rich text
                    if (aStep.getRichText() != null) {
                        try {
                            JSONArray ops = aStep.getRichText().optJSONArray("ops");
                            if (ops != null) {
                                for (int j = 0; j < ops.length(); j++) {
                                    JSONObject attributes = ops.getJSONObject(j).optJSONObject("attributes");
                                    // Only ops whose attributes carry a non-empty link are
                                    // registered; registerLink then fetches the target only for
                                    // promotion or safe-start links.
                                    if (attributes != null && !attributes.optString("link").isEmpty()) {
                                        String ribbonLink = attributes.optString("link");
                                        registerLink(ribbonLink);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            SdkLog.error("failed to get link from rich text " + e.getMessage());
                        }
                    }
                    registerLink(link);
                    if (aStep.getType().equals("img")){
                        String imageUrl =  aStep.getImageUrl();
                        if (!TextUtils.isEmpty(imageUrl)) {
                            ImageLoader2.getInstance().load(imageUrl, null);
                        }
                    }
                    else if (aStep.getType().equals("btn")){
                        try {
                            JSONObject icon = aStep.getProperties().optJSONObject("icon");
                            String imageUrl = icon.optString("url");
                            if (!TextUtils.isEmpty(imageUrl)) {
                                ImageLoader2.getInstance().load(imageUrl, null);
                            }
                        }
                        catch (Exception ignore){}
                    }
                }
            }
        }
        catch (Exception e) {
            SdkLog.error("Error: %s" + e.getMessage());
        }
    }
    /**
     * Preloads each walkthrough step in turn; a walkthrough with no steps does nothing.
     */
    public final void preloadWalkthrough(WalkthroughPromotion data) {
        List<PromotionStep> allSteps = data.getSteps();
        if (allSteps != null) {
            for (PromotionStep s : allSteps) {
                preloadImages(s);
            }
        }
    }

    public void setStatsTimestamp(String promotionId, long timestampInMillis) {
        PromotionStats stats = promotionStats.get(promotionId);
        if (stats != null) {
            stats.setTimestamp(timestampInMillis);
        }
    }

    /**
     * The processedIds guard runs before the request, so a chain of links that returns to a
     * campaign already seen stops instead of fetching again. On a server error, the stored copy,
     * if any, is processed instead.
     */
    public final void fetchLinkedPromotion (final String promotionId, final FetchSource source) {
        try {
            if (!processedIds.contains(promotionId)) {
                processedIds.add(promotionId);
                ApiManager.getInstance().fetchPromotion(promotionId, "-1", new ResponseCallback() {

                    @Override
                    public void onError(JSONObject jsonObject, Error error) {
                        SdkLog.error("Couldn't get promotion: " + promotionId);
                        JSONObject promoJson = loadPromotionJson(promotionId);
                        if (promoJson != null) {
                            processPromotionData(promoJson, promotionId, source);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject, Map<String, List<String>> headers) {
                        processPromotionData(jsonObject, promotionId, source);
                    }
                });
            }
        }
        catch (Exception ex) {
            SdkLog.logException(ex);
            SdkLog.error("==ERR Failed to parse linked promotion" + ex.getLocalizedMessage());
        }
    }
    /**
     * Handles only widget groups of type "onboarding-list". Each child of type
     * "onboarding-list-item" maps its id to its completionGoal, defaulting to an empty string. The
     * map is stored with the campaign id, and the "oblist_<id>" user attribute is seeded with
     * stored progress only when it is not already set, so existing progress is kept.
     */
    public final void parseOnboardingList(final String promotionId, Step step) {
        try {
            if (step instanceof WidgetGroup) {
                String gt = ((WidgetGroup) step).getGroupType();
                if (gt != null && gt.equals("onboarding-list")) {
                    List<Step> listItem = ((WidgetGroup) step).getWidgets();
                    Map<String, String> tmpMap = new HashMap<>();
                    if (listItem != null) {
                        for (Step stepItem : listItem) {
                            String lt = ((WidgetGroup) stepItem).getGroupType();
                            if (lt != null && lt.equals("onboarding-list-item")) {
                                tmpMap.put(stepItem.getId(), stepItem.getProperties().optString("completionGoal", ""));
                            }
                        }
                    }
                    // Stored even when the group has no items, which gives an empty-map key.
                    onboardingGoals.put(tmpMap, promotionId);
                    if (SdkCore.getInstance().getUserAttributes().get("oblist_" + promotionId) == null) {
                        ABBI.setUserAttribute("oblist_" + promotionId, OnboardingStore.getInstance().getProgress(promotionId));
                    }
                }
            }
        } catch (Exception ex) {
            SdkLog.error("Failed to parse goals " + ex.getMessage());
        }
    }
    /**
     * A null or empty group id is ignored. Ids are appended without a duplicate check, so adding
     * one campaign twice lists it twice.
     */
    public final void addToGroup(String groupId, String promotionId) {
        if (!TextUtils.isEmpty(groupId)) {
            if (groupedPromotionIds.containsKey(groupId)) {
                groupedPromotionIds.get(groupId).add(promotionId);
            } else {
                List<String> tmp = new ArrayList<>();
                tmp.add(promotionId);
                groupedPromotionIds.put(groupId, tmp);
            }
        }
    }
    /**
     * Bubble sort in place, by descending priority: for n ids, n passes each compare n-1
     * neighbours and swap when the right one has the higher priority. Example: priorities [1, 3,
     * 2] become [3, 1, 2] and then [3, 2, 1] in the first pass. Equal priorities keep their order
     * because the test is strict, and pairs with missing stats are never swapped.
     */
    public final void sortByPriority(List<String> promotionIds, Map<String, PromotionStats> stats) {
        try {
            int Idslen = promotionIds.size();
            for (int i = 0; i < Idslen; ++i) {
                for (int j = 0; j < Idslen - 1; ++j) {
                    PromotionStats promotionWithPriority1 = stats.get(promotionIds.get(j));
                    PromotionStats promotionWithPriority2 = stats.get(promotionIds.get(j + 1));
                    if (promotionWithPriority1 != null && promotionWithPriority2 != null) {
                        if (promotionWithPriority2.getPriority() > promotionWithPriority1.getPriority()) {
                            String secondId = promotionIds.get(j + 1);
                            promotionIds.set(j + 1, promotionIds.get(j));
                            promotionIds.set(j, secondId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    /**
     * Fetches fresh content for a list entry; success goes to processFetchedPromotion with
     * isRefetching true, so the content is saved with the entry's revision id.
     */
    public final void refetchPromotion(final JSONObject promo) {
        try {
            String promotionId = promo.optString("_id");
            SdkLog.debug("promotion : " + promotionId + " has new revisionId, taking promotion from the server");
            ApiManager.getInstance().fetchPromotion(promotionId, "-1", new ResponseCallback() {
                @Override
                public void onError(JSONObject res, Error e) {
                    SdkLog.error("getPromotionContent#httpCallCompletedWithError() error. res: " + ((res != null) ? res.toString() : "no json"));
                    // Failed fetches still count toward expectedCount, so a server error on one
                    // campaign does not block the sorting and onPromotionsLoaded for the rest.
                    processFetchedPromotion(null, promo, true);
                }

                @Override
                public void onSuccess(JSONObject res, Map<String, List<String>> headers) {
                    processFetchedPromotion( res, promo, true);
                }
            });
        }
        catch(Exception ex) {
            SdkLog.logException(ex);
            SdkLog.error("==ERR Failed to parse promotion" + ex.getLocalizedMessage());
        }
    }
    /**
     * Handles content fetched by id outside the main load, such as linked or first campaigns. It
     * forces both id fields to the requested id, saves the content with revision "-1", and adds
     * default stats. The content is never added to the static or launcher lists and never counted
     * toward expectedCount.
     */
    public final void processPromotionData(JSONObject promo, String promotionId, FetchSource source) {
        try {
            if (promo != null) {
                promo.put("_id", promotionId);
                promo.put("promotion_id", promotionId);

                SdkStore.getInstance().savePromotion(promotionId, "-1", promo.optString("context_id"), promo.toString());

                // Register default stats for the promotion
                if (!promotionStats.containsKey(promotionId)) {
                    promotionStats.put(promotionId, new PromotionStats());
                }
                WMPromotionObject promoObj = WMPromotionObject.promotionWithData(promo);
                if (promoObj != null) {
                    promoObj.setPromotionId(promotionId);
                    promoObj.getPromotionEventsData().setFetchSource(source);
                    handlePromotion(promoObj);
                    // Registering action links can start further linked fetches;
                    // fetchLinkedPromotion's processedIds check keeps that recursion finite.
                    registerActionLinks(promoObj);
                }
            } else {
                SdkLog.error("content promotion of id %s returned empty.", promotionId);
            }
        }
        catch (Exception e) {
            SdkLog.error("Get promotion data by ID error: " + e.getLocalizedMessage());
        }
    }
    public final void processFetchedPromotion( JSONObject data, JSONObject promo, boolean isRefetching) {
        // A null body (a failed fetch, or a cached entry that is missing) builds no promotion but
        // still counts toward expectedCount, so the completion check below runs.
        if (data == null) {
            fetchedCounter.incrementAndGet();
        } else try {
            // The id comes from the list entry, not the content, so merged content always carries
            // the listed id.
            String promotionId = promo.optString("_id");
            data.put("promotion_id", promotionId);

            JSONObject mergedData = mergePromotionMeta(promo, data);

            WMPromotionObject promoObj = WMPromotionObject.promotionWithData(mergedData);

            // If the promotion object cannot be built, neither the lists nor the counter change,
            // and only the completion check below runs.
            if (promoObj != null) {
                processedIds.add(promotionId);

                JSONObject promoCtx = promo.optJSONObject("context");
                String ctxId = "";
                if (promoCtx != null)
                    ctxId = promoCtx.optString("id");
                // Refetched content is saved with its revision id and context id; for content
                // loaded from the store, only writeString with the context id is called.
                if (isRefetching) {
                    SdkStore.getInstance().savePromotion(promotionId, promo.optString("revision_id"), ctxId, mergedData.toString());
                } else {
                    SdkStore.getInstance().writeString(promotionId, ctxId);
                }

                // Divide the promotion into the correct group and get it priority
                PromotionType promoType = promoObj.getCls();
                // Launcher campaigns go to their own list whatever their trigger; among the
                // others, only static triggers enter staticPromotionIds.
                if (promoType == PromotionType.LAUNCHER) {
                    launcherPromotionIds.add(promotionId);
                }
                else {
                    if (promoObj.getTrigger() == TriggerType.STATIC) {
                        // A static campaign joins the list only if it is under its capping limit,
                        // is not the pending first campaign, and is not owned by a campaign list.
                        if (!promoObj.didReachCappingLimit() && !promotionId.equals(pendingId)) {
                            if (promotionLists == null || !promotionLists.getListedIds().contains(promotionId)) {
                                staticPromotionIds.add(promotionId);
                            }
                        }
                        // Capped listed campaigns are reported to the lists object so it can
                        // account for them, since they never enter the static list.
                        if (promoObj.didReachCappingLimit()) {
                            if (promotionLists != null && promotionLists.getListedIds().contains(promotionId)) {
                                promotionLists.onCapReached(promotionId);
                            }
                        }
                    }
                }
                // Put the promotion priority
                promotionStats.put(promotionId, new PromotionStats(promoObj.getPriority(), promoObj.getInSessionCap()));
                // Put the promotion to group
                addToGroup(promoObj.getPromotionEventsData().getGroupId(), promotionId);
                // Preload images and linked promotions
                handlePromotion(promoObj);
                // Register onboarding list goals
                registerOnboardingGoals(promoObj);

                registerActionLinks(promoObj);

                SdkLog.info("Campaign "
                        + promoObj.getPromotionId() + " was fetched from server:\n"
                        + "Campaign type - " +  (promoObj.getCls() != null ? promoObj.getCls().getName() : "")
                        + " ; Campaign trigger - " + (promoObj.getTrigger() != null ? promoObj.getTrigger().getName(): "")
                        + "\n");
                // Incremented last, so a campaign that throws earlier in this block is not
                // counted.
                fetchedCounter.incrementAndGet();
            }
        }
        catch(Exception ex) {
            SdkLog.error("===ERR getPromotionContent " + ex.getLocalizedMessage());
        }

        // Runs only when the count matches exactly. For example, with expectedCount 3 the third
        // processed response, successful or null, removes A/B-excluded ids, sorts both lists and
        // notifies CampaignManager.
        if (fetchedCounter.get() == expectedCount) {
            // AB-TESTING
            if (abTestings != null) {
                staticPromotionIds.removeAll(abTestings.getExcludedIds());
            }
            // ----------------------------------
            // Sort the promotion by their priority
            // ----------------------------------
            sortByPriority(staticPromotionIds, promotionStats);
            sortByPriority(launcherPromotionIds, promotionStats);

            CampaignManager.getInstance().onPromotionsLoaded();
        }
    }
    /**
     * Entry point for a campaign-list response, either from the server or from cache. A missing
     * "__ctx__" object throws, which is logged, and no fetch or DATA_FETCHED event follows. A/B
     * testing and list settings are replaced only when present, so earlier ones otherwise remain.
     */
    public void onPromotionsReceived(JSONObject json, boolean fromCache) {
        try {
            SdkStore.getInstance().reloadAll();
            JSONObject context = json.getJSONObject("__ctx__");
            PromotionContext promoContext = new PromotionContext(context);
            // applying internal context to SDK Store
            applyContext(promoContext);
            PromotionEvaluator.getInstance().setContextProvider(promoContext);

            contextId = promoContext.getContextId();
            // AB-TESTING
            JSONObject abTesting = context.optJSONObject("ab_testings");
            if (abTesting != null)
                abTestings =  new AbTestAssigner(abTesting);
            // BULK/LIST PROMOS
            JSONArray lists = context.optJSONArray("lists");
            if (lists != null)
                promotionLists = new PromotionLists(lists);
            // The list of promotions
            JSONArray promos = json.optJSONArray("*");

            if (promos != null) {
                // Collects every entry and logs one description each; the log is written only when
                // at least one campaign arrived.
                List<JSONObject> promotions = new ArrayList<>();
                StringBuilder logMsg = new StringBuilder();
                logMsg.append("List of campaigns received:\n");
                for (int i = 0; i < promos.length(); i++) {
                    JSONObject promo = promos.getJSONObject(i);
                    logMsg.append(describeCampaign(i, promo));
                    promotions.add(promo);
                }
                if (!promotions.isEmpty()) {
                    SdkLog.info(logMsg.toString());
                }
                // Here we filter the promotions that can be presented
                // and the API key promotions
                // and take a union of them.
                List<JSONObject> notifyPromotions = filterEligible(promotions);
                List<JSONObject> keyPromotions = filterWithKey(promotions);
                // Keyed campaigns are included even when filterEligible rejects them, for example
                // because of caps or status.
                List<JSONObject> readyPromotions = unionPromotions(notifyPromotions, keyPromotions);
                // Set before any fetch starts, because cached content is processed synchronously
                // inside the calls below.
                expectedCount = readyPromotions.size();
                // An empty ready set posts DATA_FETCHED directly, since processFetchedPromotion
                // would never run to reach the completion check.
                if (readyPromotions.isEmpty()) {
                    notifyDataFetched();
                }
                else if (fromCache && !ConfigManager.getInstance().isPreviewMode()) {
                    fetchCachedPromotions(readyPromotions);
                }
                else {
                    fetchPromotionContent(readyPromotions);
                }

                // Runs on every response that has an entries array, even when nothing is ready, so
                // attributes of campaigns no longer listed are cleared.
                cleanupOnboardingAttributes(promotions);
            }
            else {
                notifyDataFetched();
            }
        }
        catch (Exception ex) {
            SdkLog.error("failed to get data " + ex.getMessage());
        }
    }
    public final boolean isCachedUpToDate(String promotionId, JSONObject promo) {
        try {
            String revisionId = promo.optString("revision_id");
            // A missing revision_id returns true, so the promotion is always fetched from the
            // server. Otherwise the result is whether the store lacks this revision.
            if (!TextUtils.isEmpty(revisionId)) {
                return !SdkStore.getInstance().containsKey(promotionId, revisionId);
            }
            return true;
        }
        catch (Exception e) {
            // if there is any problem with the revisionId, just fetch the promotion from the server
            SdkLog.error("Failed to handle with cached promotion");
            return true;
        }
    }
    /**
     * Returns 0 for a campaign with no stats entry.
     */
    public long getStatsTimestamp(String promotionId) {
        PromotionStats stats = promotionStats.get(promotionId);
        return stats != null ? stats.getTimestamp() : 0;
    }
    public List<String> getLauncherPromotionIds() {
        return launcherPromotionIds;
    }
    /**
     * Scans the top-level elements of each walkthrough step, or of a single step, for onboarding
     * lists; nested groups below that level are not flattened here.
     */
    public final void registerOnboardingGoals(WMPromotionObject promo) {
        try {
            if (promo.isWalkthrough()) {
                for (PromotionStep step : ((WalkthroughPromotion) promo).getSteps()) {
                    if (step.getElements() != null) {
                        for (Step subStep : step.getElements()) {
                            parseOnboardingList(promo.getPromotionId(), subStep);
                        }
                    }
                }
            }
            else if ( promo instanceof PromotionStep) {
                List<Step> steps = ((PromotionStep) promo).getElements();
                if (steps != null) {
                    for (Step subStep : steps) {
                        parseOnboardingList(promo.getPromotionId(), subStep);
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.error("Failed to handle with OnBoarding Goals " + e.getMessage());
        }
    }

    /**
     * Marks the campaign as pending before the processedIds check, so it is kept out of the static
     * list even when already processed. CampaignManager is notified only after content is
     * processed; on error that happens only if a stored copy exists.
     */
    public void fetchFirstPromotion(final String promotionId, final FetchSource source) {
        try {
            pendingId = promotionId; // don't put this promo into the static prio array.
            if (!processedIds.contains(promotionId)) {
                processedIds.add(promotionId);
                requestedIds.add(promotionId);
                ApiManager.getInstance().fetchPromotion(promotionId, "-1", new ResponseCallback() {

                    @Override
                    public void onError(JSONObject jsonObject, Error error) {
                        SdkLog.error("Couldn't get promotion: " + promotionId);
                        JSONObject promoJson = loadPromotionJson(promotionId);
                        if (promoJson != null) {
                            processPromotionData(promoJson, promotionId, source);
                            CampaignManager.getInstance().onFirstPromotionLoaded();
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject, Map<String, List<String>> headers) {
                        processPromotionData(jsonObject, promotionId, source);
                        CampaignManager.getInstance().onFirstPromotionLoaded();
                    }
                });
            }
        } catch (Exception ex) {
            SdkLog.error("==ERR Failed to get first promotion" + ex.getMessage());
        }
    }

    public void setPromotionStatus(String promotionId, String event) {
        PromotionStats stats = promotionStats.get(promotionId);
        if (stats != null) {
            stats.setStatus(event);
        }
    }
    /**
     * First registers every id in requestedIds and hands the set to the store and the lists. Then
     * each campaign is either refetched from the server or processed from its stored string. A
     * campaign with no stored string is neither fetched nor counted, so fetchedCounter cannot
     * reach expectedCount through that campaign.
     */
    public final void fetchPromotionContent(List<JSONObject> promos) {
        for (JSONObject promo : promos) {
            String pid = promo.optString("_id");
            requestedIds.add(pid);
        }
        SdkStore.getInstance().removeKeys(requestedIds);
        if (promotionLists != null) {
            promotionLists.syncIds(requestedIds);
        }

        for (final JSONObject promo : promos) {
            String promotionId = promo.optString("_id");

            if (isCachedUpToDate(promotionId, promo)) {
                refetchPromotion(promo);
            }
            else {
                try {
                    final String jsonStr = SdkStore.getInstance().readString(promotionId);
                    if (jsonStr != null) {
                        processFetchedPromotion(new JSONObject(jsonStr), promo, false);
                    }
                }
                catch(Exception ex) {
                    SdkLog.error("failed to loadPromotionContent " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Builds a promotion object from stored content; returns null when nothing is stored or the
     * content does not parse.
     */
    public WMPromotionObject loadPromotion(String promotionId) {
        String jsonStr = SdkStore.getInstance().readString(promotionId);
        if (jsonStr != null) {
            try {
                JSONObject content = new JSONObject(jsonStr);
                WMPromotionObject promotionObject = WMPromotionObject.promotionWithData(content);
                return promotionObject;
            } catch (Exception ex) {
                SdkLog.error(ex.getMessage());
            }
        }
        return null;
    }

    /**
     * Keeps campaigns that have a non-empty API trigger key, in input order.
     */
    public final List<JSONObject> filterWithKey(List<JSONObject> promotions) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject promotion : promotions) {
            if (!TextUtils.isEmpty(promotion.optString("key"))) {
                result.add(promotion);
            }
        }
        return result;
    }
    public Map<Map<String, String>, String> getOnboardingGoals() {
        return onboardingGoals;
    }

    /**
     * Collects every link a promotion can open: action links, the popup link of a single step, and
     * target links of walkthrough steps whose step type is 7. Each link goes through registerLink,
     * which fetches linked campaigns in advance.
     */
    public void registerActionLinks(WMPromotionObject promo) {
        try {
            List<PromotionAction> actions = promo.getActions();

            for (PromotionAction action : actions) {
                String actionLink = action.getLink();
                if (actionLink != null) {
                    registerLink(actionLink);
                }
            }

            if (promo instanceof PromotionStep && ((PromotionStep) promo).getPopupLink() != null) {
                String popupLink = ((PromotionStep) promo).getPopupLink();
                registerLink(popupLink);
            }

            if (promo.isSWT() && promo instanceof WalkthroughPromotion) {
                for (PromotionStep step : ((WalkthroughPromotion) promo).getSteps()) {
                    if (step.getStepType() == 7) {
                        registerLink(step.getTargetLink());
                    }
                }
            }
        }
        catch (Exception ex) {
            SdkLog.error("Error: %s" + ex.getMessage());
        }
    }

    /**
     * Returns a new empty list when no lists were received, so callers need no null check.
     */
    public List<String> getListPromotionIds () {
        if (promotionLists != null) {
            return promotionLists.getPromotionIds();
        }
        return new ArrayList<>();
    }

    /**
     * Returns null for a group id that was never added.
     */
    public List<String> getGroupedPromotionIds(String pid) {
        return groupedPromotionIds.get(pid);
    }



    /**
     * Returns the campaigns that may be shown now. A campaign is dropped if it is disabled outside
     * preview mode, if its stored status is "never", or if it is inside its "maybe" wait. It is
     * also dropped if it reached its cap or its frequency interval has not passed. Finally,
     * campaigns that PromotionGrouper selects are removed.
     */
    public final List<JSONObject> filterEligible(List<JSONObject> promotions) {
        if (ConfigManager.getInstance().showAllPromotions()) {
            // The input list itself is returned, not a copy.
            return promotions;
        }
        List<JSONObject> shouldBePresentedPromotions = new ArrayList<>();

        for (JSONObject promotion : promotions) {
            if (!ConfigManager.getInstance().isPreviewMode()) {
                if (!promotion.optBoolean("enabled", false)) {
                    continue;
                }
            }
            String promotionId = promotion.optString("_id");
            int cap = promotion.optInt("cap", 1);
            // An unlimited cap of -1 becomes Integer.MAX_VALUE so the impressions < cap test
            // always passes; a missing cap counts as 1, so one impression blocks it.
            cap = cap == -1 ? Integer.MAX_VALUE : cap;

            // --------------------------------------------------------------
            // get frequency settings, if there is none, the interval defaults to 1
            int intervalValue = 1;
            String intervalType = "";
            try {
                JSONObject freqObj = promotion.optJSONObject("frequency");
                if (freqObj != null) {
                    JSONObject frequency = freqObj.optJSONObject("betweenSessions");
                    if (frequency != null) {
                        // A betweenSessions object without an interval yields 0 here, not the
                        // default 1.
                        intervalValue = frequency.optInt("interval");
                        intervalType = frequency.optString("type");
                    }
                }
            } catch (Exception ex) {
                SdkLog.error(""  + ex.getMessage());
            }

            SdkStore store = SdkStore.getInstance();
            String status = store.getPromotionStatus(promotionId);
            int impressions =  store.getImpressionCount(promotionId);

            if (!TextUtils.isEmpty(status)) {
                if (status == null) {
                    continue;
                }
                switch (status) {
                    case "abbi://never":
                        SdkLog.info(String.format("Campaign %s will not be shown because CTA never was tapped", promotionId));
                        continue;
                    // Once the maybe period is over, control falls through into default, so the
                    // cap and interval checks still apply.
                    case "abbi://maybe":
                        // if timeToShow, pass further
                        if (!FrequencyChecker.isMaybePeriodOver(promotionId)) {
                            SdkLog.info(String.format("Campaign %s will not be shown because it is waiting for maybe period to pass", promotionId));
                            continue;
                        }
                    default:
                        // if impressions bellow cap, pass further
                        if (!(impressions < cap
                                && FrequencyChecker.isIntervalPassed(promotionId, intervalValue, intervalType))) {
                            SdkLog.info(String.format("Campaign %s will not be shown because it reached its impression limit", promotionId));
                            continue;
                        }
                }
            } else {
                if (!(impressions < cap
                        && FrequencyChecker.isIntervalPassed(promotionId, intervalValue, intervalType))) {
                    SdkLog.info(String.format("Campaign %s will not be shown because it reached its impression limit", promotionId));
                    continue;
                }
            }
            shouldBePresentedPromotions.add(promotion);
        }
        try {
            // Removal uses JSONObject equality, so only the same objects from the input list are
            // removed. If grouping throws, the list is returned without this step.
            List<JSONObject> nonRelevant = PromotionGrouper.selectPromotions(promotions);
            for (JSONObject nr : nonRelevant) {
                shouldBePresentedPromotions.remove(nr);
            }
        }
        catch(Exception ex) {
            SdkLog.error(ex.getMessage());
        }
        return shouldBePresentedPromotions;
    }
    public String getContextId () {
        return contextId;
    }

    /**
     * Counts an impression only for campaigns in the static list or the campaign lists, and only
     * if stats exist.
     */
    public void countImpression(String promotionId) {
        PromotionStats stats = promotionStats.get(promotionId);
        if (staticPromotionIds.contains(promotionId) || (promotionLists != null && (promotionLists.getPromotionIds().contains(promotionId)))) {
            if (stats != null) stats.incrementImpressions();
        }
    }

    /**
     * Processes each campaign from the store; a missing or unparsable entry arrives as null and is
     * still counted, so completion is reached.
     */
    public final void fetchCachedPromotions(List<JSONObject> promos) {
        try {
            for (JSONObject promo : promos) {
                JSONObject content = loadPromotionJson(promo.optString("_id"));

                processFetchedPromotion(content, promo, false);
            }
        } catch (Exception ex) {
            SdkLog.error(ex.getLocalizedMessage());
        }
    }

    public List<String> getStaticPromotionIds() {
        return staticPromotionIds;
    }

    /**
     * Returns null both when nothing is stored and when the stored text is not valid JSON.
     */
    public final JSONObject loadPromotionJson(String promotionId) {
        String json = SdkStore.getInstance().readString(promotionId);
        if (json != null) {
            try {
                return new JSONObject(json);
            } catch (Exception ex) {
                SdkLog.error(ex.getMessage());
            }
        }
        return null;
    }

    /**
     * Clears "oblist_<id>" user attributes whose id is not among the received campaigns. Example:
     * key "oblist_42" splits into ["", "42"], and if no entry has _id 42, the attribute is set to
     * null. It runs on a new thread and does nothing for an empty list, so an empty response never
     * clears progress.
     */
    public final void cleanupOnboardingAttributes(final List<JSONObject> promotions) {
        // Cleanup the onboarding related cached user attributes
        if (!promotions.isEmpty()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, Object> attrs = SdkCore.getInstance().getUserAttributes().getAll();
                        Set<String> obAttr = new HashSet<>();
                        if (!attrs.isEmpty()) {
                            boolean hasOnboardingAttributes = false;
                            for (String key : attrs.keySet()) {
                                if (key.startsWith("oblist_")) {
                                    String[] items = key.split("oblist_");
                                    if (items.length > 1) obAttr.add(items[1]);
                                    hasOnboardingAttributes = true;
                                }
                            }
                            if (hasOnboardingAttributes) {
                                Set<String> pids = new HashSet<>();
                                for (JSONObject JObject : promotions) {
                                    // Ids are compared as text from optLong, so a missing _id
                                    // becomes "0".
                                    pids.add(Long.toString(JObject.optLong("_id")));
                                }
                                for (String id : obAttr) {
                                    if (!pids.contains(id)) {
                                        ABBI.setUserAttribute("oblist_" + id, null);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        SdkLog.error("failed to remove unnecessary onBoarding attribute " + ex.getMessage());
                    }
                }
            }).start();
        }
    }
    /**
     * Fetches the campaign a link points to, if it is a promotion action or a safe-start link; any
     * other link or null is ignored. For promotion actions the id is the text after the first
     * "promotion/", for safe-start links it comes from PromotionUrl, and only a positive id is
     * fetched.
     */
    public final void registerLink(String link) {
        if (link == null) {
            return;
        }
        else if (!PromotionClickHandler.isPromotionAction(link) && !PromotionClickHandler.isSafeStartAction(link)) {
            return;
        }
        String promotionId;
        FetchSource source;
        if(PromotionClickHandler.isPromotionAction(link)) {
            source = FetchSource.LINKED_PROMOTION;
            String[] s = link.split("promotion/");
            promotionId = s.length > 1 ? s[1] : "";
        } else {
            source = FetchSource.SAFE_START;
            PromotionUrl purl = new PromotionUrl(link);
            promotionId = purl.getPromotionId() != null ? purl.getPromotionId() : "";
        }
        if (Long.parseLong(promotionId) > 0) {
            fetchLinkedPromotion(promotionId, source);
        }
    }
    public boolean hasLists() {
        return promotionLists != null;
    }

    /**
     * Posted when there is nothing to process, in place of the onPromotionsLoaded path.
     */
    public void notifyDataFetched() {
        EventBus.getInstance().post("synotor.sdk.DATA_FETCHED", null);
    }

    /**
     * Applies the A/B variant chosen for the campaign, if A/B settings exist and a variant is
     * assigned.
     */
    public void applyAbTest(String promoId) {
        if (abTestings != null) {
            String variantName =  abTestings.getVariantName(promoId);
            if (variantName != null) {
                abTestings.setVariant(variantName, promoId, true);
            }
        }
    }

    public void removeLauncherPromotion(String promoId) {
        try {
            launcherPromotionIds.remove(promoId);
        }
        catch (Exception ex) {
            SdkLog.error("Can't remove promotion from list: " + ex.toString());
        }
    }

    // remove last presented static or list promotion id
    public void dismissPromotion(String promotionId) {
        try {
            PromotionStats stats = promotionStats.get(promotionId);
            if (stats != null && stats.reachedSessionCap()) {
                if (staticPromotionIds.contains(promotionId)) {
                    staticPromotionIds.remove(promotionId);
                } else if (promotionLists != null && (promotionLists.getPromotionIds().contains(promotionId))){
                    promotionLists.removePromotion(promotionId);
                }
            }
        } catch (Exception e) {
            SdkLog.error("Can't remove promotion from list: " + e.toString());
        }
    }

}
