/*
 * Deferred review step posted by ReviewDialogCallback. When run, it starts the in-app review if
 * MainActivity reports one is due, and otherwise opens the store page; any error is only logged.
 */
package viet.dev.apps.wpchangerpro.activities;

public class DelayedReviewCheck implements Runnable {
    public final ReviewDialogCallback callback;

    public DelayedReviewCheck(ReviewDialogCallback input) {
        callback = input;
    }

    @Override
    public void run() {
        try {
            if (MainActivity.shouldShowReview(callback.activity)) {
                MainActivity.startReviewFlow(callback.activity);
            } else {
                callback.activity.openAppRating();
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }
}
