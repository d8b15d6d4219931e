/*
 * Reports a failed folder load by invoking the callback with null photos and zero.
 */
package viet.dev.apps.wpchangerpro

internal class FolderLoadCallbackCoroutine(
    private val callback: (Album2, ArrayList<Photo>?, Long) -> Unit,
    private val album: Album2
) {

    fun invokeSuspend() {
        callback(album, null, 0L)
    }
}
