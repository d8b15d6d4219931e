package viet.dev.apps.wpchangerpro;

/**
 * A job without a result: doInBackground runs off the main thread, then onPostExecute.
 */
public interface VoidTask {
    void doInBackground();

    void onPostExecute();
}
