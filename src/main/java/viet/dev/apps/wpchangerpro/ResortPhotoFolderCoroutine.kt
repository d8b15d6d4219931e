/*
 * Invokes the callback's onDone with no arguments and returns nothing.
 */
package viet.dev.apps.wpchangerpro

internal class ResortPhotoFolderCoroutine(
    private val callback: ActionCallback
) {

    fun invokeSuspend() {
        callback.onDone()
    }
}
