/*
 * Scans one album folder into a photo list and passes it to the callback on the main thread.
 * scanFolder fills the list and a FileStats, which deliverResult then reports alongside the album.
 * Any throwable is printed and turned into a callback with null photos. Both paths skip the
 * callback once the scope is no longer active.
 */
package viet.dev.apps.wpchangerpro

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import viet.dev.apps.wpchangerpro.activities.MainActivity

internal class LoadDataPhotoOneFolderCoroutine(
    private val activity: MainActivity,
    private val album: Album2,
    private val startTime: Long,
    private val fileLoader: FileLoader,
    private val callback: (Album2, ArrayList<Photo>?, Long) -> Unit
) {

    suspend fun invokeSuspend(scope: CoroutineScope) {
        val fileStats = FileStats()
        val arrayList = ArrayList<Photo>()
        try {
            // coroutineScope returns only after the block and any coroutines it starts have
            // finished, and their failures reach the catch below.
            coroutineScope {
                scanFolder(
                    activity,
                    album,
                    fileStats,
                    startTime,
                    fileLoader,
                    arrayList
                )
            }
            if (scope.isActive) {
                withContext(Dispatchers.Main) {
                    deliverResult(
                        callback,
                        album,
                        arrayList,
                        fileStats
                    )
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            if (scope.isActive) {
                withContext(Dispatchers.Main) {
                    FolderLoadCallbackCoroutine(
                        callback,
                        album
                    ).invokeSuspend()
                }
            }
        }
    }
}
