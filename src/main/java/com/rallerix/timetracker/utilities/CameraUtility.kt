package com.rallerix.timetracker.utilities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Photo files: where the camera writes them, their compressed copies and their base64 text.
 */
object CameraUtility {

    private fun storageDir(): File {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TimeTracker")
        dir.mkdirs()
        return dir
    }

    fun createImageFile(): File =
        createImageFile(SimpleDateFormat("yyyyMMdd_HHmmss").format(Date()))

    fun createImageFile(key: String): File = File.createTempFile("JPEG_${key}_", ".jpg", storageDir())

    fun compressAndGetPath(path: String, quality: Int): String =
        compressAndGetPath(path, quality, "compressed")

    /**
     * Writes a JPEG copy of the photo at the given quality and returns the copy's path.
     */
    fun compressAndGetPath(path: String, quality: Int, key: String): String {
        val file = createImageFile(key)
        FileOutputStream(file).use { BitmapFactory.decodeFile(path).compress(Bitmap.CompressFormat.JPEG, quality, it) }
        return file.absolutePath
    }

    fun convertToBase64(path: String, quality: Int): String {
        val bytes = ByteArrayOutputStream()
        BitmapFactory.decodeFile(path).compress(Bitmap.CompressFormat.JPEG, quality, bytes)
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * The file path behind a gallery Uri: a file Uri's own path, else the media store's data column.
     */
    fun getPath(context: Context, uri: Uri?): String {
        if (uri!!.scheme == "file") return uri.path!!
        context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)!!.use {
            it.moveToFirst()
            return it.getString(it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
        }
    }
}
