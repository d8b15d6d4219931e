/*
 * Unchecked exception carrying a message and, optionally, a wrapped cause exception.
 */
package viet.dev.apps.wpchangerpro;

public final class AppRuntimeException2 extends RuntimeException {
    public AppRuntimeException2(String msg) {
        super(msg);
    }

    public AppRuntimeException2(String msg, Exception e) {
        super(msg, e);
    }
}
