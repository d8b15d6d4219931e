// Stand-in for the Play tasks library's Task (obfuscated name in0), as returned by the In-App
// Review stand-in (ie0); the library can't be had here. Every task is already complete and
// successful.
package viet.dev.apps.wpchangerpro;

import android.os.Handler;
import android.os.Looper;

public class in0 {

    private final Object result;

    in0(Object result) {
        this.result = result;
    }

    // Add on-complete listener; it runs later on the main looper
    public void a(OnCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
    }

    // Result
    public Object c() {
        return result;
    }

    // Is successful
    public boolean f() {
        return true;
    }

    public interface OnCompleteListener {
        void onComplete(in0 task);
    }
}
