/*
 * Sorts an album's children through the file loader. Then, if the scope is still active, it
 * reports that same album to the listener on the main thread with the flag set to true.
 */
package viet.dev.apps.wpchangerpro

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class SortFileCoroutine(
    private val fileLoader: FileLoader,
    private val album: Album,
    private val sortMode: Int,
    private val startTime: Long,
    private val listener: FileLoadListener
) {

    suspend fun invokeSuspend(scope: CoroutineScope) {
        fileLoader.sortChildFile(album, sortMode, scope)
        if (scope.isActive) {
            withContext(Dispatchers.Main) {
                SortFileCallbackCoroutine(listener, album).invokeSuspend()
            }
        }
    }
}
