package viet.dev.apps.wpchangerpro;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads any File fully into a ByteBuffer, keyed by the File itself.
 */
public class ByteBufferFileLoader implements ResourceLoader<File, ByteBuffer> {
    @Override
    public LoadEntry<ByteBuffer> buildLoadData(File  file, int width, int height, LoadOptions options) {
        return new ResourceLoader.LoadEntry<>(new SourceKey(file), new ByteBufferFileFetcher(file));
    }

    @Override
    public boolean handles(File file) {
        // Accepts every file; an unreadable one fails later in loadData.
        return true;
    }

    public static class Factory implements ResourceLoaderFactory<File, ByteBuffer> {
        @Override
        public ResourceLoader<File, ByteBuffer> build(LoaderRegistry multiFactory) {
            return new ByteBufferFileLoader();
        }
    }

    public  static final class ByteBufferFileFetcher implements DataFetcher<ByteBuffer> {
        public final File  file;

        public ByteBufferFileFetcher(File file) {
            this.file = file;
        }

        @Override
        public void loadData(LoadPriority priority, DataFetcher.DataCallback<? super ByteBuffer> callback) {
            try {
                ByteBuffer result = ByteBufferReader.fromFile(file);
                callback.onDataReady(result);
            } catch (IOException e) {
                Log.isLoggable("ByteBufferFileLoader", Log.DEBUG);
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
            // no-op
        }

        @Override
        public void cancel() {
            // no-op
        }

        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }
    }
}
