package viet.dev.apps.wpchangerpro

/**
 * Deliver the final gallery result (album or null) back to the listener on the main thread.
 */
internal class GalleryResultDispatchCoroutine(
    private val listener: FileLoadListener,
    private val album: Album?
) {

    /**
     * false marks a full load; a resort passes true instead.
     */
    fun invokeSuspend() {
        listener.onFolderLoaded(album, false)
    }
}
