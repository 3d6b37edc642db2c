/*
 * Checks FileUtils and ImageCompressHelper against in-memory images served through content URIs
 * made by ChatHost. The first test follows one URI through name, size, MIME type, copying and
 * bitmap saving. The second covers image downscaling and the size limits that depend on file type.
 */
package com.callatro

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.callatro.Utility.FileUtils
import com.callatro.Utility.ImageCompressHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FileHelpersTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun fileUtilsOnAContentUri() {
        val bytes = ChatHost.image(40, 30)
        val uri = ChatHost.contentUri("scan.png", bytes)
        assertEquals("scan.png", FileUtils.getFileName(app, uri))
        assertEquals(bytes.size.toLong(), FileUtils.getFileSize(app, uri))
        assertEquals("image/png", FileUtils.getMimeType(app, uri))
        val copy = FileUtils.getFileFromUri(app, uri)!!
        // The copy must land directly in the app cache directory and keep the URI's display name.
        assertEquals(listOf(app.cacheDir, "scan.png"), listOf(copy.parentFile, copy.name))
        assertTrue(bytes.contentEquals(copy.readBytes()))
        val saved = FileUtils.saveBitmapToFile(app, BitmapFactory.decodeByteArray(bytes, 0, bytes.size))!!
        assertEquals(40, BitmapFactory.decodeFile(saved.path).width)
    }

    @Test
    fun imageCompressHelperSizeRules() {
        val uri = ChatHost.contentUri("tall.jpg", ChatHost.image(1000, 4000, Bitmap.CompressFormat.JPEG))
        val jpeg = BitmapFactory.decodeFile(ImageCompressHelper.compressImage(app, uri).path)
        // A 1000×4000 JPEG comes back as 320×1280: both sides are scaled by 0.32, so the 1:4
        // aspect ratio is kept.
        assertEquals(listOf(320, 1280), listOf(jpeg.width, jpeg.height))
        // The payload is 3 MB plus one byte, just over the image limit, and its contents don't
        // matter because only its size is read.
        val large = ChatHost.contentUri("big.bin", ByteArray(3 * 1024 * 1024 + 1))
        assertEquals(3L * 1024 * 1024 + 1, ImageCompressHelper.getFileSizeBytes(app, large))
        assertFalse(ImageCompressHelper.isFileSizeAllowed(app, large, "image"))
        // The same size passes for "pdf", so the limit depends on the type string.
        assertTrue(ImageCompressHelper.isFileSizeAllowed(app, large, "pdf"))
        // The error messages state each limit: 3 MB for images, and 25 MB for other types such as
        // audio.
        assertEquals("Image size must be under 3 MB", ImageCompressHelper.getFileSizeErrorMsg("image"))
        assertEquals("File size must be under 25 MB", ImageCompressHelper.getFileSizeErrorMsg("audio"))
    }
}
