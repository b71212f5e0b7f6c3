/*
 * Evaluates the filter expressions of promotions held by a pluggable PromotionContext, through
 * getInstance, which lazily creates a shared instance. evalPromotionFilter2 reads a promotion's
 * JSON by id and evaluates its filter.expression with ConditionEvaluator. When the evaluator
 * reports a rewritten expression, it stores that back through savePromotionContext.
 * parsedStepExpression2 uses simplifyExpression on step expressions when segmentation is disabled,
 * replacing APP_PUBLIC, APP and GOAL_COUNT comparisons with true. Without a provider, reads give
 * an empty object and saves do nothing.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PromotionEvaluator {
    public static final Object instanceLock = new Object();
    public static volatile PromotionEvaluator instance;

    public PromotionContext contextProvider;


    /**
     * Double-checked locking: the volatile field lets the unlocked read see a fully built
     * instance, and the second check under the lock stops two threads from each creating one.
     */
    public static PromotionEvaluator getInstance() {
        PromotionEvaluator result = instance;
        if (result == null) {
            synchronized (instanceLock) {
                result = instance;
                if (result == null) {
                    instance = result = new PromotionEvaluator();
                }
            }
        }
        return result;
    }

    // Replaces APP_PUBLIC, APP and GOAL_COUNT conditions with "true".
    public static String simplifyExpression(String expression) {
        // For example, "APP(lang) == 'en' && GOAL_COUNT(buy) > 2" becomes "true && true". A null
        // expression throws at contains, the error is logged, and null is returned.
        String terminatedExpression = expression;
        try {
            Matcher m;
            if (expression.contains("APP_PUBLIC")) {
                m = Pattern.compile("APP_PUBLIC\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'").matcher(expression);
                // Each match found in the scanned string triggers one replaceFirst on the working
                // copy, which removes the leftmost remaining match, so every match gets replaced.
                while (m.find()) {
                    terminatedExpression = terminatedExpression.replaceFirst("APP_PUBLIC\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'","true");
                }
            }
            if (expression.contains("APP")) {
                // This pattern needs a parenthesis right after APP, so it leaves APP_PUBLIC
                // comparisons alone.
                m = Pattern.compile("APP\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'").matcher(expression);
                while (m.find()) {
                    terminatedExpression = terminatedExpression.replaceFirst("APP\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'","true");
                }
            }
            if (terminatedExpression.contains("GOAL_COUNT")) {
                // The last group is the number compared with, so in "GOAL_COUNT(x) > 1 && y == 2"
                // only "GOAL_COUNT(x) > 1" becomes "true".
                m = Pattern.compile("GOAL_COUNT\\((.*?)\\)\\s+(>|<|==)\\s+([0-9]+)").matcher(terminatedExpression.trim());
                while (m.find()) {
                    terminatedExpression = terminatedExpression.replaceFirst("GOAL_COUNT\\((.*?)\\)\\s+(>|<|==)\\s+([0-9]+)","true");
                }
            }
            return terminatedExpression;
        } catch (Exception e) {
            SdkLog.error(SdkLog.LogCategory.SEGMENTATION, e.getMessage());
        }
        return terminatedExpression;
    }

    public void setContextProvider(PromotionContext contextProvider) {
        this.contextProvider = contextProvider;
    }

    public final void savePromotionContext(String promoId, JSONObject context) {
        try {
            if (contextProvider != null) {
                contextProvider.setPromotion(promoId, context);
            }
        } catch (Exception e) {
            SdkLog.error(SdkLog.LogCategory.SEGMENTATION, "setPromotionContextJsonObject() failed " + e.getMessage());
        }
    }

    public boolean evalPromotionFilter2(String promoId) {
        try {
            SdkLog.verbose(SdkLog.LogCategory.SEGMENTATION, "Eval promotion expression: " + promoId);
            JSONObject jsonPromo = getPromotionContextJsonObject2(promoId);
            if (jsonPromo != null) {
                JSONObject filterObject = jsonPromo.optJSONObject("filter");
                // An empty or missing expression means there is no filter, so the promotion
                // passes. A promotion without a filter object throws here and ends in the outer
                // catch, returning false.
                String expression = filterObject.optString("expression", null);
                if (TextUtils.isEmpty(expression)) {
                    return true;
                } else {
                    ConditionParser.Result result = ConditionEvaluator.evaluate(expression);
                    try {
                        // filterObject is the object inside jsonPromo, so the put already changes
                        // it before the promotion is saved. If saving fails, the error is logged
                        // and the evaluated result is still returned.
                        if (result.isExpressionUpdated()) {
                            //Updating expression.
                            filterObject.put("expression", result.getExpression());
                            jsonPromo.put("filter", filterObject);
                            savePromotionContext(promoId, jsonPromo);
                        }
                    } catch (Exception e) {
                        SdkLog.error("failed to update the expression " + e.getMessage());
                    }

                    return result.getResult();
                }
            } else {
                SdkLog.error(SdkLog.LogCategory.SEGMENTATION, "failed to eval promotion: promoId is empty");
            }
        } catch (Exception e) {
            SdkLog.error(SdkLog.LogCategory.SEGMENTATION, "evalPromotionFilter() error: %s", e.getMessage());
        }
        return false;
    }

    public String getPromotionExpression(String promoId) {
        JSONObject jsonPromo = getPromotionContextJsonObject2(promoId);
        if (jsonPromo != null) {
            JSONObject filterObject = jsonPromo.optJSONObject("filter");
            if (filterObject != null) {
                // optString without a default gives an empty string when the key is absent, which
                // matches the fallback below.
                return filterObject.optString("expression");
            }
        }
        return "";
    }

    public final JSONObject getPromotionContextJsonObject2(String promoId) {
        try {
            if (contextProvider == null) {
                // Returns an empty object, not null. evalPromotionFilter2 then finds no filter and
                // returns false, and getPromotionExpression returns an empty string.
                return new JSONObject();
            } else {
                return contextProvider.getPromotion(promoId);
            }
        } catch (Exception e) {
            SdkLog.error(SdkLog.LogCategory.SEGMENTATION,"getPromotionContextJsonObject() error: %s", e.getMessage());
        }
        return new JSONObject();
    }

    public String parsedStepExpression2(String expression) {
        try {
            SdkLog.verbose(SdkLog.LogCategory.SEGMENTATION, "Eval promotion expression");
            // The expression is simplified only when ConfigManager reports segmentation as
            // disabled. Otherwise, or if the check throws, it is returned unchanged.
            if (ConfigManager.getInstance().isSegmentationDisabled()) {
                expression = simplifyExpression(expression);
            }
        } catch (Exception e) {
            SdkLog.error(SdkLog.LogCategory.SEGMENTATION, "parsedStepExpression() error: %s", e.getMessage());
        }
        return expression;
    }

}
