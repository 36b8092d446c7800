package com.example.ui.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Base64 JPEG helpers for photos kept inside Firestore documents, and a plain gallery save.
object ImageUtils {

    /**
     * Reads a picked image (content:// or file:// Uri), scales it so neither side exceeds maxDim
     * and returns it as Base64 JPEG; null when the image cannot be read.
     */
    fun compressUriToBase64(context: Context, uri: Uri, maxDim: Int, quality: Int): String? {
        return try {
            val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: return null
            val scale = minOf(1f, maxDim.toFloat() / maxOf(bitmap.width, bitmap.height))
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
            } else bitmap
            bitmapToBase64(scaled, quality)
        } catch (e: Exception) {
            Log.w("ImageUtils", "Could not compress image: ${e.message}")
            null
        }
    }

    /**
     * Decodes raw Base64 or a "data:image/...;base64," URI; anything else (a URL) gives null.
     */
    fun decodeBitmap(source: String): Bitmap? {
        return try {
            val bytes = Base64.decode(source.substringAfter(","), Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            null
        }
    }

    fun bitmapToBase64(bitmap: Bitmap, quality: Int): String? {
        return try {
            val out = ByteArrayOutputStream()
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) return null
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Writes a Base64 (or data URI) JPEG into Pictures/Ronova through MediaStore.
     */
    fun saveImageToGallery(context: Context, base64: String): Boolean {
        return try {
            val bytes = Base64.decode(base64.substringAfter(","), Base64.DEFAULT)
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "Ronova_$timeStamp.jpg")
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Ronova")
                }
            }
            val resolver = context.contentResolver
            val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                ?: return false
            resolver.openOutputStream(imageUri)?.use { it.write(bytes) } ?: return false
            true
        } catch (e: Exception) {
            Log.e("ImageUtils", "Error saving image to gallery: ${e.message}", e)
            false
        }
    }
}
