// Stand-in for the Play In-App Review library's ReviewManagerFactory, which can't be had here.
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {

    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
