package viet.dev.apps.wpchangerpro;

/**
 * A job with one input: doInBackground runs off the main thread, onPostExecute on it with the
 * result (null when the job failed).
 */
public interface ParamTask<P, R> {
    R doInBackground(P params);

    void onPostExecute(R result);
}
