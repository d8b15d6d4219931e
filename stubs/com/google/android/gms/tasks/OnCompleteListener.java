// Stand-in for the Play tasks library's OnCompleteListener, the listener of the Task stand-in.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
