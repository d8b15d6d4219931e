package viet.dev.apps.wpchangerpro

import java.util.ArrayList

// Delivers the loaded photos, or null when there are none, and the folder's modification time to the caller
fun deliverResult(
    onResult: (Album2, ArrayList<Photo>?, Long) -> Unit,
    album: Album2,
    results: ArrayList<Photo>,
    stats: FileStats
) {
    // Empty results are passed as null. A non-empty list is passed unchanged.
    onResult(album, results.ifEmpty { null }, stats.lastModified)
}
