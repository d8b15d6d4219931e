package viet.dev.apps.wpchangerpro;

import java.io.Closeable;

/**
 * Receives a statement's arguments by their 1-based index.
 */
public interface BindSink extends Closeable {
    void bindNull(int index);

    void bindLong(int index, long value);

    void bindDouble(int index, double value);

    void bindString(int index, String value);

    void bindBlob(int index, byte[] value);
}
