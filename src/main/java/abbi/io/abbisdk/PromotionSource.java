/*
 * Contract for a source of promotion steps that reports a view type and an item count and binds a
 * PromotionStep to a StepListener.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

public interface PromotionSource {
    int getViewType();
    int getCount();

    void bindItem(PromotionStep promotionStep, ActionScheduler.StepListener listener);
}
