/*
 * Keeps only the photos whose path is valid and not a directory, and refreshes each kept photo's
 * size and modified time from disk. It returns a new list that holds the same, now updated,
 * objects.
 */
package viet.dev.apps.wpchangerpro

internal class ReadFileOneFolderCoroutine(
    private val photos: ArrayList<Photo>
) {

    fun invokeSuspend(): ArrayList<Photo> {
        val arrayList = ArrayList<Photo>()

        for (item in photos) {
            if (FolderUtils.isValidPath(item.path)) {
                val f = item.file
                if (!f.isDirectory) {
                    item.size = f.length()
                    item.modified = f.lastModified()
                    arrayList.add(item)
                }
            }
        }
        return arrayList
    }
}
