/*
 * An unchecked exception that carries a message and a cause, both passed straight to
 * RuntimeException.
 */
package viet.dev.apps.wpchangerpro;

public final class WrappedRuntimeException extends RuntimeException {
    public WrappedRuntimeException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
