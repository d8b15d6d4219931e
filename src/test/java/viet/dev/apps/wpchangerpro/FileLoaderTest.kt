/*
 * Runs FileLoader on a temporary folder tree of real PNG files written with ImageIO.
 * loadDirectory's Deferred is awaited for the root sorted by name, and then sortChildFile re-sorts
 * the loaded album's photos by date.
 */
package viet.dev.apps.wpchangerpro

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FileLoaderTest {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * mkdirs is needed for sub/c.png, and the modified time is set after the write because the
     * write would otherwise stamp the current time.
     */
    private fun png(file: File, modified: Long) {
        file.parentFile.mkdirs()
        ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", file)
        file.setLastModified(modified)
    }

    @Test
    fun scansImageFoldersThenSortsByNameAndByDate() {
        val root = temp.root
        png(File(root, "b.png"), 3_000_000L)
        png(File(root, "a.png"), 1_000_000L)
        png(File(root, "sub/c.png"), 2_000_000L)
        File(root, "notes.txt").writeText("not an image")
        File(root, "empty").mkdir()
        val loader = FileLoader()
        runBlocking {
            // Mode 1: name ascending; the folder without images is dropped.
            val album = loader.loadDirectory(root, 1, this).await()!!
            assertEquals(listOf("sub", "a.png", "b.png"), album.items.map { it.name })
            assertEquals(2, album.photoCount)
            assertEquals(3, album.totalCount)
            // Mode 6: newest first.
            loader.sortChildFile(album, 6, this)
            // b.png at 3,000,000 ms comes before a.png at 1,000,000 ms, and c.png is absent, so
            // listChildPhoto holds only the root's own photos.
            assertEquals(listOf("b.png", "a.png"), album.listChildPhoto.map { it.name })
        }
    }
}
