/*
 * Turns a Uri into something usable locally. getFileFromUri copies content-scheme data into
 * cacheDir under the name that getFileName finds, while saveBitmapToFile writes a JPEG into
 * cacheDir and returns a file Uri. getFileSize and getMimeType only read provider metadata. The
 * only shared state is the app cache directory, and nothing here deletes what is written there.
 * Most methods log and return null or 0 on failure rather than throwing.
 */
package com.callatro.Utility

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.FileOutputStream

object FileUtils {

    private const val TAG = "FileUtils"

    // Returns a java.io.File for the given content/file Uri by copying content to cacheDir if necessary
    fun getFileFromUri(context: Context, uri: Uri?): File? {
        if (uri == null) return null
        val scheme = uri.scheme
        if ("file".equals(scheme, ignoreCase = true)) {
            // A file Uri is returned as-is with no copy, so the caller holds the source file
            // itself; deleting it deletes the original.
            return File(uri.path!!)
        }
        try {
            var fileName = getFileName(context, uri)
            if (fileName == null || fileName.isEmpty()) {
                // The fallback name has no extension, so anything that guesses a type from the
                // name gets nothing from it.
                fileName = "file_${System.currentTimeMillis()}"
            }
            // Keep only the last path segment so the copy stays inside cacheDir
            val outFile = File(context.cacheDir, File(fileName).name)
            // A provider that hands back no stream makes the whole call return null.
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { FileOutputStream(outFile).use { output ->
                val buffer = ByteArray(4 * 1024)
                var read: Int
                // The also block assigns read before the comparison, so each pass writes exactly
                // the bytes just read, in 4 KB chunks, until read returns -1 at end of stream.
                while (input.read(buffer).also { read = it } != -1) {
                    output.write(buffer, 0, read)
                }
            } }
            // Copies with the same display name share one cache path, so a later copy overwrites
            // an earlier one.
            return outFile
        } catch (e: Exception) {
            Log.e(TAG, "getFileFromUri failed: ${e.message}")
        }
        return null
    }

    fun saveBitmapToFile(context: Context, bitmap: Bitmap?): Uri? {
        if (bitmap == null) return null
        try {
            // The millisecond timestamp is the only thing that keeps names apart, so two calls in
            // the same millisecond write to the same file.
            val fileName = "camera_${System.currentTimeMillis()}.jpg"
            val outFile = File(context.cacheDir, fileName)
            FileOutputStream(outFile).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
                // The flush happens before use closes the stream, so the JPEG is complete on disk
                // before the Uri is returned.
                fos.flush()
            }
            return Uri.fromFile(outFile)
        } catch (e: Exception) {
            Log.e(TAG, "saveBitmapToFile failed: ${e.message}")
        }
        return null
    }

    // Get DISPLAY_NAME from content Uri
    fun getFileName(context: Context, uri: Uri): String? {
        var fileName: String? = null
        // Only content Uris are queried; every other scheme goes straight to the path fallback
        // below.
        if ("content".equals(uri.scheme, ignoreCase = true)) {
            try {
                val cursor = context.contentResolver
                    .query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
                cursor.use {
                    // query may return null; the null check lets use run safely on a null cursor.
                    if (cursor != null && cursor.moveToFirst()) {
                        val idx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                        if (idx >= 0) fileName = cursor.getString(idx)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "getFileName cursor error: ${e.message}")
            }
            // Retry the same query if no name was found
            if (fileName == null) {
                try {
                    val cursor = context.contentResolver
                        .query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
                    cursor.use {
                        if (cursor != null && cursor.moveToFirst()) {
                            val idx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                            if (idx >= 0) fileName = cursor.getString(idx)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "getFileName MediaStore error: ${e.message}")
                }
            }
        }
        // fallback from path
        val path = uri.path
        // The last path segment is taken here, e.g. "/docs/report.pdf" gives "report.pdf"; for a
        // content Uri whose query found nothing, this may be just a row id.
        if (fileName == null && path != null) {
            val cut = path.lastIndexOf('/')
            if (cut != -1) {
                fileName = path.substring(cut + 1)
            }
        }
        return fileName
    }

    fun getFileSize(context: Context, uri: Uri?): Long {
        try {
            // A null uri throws inside the try, and the catch turns it into a size of 0.
            val cursor = context.contentResolver.query(uri!!, arrayOf(MediaStore.MediaColumns.SIZE), null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    val idx = it.getColumnIndex(MediaStore.MediaColumns.SIZE)
                    // Returning from inside use still closes the cursor.
                    if (idx >= 0) return it.getLong(idx)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "getFileSize error: ${e.message}")
        }
        // A return of 0 means a missing SIZE column, an empty cursor or any exception, without
        // telling these apart.
        return 0L
    }

    fun getMimeType(context: Context, uri: Uri?): String {
        // When the provider reports no type, the generic binary type is returned instead of null.
        return context.contentResolver.getType(uri!!) ?: "application/octet-stream"
    }
}
