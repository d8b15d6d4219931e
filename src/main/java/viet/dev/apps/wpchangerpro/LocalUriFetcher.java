package viet.dev.apps.wpchangerpro;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Opens a content Uri synchronously inside loadData and keeps the last result so cleanup can close
 * it.
 */
public abstract class LocalUriFetcher<T> implements DataFetcher<T> {

  public final Uri uri;
  public final ContentResolver resolver;
  public T currentData;

  public LocalUriFetcher(ContentResolver resolver, Uri uri) {
    this.resolver = resolver;
    this.uri = uri;
  }

  /**
   * Only FileNotFoundException reaches onLoadFailed; other runtime exceptions propagate.
   * currentData is set only on success.
   */
  @Override public final void loadData(LoadPriority priority, Callback<? super T> callback) {
    T result;
    try {
      result = openData(uri, resolver);
    } catch (FileNotFoundException e) {
      Log.isLoggable("LocalUriFetcher", Log.DEBUG);
      callback.onLoadFailed(e);
      return;
    }
    currentData = result;
    callback.onDataReady(result);
  }

  /**
   * Errors while closing are ignored, since nothing can act on them during cleanup.
   */
  @Override public void cleanup() {
    if (currentData != null) {
      try {
        closeData(currentData);
      } catch (IOException e) {
        // Ignored.
      }
    }
  }

  /**
   * Nothing to cancel, because loadData finishes before it returns.
   */
  @Override public void cancel() {
    // Do nothing.
  }

  public abstract T openData(Uri uri, ContentResolver resolver) throws FileNotFoundException;

  public abstract void closeData(T data) throws IOException;

  @Override public DataSource getDataSource() {
    return DataSource.LOCAL;
  }
}
