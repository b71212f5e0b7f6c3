/*
 * Builds rule objects that test whether the UI element named by the first condition of a query is
 * present, for a rule engine that scores 1 for a pass and 0 for a fail. Four factories return
 * anonymous subclasses that differ in two ways. The guarded ones return 1 outright in preview mode
 * and ask ApiManager.isViewShown, while the others ask isInView. The negated ones invert that
 * answer.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;

import java.util.List;

public class ElementCheckRule extends BaseRule {

    public ElementCheckRule() {
        super(1);
    }

    public ElementCheckRule(int order) {
        super(1, order);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Ignores the list it is given and returns 0 for every input.
     */
    @Override
    public Integer aggregate(List<Integer> result) {
        return 0;
    }

    /**
     * Passes order 0, where createGuardedRule passes 1; the two unguarded factories use the
     * default constructor.
     */
    public static ElementCheckRule createGuardedNegatedRule() {
        return new ElementCheckRule(0) {
            @Override
            public Integer evaluate(List<RuleEngine.Condition> query) {
                // Preview mode returns before the query is read, so even an empty query passes
                // here.
                if (ConfigManager.getInstance().isPreviewMode()) return 1;
                boolean isValid = false;
                try {
                    // Negation applies only when an id exists: an empty query, a null id or an
                    // exception from ApiManager all leave isValid false and yield 0, so this rule
                    // fails rather than passes when there is nothing to check.
                    if (query.size() > 0 && query.get(0).getElementId() != null) {
                        isValid = !ApiManager.getInstance().isViewShown(query.get(0).getElementId());
                    }
                } catch (Exception e) {
                    SdkLog.error(e.getMessage());
                }
                return isValid ? 1 : 0;
            }
        };
    }

    public static ElementCheckRule createNegatedRule() {
        return new ElementCheckRule() {
            @Override
            public Integer evaluate(List<RuleEngine.Condition> query) {
                boolean isValid = false;
                try {
                    if (query.size() > 0 && query.get(0).getElementId() != null) {
                        isValid = !ApiManager.getInstance().isInView(query.get(0).getElementId());
                    }
                } catch (Exception e) {
                    SdkLog.error(e.getMessage());
                }
                return isValid ? 1 : 0;
            }
        };
    }

    public static ElementCheckRule createGuardedRule() {
        return new ElementCheckRule(1) {
            @Override
            public Integer evaluate(List<RuleEngine.Condition> query) {
                if (ConfigManager.getInstance().isPreviewMode()) return 1;
                boolean isValid = false;
                try {
                    if (query.size() > 0 && query.get(0).getElementId() != null) {
                        isValid = ApiManager.getInstance().isViewShown(query.get(0).getElementId());
                    }
                } catch (Exception e) {
                    SdkLog.error(e.getMessage());
                }
                return isValid ? 1 : 0;
            }
        };
    }

    public static ElementCheckRule createRule() {
        return new ElementCheckRule() {
            @Override
            public Integer evaluate(List<RuleEngine.Condition> query) {
                boolean isValid = false;
                try {
                    if (query.size() > 0 && query.get(0).getElementId() != null) {
                        isValid = ApiManager.getInstance().isInView(query.get(0).getElementId());
                    }
                } catch (Exception e) {
                    SdkLog.error(e.getMessage());
                }
                return isValid ? 1 : 0;
            }
        };
    }
}
