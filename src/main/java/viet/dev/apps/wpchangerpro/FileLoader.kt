/*
 * Finds storage-volume roots and loads, chunks and sorts folder and photo lists off the main
 * thread. Work runs on one of two scopes: the class's own IO scope, which the listener-based entry
 * points launch on and cancel() stops, or a scope the caller passes to the suspend helpers.
 * checkListFile2 splits a folder's names into chunks and loads each chunk in parallel through
 * loadFileChunk. It then files the results into the album as child directories or photos and sorts
 * them once with sortEntitiesByMode. The listener-based entry points catch a throw from the launch
 * itself and report it to their listener with a fallback value.
 */
package viet.dev.apps.wpchangerpro

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import viet.dev.apps.wpchangerpro.activities.MainActivity

/**
 * Holds one scope shared by all listener-based loads and sorts, so a single cancel() stops every
 * one of them.
 */
class FileLoader {
    /**
     * Any throwable raised while probing, such as a SecurityException from the file system, is
     * treated as "not a directory" rather than passed on.
     */
    fun isExistingDirectory(file: File): Boolean {
        return try {
            file.exists() && file.isDirectory
        } catch (error: Throwable) {
            error.printStackTrace()
            false
        }
    }

    /**
     * Because of the SupervisorJob, one failed launched task does not cancel its siblings or the
     * scope. Only cancel() ends the scope.
     */
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    fun cancel() {
        try {
            scope.cancel()
        } catch (error: Throwable) {
            error.printStackTrace()
        }
    }

    /**
     * Runs on IO inside the caller's scope and awaits the result there. Any throwable during the
     * probe turns into a null result instead of an exception.
     */
    suspend fun getListDirectory(
        context: Context,
        parentScope: CoroutineScope
    ): ArrayList<File>? {
        return parentScope.async(Dispatchers.IO) {
            try {
                val sdCardPathDefault = Environment.getExternalStorageDirectory().absolutePath
                val extStorage = System.getenv("EXTERNAL_STORAGE")
                val secondStorage = System.getenv("SECONDARY_STORAGE")
                val emulatedTarget = System.getenv("EMULATED_STORAGE_TARGET")
                val outStorages: ArrayList<File> = arrayListOf()
                val sdPathsChecked: HashSet<String> = hashSetOf()
                var gotUSB = true
                // The first branch runs when there is no emulated-storage target. It picks a
                // primary card from EXTERNAL_STORAGE, or else tries /storage/sdcard0 and then the
                // default external storage path.
                if (emulatedTarget.isNullOrEmpty()) {
                    var sdCard: File? = null
                    if (extStorage.isNullOrEmpty()) {
                        sdCard = File("/storage/sdcard0")
                        if (isExistingDirectory(sdCard)) {
                            sdPathsChecked.add("/storage/sdcard0")
                            outStorages.add(sdCard)
                            sdCard = null
                        } else {
                            sdPathsChecked.add(sdCardPathDefault)
                            sdCard = File(sdCardPathDefault)
                        }
                    } else {
                        sdCard = File(extStorage)
                        if (!isExistingDirectory(sdCard)) {
                            sdCard = null
                        } else {
                            sdPathsChecked.add(extStorage)
                        }
                    }
                    if (sdCard != null) {
                        outStorages.add(sdCard)
                    }
                } else {
                    // Keeps the last piece of the default path only if it parses as an integer.
                    // For example, a last piece "0" gives emulatedTarget + separator + "0", while
                    // a non-numeric piece is dropped and the bare target is used.
                    val larray = StringSplitter.DIR_SEPARATOR.split(sdCardPathDefault)
                    var lastFolder = larray[larray.size - 1]
                    var isDigit = false
                    try {
                        Integer.valueOf(lastFolder)
                        isDigit = true
                    } catch (error: NumberFormatException) {
                    }
                    if (!isDigit) {
                        lastFolder = ""
                    }
                    val extAll =
                        emulatedTarget + "${if (lastFolder.isNullOrEmpty()) "" else File.separator + lastFolder}"
                    val sdCard = File(extAll)
                    if (isExistingDirectory(sdCard)) {
                        sdPathsChecked.add(extAll)
                        outStorages.add(sdCard)
                    }
                }
                if (!secondStorage.isNullOrEmpty()) {
                    // SECONDARY_STORAGE may list several roots joined by File.pathSeparator. For
                    // example, "/a:/b" yields two candidates, and each one is kept only if it
                    // exists as a directory.
                    val ssArray = secondStorage.split(File.pathSeparator.toRegex()).toTypedArray()
                    for (index in ssArray.indices) {
                        val exsit = File(ssArray[index])
                        if (isExistingDirectory(exsit)) {
                            sdPathsChecked.add(ssArray[index])
                            outStorages.add(exsit)
                        }
                    }
                }
                sdPathsChecked.clear()
                outStorages.clear()
                // Each app-specific external files directory sits under "/Android/data" on its
                // volume, so cutting the path at that marker gives the volume root. The array may
                // hold null for a volume that is not currently available, so nulls are skipped.
                val ffs = context.getExternalFilesDirs("external")
                for (ff in ffs) {
                    if (ff != null) {
                        var pathff = ff.absolutePath
                        // For example, "/storage/emulated/0/Android/data/pkg/files/external" is
                        // cut to "/storage/emulated/0".
                        val index = pathff.indexOf("/Android/data")
                        if (index >= 0) {
                            pathff = pathff.substring(0, index)
                            try {
                                val sfile = File(pathff)
                                // Resolves the prefix to its canonical form so that two entries on
                                // the same volume compare equal. If an IOException occurs, the raw
                                // prefix is kept.
                                pathff = sfile.canonicalPath as String
                            } catch (error: IOException) {
                            }
                            val sfile = File(pathff)
                            // The set keeps each root from being added twice when several returned
                            // directories share a volume.
                            if (!sdPathsChecked.contains(pathff) && isExistingDirectory(sfile)) {
                                sdPathsChecked.add(pathff)
                                outStorages.add(sfile)
                            }
                            // Cleared whenever an entry contains the marker, even if its root
                            // fails the directory check. This disables the /storage/sdcard1
                            // fallback below.
                            gotUSB = false
                        }
                    }
                }
                // The fallback only applies when no returned directory contained "/Android/data".
                if (gotUSB) {
                    val sSdCard1File = "/storage/sdcard1"
                    val sdCard1File = File(sSdCard1File)
                    if (!sdPathsChecked.contains(sSdCard1File) && isExistingDirectory(sdCard1File)) {
                        outStorages.add(sdCard1File)
                    }
                }
                outStorages
            } catch (error: Throwable) {
                error.printStackTrace()
                null
            }
        }.await()
    }

