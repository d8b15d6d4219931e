package viet.dev.apps.wpchangerpro

/**
 * Delivers a null result to the listener.
 */
internal class GalleryEmptyCallbackCoroutine(private val listener: FileLoadListener) {

    /**
     * Carries the same false flag as a full load, but no album.
     */
    fun invokeSuspend() {
        listener.onFolderLoaded(null, false)
    }
}
