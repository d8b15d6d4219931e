/*
 * Handler bound to a caller-chosen Looper, adding no behavior of its own.
 */
package viet.dev.apps.wpchangerpro;

import android.os.Handler;
import android.os.Looper;

public final class LooperHandler extends Handler {
    public LooperHandler(Looper looper) {
        super(looper);
    }
}
