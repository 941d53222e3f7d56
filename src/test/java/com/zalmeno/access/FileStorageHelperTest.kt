/*
 * Round-trips the items FileStorageHelper keeps on disk: saved text content, a saved bitmap, a
 * hand-written JPEG with its tag file, and a copied PDF, each read back through getNextItem. The
 * done list is passed in so each call skips items already returned. That makes the read order
 * observable and lets the last call return null. A second test shows that compressImage can still
 * return more than 400 kB for random noise.
 */
package com.zalmeno.access

import android.graphics.Bitmap
import android.net.Uri
import com.zalmeno.access.utils.FileStorageHelper
import com.zalmeno.access.utils.FileStorageHelper.FileShareItem
import com.zalmeno.access.utils.ImageCompressor
import com.zalmeno.access.webservice.models.ContentShare
import java.io.File
import java.util.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FileStorageHelperTest : AppTestBase() {
    @Test
    fun eachStoredFormatIsReadBackAndTheExceptionsAreSkipped() {
        val done = mutableListOf<FileShareItem>()
        // Returns the next item not yet in done and records it there, so later calls move on.
        fun next() = FileStorageHelper.getNextItem(done)!!.also { done += it }.item

        FileStorageHelper.saveContent(ContentShare("hi", listOf("t"), "n", "src"))
        next().run { assertEquals(listOf("hi", listOf("t"), "n", "src"), listOf(content, tags, mindNotes, source)) }

        FileStorageHelper.saveToInternalStorage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), listOf("x"), "m")
        // The image's notes can be read directly before getNextItem returns the image too.
        assertEquals("m", FileStorageHelper.getImageFromStorage()!!.mindNotes)
        val image = next()
        // A saved bitmap comes back as image/jpg with a share extension set.
        assertEquals(listOf("image/jpg", listOf("x"), "m"), listOf(image.data!!.mimeType, image.tags, image.mindNotes))
        assertNotNull(image.shareExt)

        val dir = done.last().file.parentFile!!
        // A bare JPEG is copied next to the stored items, with a JSON tag array in a matching .txt
        // file. It is read back with tags p, empty notes and no share extension.
        done.last().file.copyTo(File(dir, "1.jpg"))
        File(dir, "1.txt").writeText("[\"p\"]")
        next().run { assertEquals(listOf(listOf("p"), "", null), listOf(tags, mindNotes, shareExt)) }

        // A 3000-byte cyclic byte pattern, so the byte-for-byte check below means something.
        val pdf = File(app.filesDir, "a.pdf").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        FileStorageHelper.saveURI(Uri.fromFile(pdf), listOf("d"), "e")
        // Only the PDF is left unread: one item beyond those in done.
        assertEquals(1, FileStorageHelper.getNumberOfItems(done))
        next().run {
            assertEquals(listOf("application/pdf", listOf("d"), "e"), listOf(data!!.mimeType, tags, mindNotes))
            assertArrayEquals(pdf.readBytes(), data!!.data)
        }
        assertNull(FileStorageHelper.getNextItem(done))
    }

    @Test
    fun compressionStopsAtQualityZeroForAnImageStillOver400kB() {
        val random = Random(1)
        val side = 3300
        // 3300 × 3300 = 10,890,000 pixels of random colour. Or-ing with 0xff000000 sets full
        // alpha, and Random(1) gives the same image on every run.
        val noise = Bitmap.createBitmap(IntArray(side * side) { random.nextInt() or 0xff000000.toInt() }, side, side, Bitmap.Config.ARGB_8888)
        // 400 * 1024 = 409,600 bytes; noise this large stays above it after compression.
        assertTrue(ImageCompressor.compressImage(noise).size > 400 * 1024)
    }
}
