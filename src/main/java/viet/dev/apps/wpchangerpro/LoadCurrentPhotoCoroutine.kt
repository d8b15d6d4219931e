/*
 * Picks one photo path for an album and hands it, with its index, to activity.applyPhoto. For the
 * home screen it tries three sources in order: the album cover when it lies inside the album's
 * folder, then the first cached photo, then the first supported file in the folder listing.
 * Otherwise it uses the cover, or a database lookup when there is no usable cover. Wherever a
 * valid crop exists for the chosen file, its path wins over the raw file path. Failures are
 * printed and swallowed. onDone runs on the main dispatcher whether or not a photo was applied,
 * but only if the receiver scope is still active.
 */
package viet.dev.apps.wpchangerpro

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import viet.dev.apps.wpchangerpro.activities.MainActivity

// Resolves the current photo of an album and applies it, then notifies the listener on the main thread
suspend fun CoroutineScope.loadCurrentPhotoOfAlbum(
    activity: MainActivity,
    isHomeScreen: Boolean,
    album: Album2,
    listener: ActionCallback
) {
    // Every Throwable from the lookup is caught here, cancellation included, so control always
    // reaches the isActive check below.
    try {
        coroutineScope {
            activity.ensureDataLoaded()
            // The path stays empty unless some branch fills it, and an empty path skips
            // applyPhoto.
            var father = PathResult("", 0)
            var path: String? = null

            if (isHomeScreen) {
                // The prefix test keeps the substring below meaningful: title "/a/b" with cover
                // "/a/b/x.jpg" gives the crop key "x.jpg".
                if (!album.coverPath.isNullOrEmpty() && album.coverPath!!.startsWith(album.title + "/") && File(album.coverPath).exists()) {
                    father.index = album.currentIndex
                    var tempCropData: CropData? = null
                    val listCrop = activity.getAlbumPhotos(album.title)
                    if (listCrop != null) {
                        tempCropData = listCrop[album.coverPath!!.substring(album.title.length + 1)]
                    }
                    if (tempCropData != null && tempCropData.isValid) {
                        path = tempCropData.path
                    }
                    father.path = path
                    // Without a crop the cover file itself is used
                    if (father.path.isNullOrEmpty()) {
                        father.path = album.coverPath
                    }
                } else {
                    // A cached first photo is taken as is, with no crop lookup.
                    val cacheData = activity.getCachedPage(album.title)
                    val cachedPhotos = cacheData?.photos
                    if (!cachedPhotos.isNullOrEmpty()) {
                        val photo = cachedPhotos[0]
                        father.index = photo.index.toInt()
                        path = activity.getPhotoPath(photo)
                        father.path = path
                    } else {
                        val file = File(album.title)
                        if (file.exists()) {
                            val pictures = file.list()
                            if (!pictures.isNullOrEmpty()) {
                                val cropList = activity.getAlbumPhotos(album.title)
                                // i counts every listing entry, skipped ones too, so the index is
                                // the raw listing position: an unsupported entry 0 followed by a
                                // jpg gives index 1, the same numbering scanFolder uses.
                                for (i in pictures.indices) {
                                    if (!TimeFormatter.isSupportedImage(pictures[i]!!)) continue
                                    val f = File(file, pictures[i]!!)
                                    if (f.isDirectory) continue
                                    var cropData: CropData? = null
                                    if (cropList != null) {
                                        cropData = cropList[pictures[i]]
                                    }
                                    father.index = i
                                    if (cropData != null && cropData.isValid) {
                                        path = cropData.path
                                    }
                                    father.path = path
                                    if (father.path.isNullOrEmpty()) {
                                        father.path = f.absolutePath
                                    }
                                    // Only the first usable file is taken.
                                    break
                                }
                            }
                        }
                    }
                }
            } else {
                if (album.coverPath.isNullOrEmpty() || !File(album.coverPath).exists()) {
                    // Here the whole result comes from the DAO for the album id and current index.
                    father = DatabaseManager.PhotoDao.getWallpaperAt(album.id, album.currentIndex)
                } else {
                    father.index = album.currentIndex
                    val url = album.coverPath!!
                    // "/p/q.jpg" splits into parent "/p" and child "q.jpg". A cover with no "/"
                    // gives -1, and the substring then throws, which the outer catch prints.
                    val separator = url.lastIndexOf("/")
                    val parent = url.substring(0, separator)
                    val child = url.substring(separator + 1)
                    val cropData = activity.getPhotoByName(parent, child)
                    if (cropData != null && cropData.isValid) {
                        path = cropData.path
                    }
                    father.path = path
                    // Without a crop the cover file itself is used
                    if (father.path.isNullOrEmpty()) {
                        father.path = album.coverPath
                    }
                }
            }

            // Nothing is applied when no branch produced a path.
            if (!father.path.isNullOrEmpty()) {
                activity.applyPhoto(album.id, father, isHomeScreen)
            }
        }
    } catch (e: Throwable) {
        e.printStackTrace()
    }
    // After a cancellation the scope is no longer active, so the listener is not called.
    if (isActive) {
        withContext(Dispatchers.Main) { listener.onDone() }
    }
}
