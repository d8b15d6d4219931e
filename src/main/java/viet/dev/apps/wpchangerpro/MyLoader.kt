package viet.dev.apps.wpchangerpro

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This class wraps Coroutine in a limit scope and provides compatible AsyncTask-like APIs
 */
class MyLoader {
    // Our limit scope with a Job and the IO dispatcher, it is not inside any ViewModelScope or LifecycleScope
    val scope: CoroutineScope

    init {
        // A plain Job, not a SupervisorJob: if a child throws past its own catch, the whole scope
        // is cancelled and every later launch is dropped.
        scope = CoroutineScope(Dispatchers.IO + Job());
    }

    fun cancel() {
        try {
            // After this, launches on the scope never run their block, so no callback of a later
            // job fires. Create a new MyLoader to start again.
            scope.cancel()
        }catch(ig: Throwable) {
            ig.printStackTrace()
        }
    }

    /**
     * Launch a delay background job with approximate delayMillis, after that be called in main thread.
     * This function is used only when we don't need to load something in other threads, just wait for some tasks
     */
    fun startDelay(delayMillis: Long, listener: ActionCallback): Job {
        return scope.launch {
            // Cancellation while waiting ends the job here, so the listener is not called.
            delay(delayMillis)
            if (isActive) {
                withContext(Dispatchers.Main) {
                    listener.onDone()
                }
            }
        }
    }

    /**
     * We launch our backgroundJob with params input to get output on main-thread
     */
    fun <P, T> startJob(params: P?, listener: ParamTask<P, T?>) {
        try {
            // An exception thrown in the coroutine is caught below, not by this outer try.
            scope.launch {
                try {
                    val reponse = listener.doInBackground(params)
                    // If the scope was cancelled while execute ran, the result is dropped and
                    // onResult is never called.
                    if (isActive) {
                        withContext(Dispatchers.Main) {
                            listener.onPostExecute(reponse)
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    if (isActive) {
                        withContext(Dispatchers.Main) {
                            listener.onPostExecute(null)
                        }
                    }
                }
            }
        } catch (e : Throwable) {
            e.printStackTrace()
            // Runs on the caller's thread, not Main.
            listener.onPostExecute(null)
        }
    }

    /**
     * A simple abstract class implementation for launching a background task with output on main-thread
     */
    fun <T> startJob(listener: BackgroundTask<T?>) {
        try {
            scope.launch {
                try {
                    val reponse = listener.doInBackground()
                    if (isActive) {
                        withContext(Dispatchers.Main) {
                            listener.onPostExecute(reponse)
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    if (isActive) {
                        withContext(Dispatchers.Main) {
                            listener.onPostExecute(null)
                        }
                    }
                }
            }
        } catch (e : Throwable) {
            e.printStackTrace()
            listener.onPostExecute(null)
        }
    }

    /**
     * Simple abstract class is used with input args to launch a background task with output on main-thread
     */
    fun <P, T> startJob(listener: VarargsTask<P, T?>, vararg params: P?) {
        try {
            scope.launch {
                try {
                    // The varargs arrive as one array, so execute receives an empty array when no
                    // params are given.
                    val reponse = listener.doInBackground(params)
                    if (isActive) {
                        withContext(Dispatchers.Main) {
                            listener.onPostExecute(reponse)
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    if (isActive) {
                        withContext(Dispatchers.Main) {
                            listener.onPostExecute(null)
                        }
                    }
                }
            }
        } catch (e : Throwable) {
            e.printStackTrace()
            listener.onPostExecute(null)
        }
    }

    /**
     * Launching a simple background task and notify that the task is completed
     */
    fun startJobInBgOnly(listener: VoidTask) {
        try {
            scope.launch {
                try {
                    // Run the start callback in background
                    listener.doInBackground()
                } catch ( e : Throwable) {
                    e.printStackTrace()
                }
                // onComplete runs even when onStart threw, and also on the IO thread.
                try {
                    // Notify completion, still in background
                    listener.onPostExecute()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        } catch (e : Throwable) {
            e.printStackTrace()
            listener.onPostExecute()
        }
    }

    /**
     * Launch a simple completed action in main-thread
     */
    fun startJobOnMainThread(listener : ActionCallback) {
        // Main replaces the IO dispatcher, so the action is posted to the main thread even when
        // called from it.
        scope.launch(Dispatchers.Main) {
            listener.onDone()
        }
    }

    /**
     * This is a simple implement of Kotlin AsyncTask
     */
    fun startJobSimple(listener: VoidTask) {
        try {
            scope.launch {
                try {
                    // Run the start callback in background
                    listener.doInBackground()
                } catch ( e : Throwable) {
                    e.printStackTrace()
                }
                // onComplete still runs on Main when onStart threw, but not after cancellation.
                try {
                    // Notify when this background task is done
                    if (isActive) {
                        withContext(Dispatchers.Main) {
                            listener.onPostExecute()
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        } catch (e : Throwable) {
            e.printStackTrace()
            listener.onPostExecute()
        }
    }
}
