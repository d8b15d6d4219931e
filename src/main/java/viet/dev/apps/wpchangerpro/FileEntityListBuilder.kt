/*
 * Turns names inside one folder into file entities. Each sub-folder is first checked through the
 * loader and kept as an album. Each supported image becomes a plain entity, and any other name is
 * dropped.
 */
package viet.dev.apps.wpchangerpro

import java.io.File
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope

// Builds the file-entity list for the given names inside a folder; sub-folders become albums
suspend fun getListFileEntity(
    loader: FileLoader,
    listFileName: ArrayList<String>,
    path: String,
    sortBy: Int,
    checkFolderIgnore: Boolean,
    coroutineScope: CoroutineScope
): ArrayList<FileEntity> {
    val out = ArrayList<FileEntity>()
    for (name in listFileName) {
        val file = File(path + File.separator + name)
        if (file.isDirectory) {
            val album = Album(file, name)
            loader.checkListFile2(album, file, sortBy, false, checkFolderIgnore, coroutineScope)
            // A folder is kept only when hasPhotos() is true after the check above.
            if (album.hasPhotos()) out.add(album)
        } else if (TimeFormatter.isSupportedImage(name)) {
            out.add(FileEntity(file, name))
        }
    }
    return out
}
