package viet.dev.apps.wpchangerpro;

/**
 * A job: doInBackground runs off the main thread, onPostExecute on it with the result (null when
 * the job failed).
 */
public interface BackgroundTask<T> {
    T doInBackground();

    void onPostExecute(T result);
}
