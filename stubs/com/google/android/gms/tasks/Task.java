// Stand-in for the Play tasks library's Task, as returned by the In-App Review stand-in
// (ReviewManager); the library can't be had here. Every task is already complete and successful.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    // The listener runs later on the main looper
    public void addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
    }

    public TResult getResult() {
        return result;
    }

    public boolean isSuccessful() {
        return true;
    }
}
