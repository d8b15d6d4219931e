// Stand-in for the Play In-App Review library's ReviewManager (obfuscated name ie0), which can't
// be had here. Both tasks complete successfully and nothing is shown.
package viet.dev.apps.wpchangerpro;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;

public class ie0 {

    // Launch review flow
    public in0 a(Activity activity, ReviewInfo reviewInfo) {
        return new in0(null);
    }

    // Request review flow
    public in0 b() {
        return new in0(new ReviewInfo());
    }
}
