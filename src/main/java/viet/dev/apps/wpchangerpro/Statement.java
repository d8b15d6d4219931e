package viet.dev.apps.wpchangerpro;

/**
 * An SQL statement with its arguments, which it binds into a BindSink.
 */
public interface Statement {
    String getSql();

    void bindTo(BindSink sink);
}
