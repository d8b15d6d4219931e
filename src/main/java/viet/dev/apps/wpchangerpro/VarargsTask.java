package viet.dev.apps.wpchangerpro;

/**
 * A job over several inputs: doInBackground runs off the main thread, onPostExecute on it.
 */
public interface VarargsTask<P, T> {
    T doInBackground(P[] params);

    void onPostExecute(T result);
}
