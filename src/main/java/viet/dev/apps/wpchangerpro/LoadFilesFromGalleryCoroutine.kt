/*
 * Builds the top-level gallery album and delivers it to the listener on the main thread. Each
 * listed directory is loaded concurrently, and every non-null album is merged under a new parent
 * whose size is the sum of theirs. The time elapsed since startTime is stored in preferences
 * before delivery, and delivery is skipped if the scope is inactive.
 */
package viet.dev.apps.wpchangerpro

import android.content.Context
import android.os.Environment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class LoadFilesFromGalleryCoroutine(
    private val fileLoader: FileLoader,
    private val context: Context,
    private val sortMode: Int,
    private val startTime: Long,
    private val listener: FileLoadListener
) {

    suspend fun invokeSuspend(scope: CoroutineScope) {
        val parentAlbum: Album?
        val childDirs = fileLoader.getListDirectory(context, scope)
        // A null list, or one with at most one entry, falls back to loading the whole external
        // storage root as a single album.
        if (childDirs == null || childDirs.size <= 1) {
            val rootDir = Environment.getExternalStorageDirectory()
            parentAlbum = fileLoader.loadDirectory(rootDir, sortMode, scope).await()
        } else {
            val beginLoad = ArrayList<Deferred<Album?>>()
            for (curDir in childDirs) {
                beginLoad.add(fileLoader.loadDirectory(curDir, sortMode, scope))
            }
            val rootPath = Environment.getExternalStorageDirectory().absolutePath
            val loadedAlbum = beginLoad.awaitAll()
            parentAlbum = Album()
            for (value in loadedAlbum) {
                if (value == null) continue
                // The storage root's own album is marked hidden, yet it is still added and counted
                // in the parent's size.
                if (rootPath == value.path) {
                    value.isHidden = true
                }
                parentAlbum.addChildDirectory(value)
                parentAlbum.size += value.size
            }
        }
        val endTime = System.currentTimeMillis() - startTime
        PreferencesProvider.getInstance(context).putLong("time_read_storage", endTime)
        if (scope.isActive) {
            withContext(Dispatchers.Main) {
                GalleryResultDispatchCoroutine(
                    listener,
                    parentAlbum
                ).invokeSuspend()
            }
        }
    }
}
