/*
 * Lists an album folder and builds one Photo per entry. It also records the folder's modification
 * time in stats, which deliverResult later passes on. Entries are batched into chunks that
 * loader.sortPhotosAsync processes as child tasks of a supervisorScope. Their outputs are gathered
 * in task order, given their crops by file name, appended to results and then sorted by the
 * album's sort type. A missing folder leaves both results and stats untouched.
 */
package viet.dev.apps.wpchangerpro

import java.io.File
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope
import viet.dev.apps.wpchangerpro.activities.MainActivity

// Loads the photos of one album folder in chunks, attaches their crops and sorts them by the album's sort mode
suspend fun CoroutineScope.scanFolder(
    activity: MainActivity,
    album: Album2,
    stats: FileStats,
    startTime: Long,
    loader: FileLoader,
    results: ArrayList<Photo>
) {
    activity.ensureDataLoaded()

    val path = File(album.title)
    if (!path.exists()) return
    stats.lastModified = path.lastModified()
    val listFiles = path.list()

    if (!listFiles.isNullOrEmpty()) {
        try {
            supervisorScope {
                val tasks = ArrayList<Deferred<ArrayList<Photo>>>()
                // There are at least 3 photos per chunk, and larger folders use about 1% of the
                // listing: 250 entries give 3 per chunk, and 1000 give 10.
                val chunkSize = maxOf(3, listFiles.size / 100)
                var pending = ArrayList<Photo>()

                for (i in listFiles.indices) {
                    val image = Photo()
                    image.index = i
                    image.albumId = album.id.toInt()
                    image.folder = album.title
                    image.fileName = listFiles[i]!!
                    pending.add(image)
                    if (pending.size == chunkSize) {
                        // The chunk is copied because pending is cleared and reused while the task
                        // keeps its own list.
                        val chunk = ArrayList(pending)
                        pending.clear()
                        tasks.add(loader.sortPhotosAsync(chunk, this))
                    }
                }

                // The remainder is smaller than a chunk: 250 entries in chunks of 3 leave 1 here.
                if (pending.isNotEmpty()) {
                    tasks.add(loader.sortPhotosAsync(pending, this))
                }

                val listCrop = activity.getAlbumPhotos(album.title)
                // awaitAll rethrows the first failed task's exception, which reaches the catch
                // below.
                val subResults = tasks.awaitAll()
                for (subResult in subResults) {
                    if (subResult.isNotEmpty()) {
                        for (img in subResult) {
                            // A file with no crop entry, or a folder with no crop map, gets a null
                            // cropData.
                            img.cropData = listCrop?.get(img.fileName)
                            results.add(img)
                        }
                    }
                }

                if (results.isNotEmpty()) {
                    // With sort type 0 the listing order, gathered chunk by chunk, is kept.
                    if (album.sortType != 0) {
                        loader.sortPhotos(results, album.sortType)
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            // The caller reports a failure as a null list, and a cancellation goes on up.
            throw e
        }
    }
}
