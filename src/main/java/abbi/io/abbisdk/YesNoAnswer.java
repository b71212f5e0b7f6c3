/*
 * Pairs a promotion question with a yes or no answer and turns it into the option index the
 * question maps to "yes" or "no", or -1 when the question has no index map or no entry for that
 * answer.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

public class YesNoAnswer implements CaptureListener {
    public boolean answerYes;
    public PromotionStep question;

    public YesNoAnswer(PromotionStep question, boolean answerYes) {
        this.answerYes = answerYes;
        this.question = question;
    }

    public int getOptionIndex() {
        if (this.question.getOptionIndexes() != null) {

            Integer index = (Integer) this.question.getOptionIndexes().get(answerYes ? "yes" : "no");
            if (index != null) return index;
        }

        return -1;
    }
}