    /**
     * Starts the load and returns the Deferred without awaiting it. The caller must await it to
     * get the Album, which may be null.
     */
    suspend fun loadDirectory(
        topPath: File,
        sortMode: Int,
        parentScope: CoroutineScope
    ): Deferred<Album?> {
        return parentScope.async(Dispatchers.IO) {
            getTopFileEntity2(topPath, sortMode, parentScope)
        }
    }

    /**
     * Sorts the given list in place on the shared IO scope. A failed sort is only printed, and the
     * main-thread step still runs afterwards.
     */
    fun resortPhotoOneFolder(
        list: ArrayList<Photo>,
        sortBy: Int,
        listener: ActionCallback
    ) {
        try {
            scope.launch {
                try {
                    sortPhotos(list, sortBy)
                } catch (error: Throwable) {
                    error.printStackTrace()
                }
                // If the shared scope has been cancelled, the main-thread step is skipped, so no
                // callback follows a cancel().
                if (isActive) {
                    withContext(Dispatchers.Main) {
                        ResortPhotoFolderCoroutine(listener).invokeSuspend()
                    }
                }
            }
        } catch (error: Throwable) {
            error.printStackTrace()
            // This is reached only if launching throws, so the listener still hears that the work
            // is done.
            listener.onDone()
        }
    }

    /**
     * Codes 0 through 6 each pair a folder comparator with the file comparator of the same family.
     * Any other code leaves both lists in their current order. Both lists of the album are sorted
     * in place, and a list with zero or one entry is skipped.
     */
    fun sortEntitiesByMode(album: Album, sortBy: Int) {
        when (sortBy) {
            0 -> {
                val folders = album.listChildDirectory
                if (folders.size > 1) {
                    folders.sortWith(DefaultFolderComparator())
                }
                val files = album.listChildPhoto
                if (files.size > 1) {
                    files.sortWith(DefaultFileComparator())
                }
            }
            1 -> {
                val folders = album.listChildDirectory
                if (folders.size > 1) {
                    folders.sortWith(NameAscFolderComparator())
                }
                val files = album.listChildPhoto
                if (files.size > 1) {
                    files.sortWith(NameAscFileComparator())
                }
            }
            2 -> {
                val folders = album.listChildDirectory
                if (folders.size > 1) {
                    folders.sortWith(NameDescFolderComparator())
                }
                val files = album.listChildPhoto
                if (files.size > 1) {
                    files.sortWith(NameDescFileComparator())
                }
            }
            3 -> {
                val folders = album.listChildDirectory
                if (folders.size > 1) {
                    folders.sortWith(SizeAscFolderComparator())
                }
                val files = album.listChildPhoto
                if (files.size > 1) {
                    files.sortWith(SizeAscFileComparator())
                }
            }
            4 -> {
                val folders = album.listChildDirectory
                if (folders.size > 1) {
                    folders.sortWith(SizeDescFolderComparator())
                }
                val files = album.listChildPhoto
                if (files.size > 1) {
                    files.sortWith(SizeDescFileComparator())
                }
            }
            5 -> {
                val folders = album.listChildDirectory
                if (folders.size > 1) {
                    folders.sortWith(DateAscFolderComparator())
                }
                val files = album.listChildPhoto
                if (files.size > 1) {
                    files.sortWith(DateAscFileComparator())
                }
            }
            6 -> {
                val folders = album.listChildDirectory
                if (folders.size > 1) {
                    folders.sortWith(DateDescFolderComparator())
                }
                val files = album.listChildPhoto
                if (files.size > 1) {
                    files.sortWith(DateDescFileComparator())
                }
            }
            else -> Unit
        }
    }

