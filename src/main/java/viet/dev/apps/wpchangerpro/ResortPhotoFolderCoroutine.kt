package viet.dev.apps.wpchangerpro

internal class ResortPhotoFolderCoroutine(
    private val callback: PhotoCallback
) {

    /**
     * Only signals that sorting finished; no sorted data is passed.
     */
    fun invokeSuspend() {
        callback.onSorted()
    }
}
