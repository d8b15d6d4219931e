/*
 * Delivers the album to the listener's onFolderLoaded with the second argument true.
 */
package viet.dev.apps.wpchangerpro

internal class SortFileCallbackCoroutine(
    private val listener: FileLoadListener,
    private val album: Album
) {

    fun invokeSuspend() {
        listener.onFolderLoaded(album, true)
    }
}
