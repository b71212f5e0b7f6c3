/*
 * Chooses the Step subclass for a JSON step definition by its "type" and, for groups, its
 * "groupType".
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class StepFactory {
    /**
     * create a step instance from the json object
     * @param res - json object
     * @param promotionId - the promotion id
     * @return Step
     */
    public static Step createStep(JSONObject res, String promotionId) {
        // optString gives "" for a missing key, so a step with no type becomes a plain Step.
        // Examples: group plus carousel gives CarouselStep, group plus an unknown groupType gives
        // WidgetGroup, and input gives InputStep.
        String stepType = res.optString("type");
        if (stepType == null) return null;

        if (stepType.equals("group")) {
            String groupType = res.optString("groupType");
            if (groupType == null) return null;

            switch (groupType) {
                case "carousel":
                    return new CarouselStep(res, promotionId);

                case "onboarding-list-item":
                    return new OnboardingListStep(res, promotionId);

                case "survey-item":
                    return new MandatoryStep(res, promotionId);

                default:
                    return new WidgetGroup(res, promotionId);
            }
        }

        return stepType.equals("input") ? new InputStep(res, promotionId) : new Step(res, promotionId);
    }
}
