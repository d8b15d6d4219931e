// Stand-in for the Play In-App Review library's ReviewInfo, which can't be had here. It carries
// nothing; the review stand-in (ReviewManager) shows no review.
package com.google.android.play.core.review;

public class ReviewInfo {
}
