/*
 * Maps a numeric step type to a new PromotionSource handler, creating a fresh instance on every
 * call.
 */
package abbi.io.abbisdk;

public class HandlerFactory {

    public static PromotionSource createHandler(int stepType) {
        switch (stepType){
            case 2:
                return new SurveyStepHandler();
            case 3:
                return new TooltipStepHandler();
            case 4:
                return new ShoutoutStepHandler();
            case 5:
                return new WalkthruStepHandler();
            case 6:
                return new NoOpHandler();
            case 7:
                return new PowerModeStepHandler();
            case 8:
                return new ScrollActionStep();
            case 0:
            case 1:
            // Types 0 and 1, and any value not listed, get DefaultStepHandler, so the factory
            // never returns null.
            default:
                return new DefaultStepHandler();
        }
    }
}
