/*
 * Handles the buttons of the thanks dialog shown after a premium change. Confirm records the app
 * as rated, then either shows home and runs DelayedReviewCheck 100 ms later, or at once starts the
 * in-app review when due and otherwise opens the store page. Cancel resets the session only in the
 * delayed case.
 */
package viet.dev.apps.wpchangerpro.activities;

import android.os.Handler;

import viet.dev.apps.wpchangerpro.ConfirmCallback;
import viet.dev.apps.wpchangerpro.FolderUtils;

public class ReviewDialogCallback implements ConfirmCallback {
    public final MainActivity activity;
    /**
     * Set by onPremiumChanged: true when home was not shown at the premium change.
     */
    public final boolean afterDelay;

    public ReviewDialogCallback(MainActivity root, boolean delayed) {
        activity = root;
        afterDelay = delayed;
    }

    @Override
    public void onConfirm() {
        try {
            MainActivity.markRated(activity);
            if (afterDelay) {
                // Home is shown first, and the review check waits 100 ms on this thread's looper
                // before running.
                activity.showDefault();
                Handler handler = new Handler();
                handler.postDelayed(new DelayedReviewCheck(this), 100L);
            } else {
                boolean shouldRequest = MainActivity.shouldShowReview(activity);
                if (shouldRequest) {
                    MainActivity.startReviewFlow(activity);
                    return;
                }
                activity.openAppRating();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        try {
            if (afterDelay) {
                FolderUtils.resetSession(activity.getHostActivity());
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