    /**
     * Uses the same 0 through 6 codes as sortEntitiesByMode but with the photo comparators; code 0
     * uses the index comparator. Any other code leaves the list as it is.
     */
    fun sortPhotos(photos: ArrayList<Photo>, sortBy: Int) {
        when (sortBy) {
            0 -> {
                if (photos.size > 1) {
                    photos.sortWith(PhotoIndexAscComparator())
                }
            }
            1 -> {
                if (photos.size > 1) {
                    photos.sortWith(PhotoNameAscComparator())
                }
            }
            2 -> {
                if (photos.size > 1) {
                    photos.sortWith(PhotoNameDescComparator())
                }
            }
            3 -> {
                if (photos.size > 1) {
                    photos.sortWith(PhotoSizeAscComparator())
                }
            }
            4 -> {
                if (photos.size > 1) {
                    photos.sortWith(PhotoSizeDescComparator())
                }
            }
            5 -> {
                if (photos.size > 1) {
                    photos.sortWith(PhotoModifiedAscComparator())
                }
            }
            6 -> {
                if (photos.size > 1) {
                    photos.sortWith(PhotoModifiedDescComparator())
                }
            }
            else -> Unit
        }
    }

    /**
     * Sorts the whole album tree depth-first. Each child directory is sorted recursively in its
     * own IO task, and that task's scope is passed down so that grandchildren become its children.
     */
    suspend fun sortChildFile(album: Album, sortBy: Int, parentScope: CoroutineScope) {
        if (album.listChildDirectory.isNotEmpty()) {
            val listJob = arrayListOf<Deferred<Unit>>()
            album.listChildDirectory.forEach { child ->
                listJob.add(
                    parentScope.async(Dispatchers.IO) {
                        // Every child directory must be an Album, or this cast throws inside the
                        // child task.
                        sortChildFile(child as Album, sortBy, this)
                    }
                )
            }
            // Waits for every subtree before this album's own lists are sorted. If a subtree
            // fails, awaitAll throws, and the sort below is not reached.
            listJob.awaitAll()
        }
        sortEntitiesByMode(album, sortBy)
    }

    /**
     * Returns the Deferred without awaiting it, so several chunks can load at the same time.
     */
    suspend fun loadFileChunk(
        absolutePath: String,
        nameList: ArrayList<String>,
        sortBy: Int,
        chunkJustFile: Boolean,
        parentScope: CoroutineScope
    ) = parentScope.async(Dispatchers.IO) {
        getListFileEntity(this@FileLoader, nameList, absolutePath, sortBy, chunkJustFile, parentScope)
    }

