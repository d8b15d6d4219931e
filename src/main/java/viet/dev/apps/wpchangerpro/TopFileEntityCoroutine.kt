package viet.dev.apps.wpchangerpro

import java.io.File
import kotlinx.coroutines.CoroutineScope

// Builds the album entity for a top-level folder, or null when the path is not a folder
suspend fun FileLoader.getTopFileEntity2(path: File, sortBy: Int, coroutineScope: CoroutineScope): Album? {
    // Files yield null.
    if (!path.isDirectory) return null
    val album = Album(path.absolutePath, path.name)
    // The album is returned even when the scan finds no images.
    checkListFile2(album, path, sortBy, true, false, coroutineScope)
    return album
}
