/*
 * Shrinks picked images into a cache JPEG and checks attachment sizes against per-type limits.
 * compressImage decodes twice: first the bounds only, to choose a power-of-two sample size, then
 * the pixels. It then scales the image to at most 1280 on the longer side and lowers JPEG quality
 * until the output fits under 3 MB. The size checks resolve a Uri to a path through
 * getRealPathFromUri, which copies non-file content into one fixed cache file, so every check of
 * that kind rewrites the same file.
 */
package com.callatro.Utility

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.roundToInt

object ImageCompressHelper {

    /**
     * The limit works out to 3145728 bytes; isFileSizeAllowed accepts a size exactly equal to it.
     */
    const val MAX_IMAGE_SIZE_BYTES = 3 * 1024 * 1024L   // 3 MB
    private const val MAX_AUDIO_SIZE_BYTES = 25 * 1024 * 1024L  // 25 MB
    const val MAX_PDF_SIZE_BYTES = 25 * 1024 * 1024L    // 25 MB

    private const val COMPRESS_QUALITY = 65
    /**
     * Caps both width and height, so the longer side of the output is at most 1280.
     */
    private const val MAX_DIMENSION = 1280

    // ---------- IMAGE COMPRESSION ----------

    @Throws(IOException::class)
    fun compressImage(context: Context, imageUri: Uri?): File {
        val resolver = context.contentResolver
        // A null imageUri throws here, and nothing in this method catches it.
        val inputStream = resolver.openInputStream(imageUri!!) ?: throw IOException("Cannot open URI")

        // With inJustDecodeBounds set, only outWidth and outHeight are filled in; no pixel memory
        // is allocated.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeStream(inputStream, null, options)
        // The stream is used up by the bounds pass, which is why the Uri is opened again for the
        // real decode.
        inputStream.close()

        var inSampleSize = 1
        val width = options.outWidth
        val height = options.outHeight

        if (width > MAX_DIMENSION || height > MAX_DIMENSION) {
            val halfWidth = width / 2
            val halfHeight = height / 2
            // Worked example for 4000x3000: the halves are 2000 and 1500, and 2000 >= 1280 raises
            // the sample size to 2. Then 1000 and 750 are both below 1280, so the loop stops and
            // the decode is about 2000x1500.
            while (halfWidth / inSampleSize >= MAX_DIMENSION || halfHeight / inSampleSize >= MAX_DIMENSION) {
                inSampleSize *= 2
            }
        }

        val decodeOptions = BitmapFactory.Options().apply {
            this.inSampleSize = inSampleSize
            // RGB_565 uses 2 bytes per pixel and drops alpha, so transparent areas do not survive.
            inPreferredConfig = Bitmap.Config.RGB_565
        }

        var bmp = resolver.openInputStream(imageUri)!!.use { BitmapFactory.decodeStream(it, null, decodeOptions) }
            ?: throw IOException("Failed to decode bitmap")

        var w = bmp.width
        var h = bmp.height

        if (w > MAX_DIMENSION || h > MAX_DIMENSION) {
            // Continuing the example, the ratio is min(1280/2000, 1280/1500) = 0.64, giving
            // 1280x960 with the aspect ratio kept.
            val ratio = minOf(MAX_DIMENSION.toFloat() / w, MAX_DIMENSION.toFloat() / h)
            w = (w * ratio).roundToInt()
            h = (h * ratio).roundToInt()
            bmp = Bitmap.createScaledBitmap(bmp, w, h, true)
        }

        val baos = ByteArrayOutputStream()
        var quality = COMPRESS_QUALITY
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos)

        // Quality goes 65, 55, 45, 35, 25, 15 and stops at 15, so an image still over 3 MB at that
        // point is written anyway.
        while (baos.size() > MAX_IMAGE_SIZE_BYTES && quality > 20) {
            baos.reset()
            quality -= 10
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        }

        // This is safe only after the last compress, because the encoded bytes already sit in
        // baos.
        bmp.recycle()

        val outFile = File(context.cacheDir, "compressed_${System.currentTimeMillis()}.jpg")
        FileOutputStream(outFile).use { it.write(baos.toByteArray()) }

        return outFile
    }

    // ---------- FILE SIZE CHECK ----------

    /**
     * fileType: "image" uses the image limit; any other type uses the PDF limit
     */
    fun isFileSizeAllowed(context: Context, fileUri: Uri, fileType: String?): Boolean {
        val maxSize = when (fileType) {
            "image" -> MAX_IMAGE_SIZE_BYTES
            "pdf" -> MAX_PDF_SIZE_BYTES
            else -> MAX_PDF_SIZE_BYTES
        }

        return try {
            // A null stream yields false. The available() value is only a fallback; the size
            // normally comes from the full copy made by getRealPathFromUri.
            context.contentResolver.openInputStream(fileUri)?.use { input ->
                val size = input.available().toLong()
                // For URIs, input.available() is unreliable - fallback to real path check
                val realPath = getRealPathFromUri(context, fileUri)
                val realFileSize = realPath?.let {
                    File(it).length()
                } ?: size

                realFileSize <= maxSize
            } ?: false
        } catch (e: Exception) {
            // Any exception counts as too large, so the caller rejects the file.
            false
        }
    }

    /**
     * Returns file size in bytes
     */
    fun getFileSizeBytes(context: Context, fileUri: Uri): Long {
        return try {
            val path = getRealPathFromUri(context, fileUri)
            // For non-file Uris this copies the whole content to the temp file just to measure it;
            // 0 means the size could not be read.
            if (path != null) File(path).length()
            else context.contentResolver.openInputStream(fileUri)?.use { it.available().toLong() } ?: 0L
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Error message for the given file type
     */
    fun getFileSizeErrorMsg(fileType: String?): String {
        // These texts repeat the limits by hand and must be changed together with the constants.
        return when (fileType) {
            "image" -> "Image size must be under 3 MB"
            "pdf" -> "PDF size must be under 25 MB"
            else -> "File size must be under 25 MB"
        }
    }

    /**
     * Returns the path of a file:// URI; other URIs are copied to a cache file whose path is returned
     */
    private fun getRealPathFromUri(context: Context, uri: Uri): String? {
        // This is an exact, case-sensitive match, unlike the ignoreCase check in
        // FileUtils.getFileFromUri.
        if ("file" == uri.scheme) {
            return uri.path
        }

        return try {
            val input = context.contentResolver.openInputStream(uri) ?: return null
            // The name is fixed, so each call overwrites the previous copy and the file stays in
            // cacheDir afterwards.
            val temp = File(context.cacheDir, "temp_size_check")
            input.use { FileOutputStream(temp).use { out ->
                val buffer = ByteArray(4 * 1024)
                var read: Int
                while (input.read(buffer).also { read = it } != -1) {
                    out.write(buffer, 0, read)
                }
            } }
            // The copy's length equals the bytes actually read from the stream, which is what the
            // size checks measure.
            temp.absolutePath
        } catch (e: Exception) {
            null
        }
    }
}