    suspend fun checkListFile2(
        folderRoot: Album,
        sFolder: File,
        sortBy: Int,
        chunkJustFile: Boolean,
        checkFolderIgnore: Boolean,
        parentScope: CoroutineScope
    ) {
        if (checkFolderIgnore) {
            try {
                val lName = folderRoot.name.lowercase(Locale.getDefault())
                // The lowercased name is wrapped in "$" signs and searched for in the ignore
                // string, so only whole entries match. For example, "Music" matches, but "usic"
                // does not.
                if ("\$android\$music\$".contains("\$" + lName + "\$")) {
                    return
                }
            } catch (error: Throwable) {
                error.printStackTrace()
            }
        }
        // list() returns null when the path is not a readable directory. In that case, as with an
        // empty folder, the album is left unchanged and unsorted.
        val listNames = sFolder.list()
        if (listNames.isNullOrEmpty()) {
            return
        }
        // số lượng file của chunk
        val chunkSize = if (chunkJustFile) 1 else maxOf(3, (listNames.size) / 100)
        val listJob = arrayListOf<Deferred<ArrayList<FileEntity>>>()
        var listFileFolder = arrayListOf<String>()
        var count = 0
        listNames.forEach { itemName ->
            // chunk danh sách
            listFileFolder.add(itemName)
            count++
            if (count == chunkSize) {
                // A full chunk is handed off at once. A new list is created instead of clearing
                // the old one, because the launched task still holds a reference to the old list.
                listJob.add(
                    loadFileChunk(folderRoot.path, listFileFolder, sortBy, chunkJustFile, parentScope)
                )
                // khởi tạo lại mảng
                count = 0
                listFileFolder = arrayListOf<String>()
            }
        }
        // chú ý xử lý chunk cuối
        if (listFileFolder.size > 0) {
            // For example, 250 names with size 3 give 83 full chunks plus this final chunk of 1.
            listJob.add(
                loadFileChunk(folderRoot.path, listFileFolder, sortBy, chunkJustFile, parentScope)
            )
        }
        // awaitAll returns results in the order the chunks were started. Entries that are Album
        // become child directories and everything else becomes a photo, and the album is then
        // sorted once.
        listJob.awaitAll().forEach {
            it.forEach { file ->
                if (file is Album) {
                    folderRoot.addChildDirectory(file)
                } else {
                    folderRoot.addChildPhoto(file)
                }
            }
        }
        sortEntitiesByMode(folderRoot, sortBy)
    }

    /**
     * Runs on the shared scope and passes a start value of 0L. If launching throws, the listener
     * receives the album with a null list and 0L.
     */
    fun loadAlbumFiles(
        act: MainActivity,
        album: Album2,
        listener: (Album2, ArrayList<Photo>?, Long) -> Unit
    ) {
        try {
            scope.launch {
                LoadDataPhotoOneFolderCoroutine(act, album, 0L, this@FileLoader, listener).invokeSuspend(this)
            }
        } catch (error: Throwable) {
            error.printStackTrace()
            listener(album, null, 0L)
        }
    }

    /**
     * Runs on the shared scope. If launching throws, onDone is still delivered.
     */
    fun loadAlbumPhotos(
        act: MainActivity,
        album: Album2,
        justListFile: Boolean,
        listener: ActionCallback
    ) {
        try {
            scope.launch {
                loadCurrentPhotoOfAlbum(act, justListFile, album, listener)
            }
        } catch (error: Throwable) {
            error.printStackTrace()
            listener.onDone()
        }
    }

    /**
     * The start time is taken before launching, so any time measured from it includes the wait for
     * the IO dispatcher.
     */
    fun loadFilesFromGallery(
        context: Context,
        sortBy: Int,
        listener: FileLoadListener
    ) {
        try {
            val startTime = System.currentTimeMillis()
            scope.launch {
                try {
                    // coroutineScope waits for every coroutine started on the scope it provides. A
                    // failure in any of them therefore surfaces in the catch below instead of
                    // escaping to the shared scope.
                    coroutineScope {
                        LoadFilesFromGalleryCoroutine(this@FileLoader, context, sortBy, startTime, listener).invokeSuspend(this)
                    }
                } catch (error: Throwable) {
                    error.printStackTrace()
                    if (isActive) {
                        withContext(Dispatchers.Main) {
                            GalleryEmptyCallbackCoroutine(listener).invokeSuspend()
                        }
                    }
                }
            }
        } catch (error: Throwable) {
            error.printStackTrace()
            // Reached only when launching throws. The listener then gets a null folder and false.
            listener.onFolderLoaded(null, false)
        }
    }

    /**
     * Follows the same pattern as loadFilesFromGallery. If launching throws, the listener receives
     * the unchanged album with true.
     */
    fun sortFile(
        fileEntity: Album,
        sortBy: Int,
        listener: FileLoadListener
    ) {
        try {
            scope.launch {
                try {
                    coroutineScope {
                        SortFileCoroutine(this@FileLoader, fileEntity, sortBy, 0L, listener).invokeSuspend(this)
                    }
                } catch (error: Throwable) {
                    error.printStackTrace()
                    if (isActive) {
                        withContext(Dispatchers.Main) {
                            SortFileCallbackCoroutine(listener, fileEntity).invokeSuspend()
                        }
                    }
                }
            }
        } catch (error: Throwable) {
            error.printStackTrace()
            listener.onFolderLoaded(fileEntity, true)
        }
    }

    /**
     * No dispatcher is given, so the work runs on the dispatcher of the caller's scope. The caller
     * gets the Deferred and must await it.
     */
    fun sortPhotosAsync(
        source: ArrayList<Photo>,
        parentScope: CoroutineScope
    ): Deferred<ArrayList<Photo>> {
        return parentScope.async {
            ReadFileOneFolderCoroutine(source).invokeSuspend()
        }
    }
}
