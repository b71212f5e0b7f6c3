package com.bravorio.aridriver.Utils;

import android.app.Activity;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class ReviewUtil {

    /**
     * Asks Google Play for a review flow and shows it when Play grants one.
     */
    public static void launchReviewInterface(final Activity activity) {
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            // When Play refuses, nothing is shown and the caller is not told. The launch result is
            // not checked.
            if (task.isSuccessful()) {
                manager.launchReviewFlow(activity, task.getResult());
            }
        });
    }
}
