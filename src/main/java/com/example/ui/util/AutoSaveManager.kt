package com.example.ui.util

import android.content.ContentValues
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AutoSaveManager {
    private const val PREFS_NAME = "ronova_autosave_prefs"
    private const val KEY_SAVED_IDS = "saved_message_ids"

    fun isMessagePhotoSaved(context: Context, messageId: String): Boolean {
        if (messageId.isBlank()) return false
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val savedIds = prefs.getStringSet(KEY_SAVED_IDS, emptySet()) ?: emptySet()
        return savedIds.contains(messageId)
    }

    fun markMessagePhotoSaved(context: Context, messageId: String) {
        if (messageId.isBlank()) return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val currentIds = prefs.getStringSet(KEY_SAVED_IDS, emptySet())?.toMutableSet() ?: mutableSetOf()
        currentIds.add(messageId)
        prefs.edit().putStringSet(KEY_SAVED_IDS, currentIds).apply()
    }

    /**
     * Check if we should auto-save given current network status and policy
     */
    fun shouldAutoSaveOnCurrentNetwork(context: Context, allowMobileData: Boolean): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true // Fallback to true if manager is not available
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false

        val isMobileData = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        return if (isMobileData) allowMobileData else true
    }

    /**
     * Direct save method for automatic camera photos
     */
    suspend fun saveCapturedPhotoIfNeeded(context: Context, imageSource: String) {
        saveImageToGallery(
            context = context,
            messageId = "cam_${System.currentTimeMillis()}",
            imageSource = imageSource,
            isFromCamera = true
        )
    }

    /**
     * Direct save method for received photos
     */
    suspend fun saveReceivedPhotoIfNeeded(context: Context, messageId: String, imageSource: String) {
        saveImageToGallery(
            context = context,
            messageId = messageId,
            imageSource = imageSource,
            isFromCamera = false
        )
    }

    /**
     * Saves a Base64-encoded image to the gallery. The prefix is not used.
     */
    fun saveBase64Image(context: Context, base64: String, prefix: String = "Ronova"): Boolean {
        return ImageUtils.saveImageToGallery(context, base64)
    }

    /**
     * Background handler that contains deduplication logic, writes files directly
     * via MediaStore, tracks completion, and triggers callbacks.
     */
    suspend fun saveImageToGallery(
        context: Context,
        messageId: String,
        imageSource: String,
        isFromCamera: Boolean = false,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // Duplicate prevention
            if (messageId.isNotBlank() && isMessagePhotoSaved(context, messageId)) {
                withContext(Dispatchers.Main) {
                    onSuccess?.invoke()
                }
                return@withContext true
            }

            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val safeIdShort = if (messageId.isNotBlank()) messageId.take(8) else "manual"
            val fileName = "Ronova_${timeStamp}_$safeIdShort.jpg"
            
            val resolver = context.contentResolver
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Ronova")
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            }
            
            val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                ?: return@withContext false
                
            var writeSuccess = false
            try {
                resolver.openOutputStream(imageUri)?.use { out ->
                    when {
                        imageSource.startsWith("data:image") || (imageSource.length > 300 && !imageSource.startsWith("http")) -> {
                            val base64Data = if (imageSource.contains(",")) imageSource.substringAfter(",") else imageSource
                            val bytes = Base64.decode(base64Data, Base64.DEFAULT)
                            out.write(bytes)
                            writeSuccess = true
                        }
                        imageSource.startsWith("http://") || imageSource.startsWith("https://") -> {
                            URL(imageSource).openStream().use { input ->
                                input.copyTo(out)
                            }
                            writeSuccess = true
                        }
                        imageSource.startsWith("content://") || imageSource.startsWith("file://") -> {
                            context.contentResolver.openInputStream(Uri.parse(imageSource))?.use { input ->
                                input.copyTo(out)
                                writeSuccess = true
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                resolver.delete(imageUri, null, null)
                Log.e("AutoSaveManager", "Error saving photo: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    onError?.invoke(e.message ?: "Failed to save photo")
                }
                return@withContext false
            }
            
            if (writeSuccess) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    contentValues.clear()
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(imageUri, contentValues, null, null)
                }
                if (messageId.isNotBlank()) {
                    markMessagePhotoSaved(context, messageId)
                }
                withContext(Dispatchers.Main) {
                    onSuccess?.invoke()
                }
                true
            } else {
                resolver.delete(imageUri, null, null)
                false
            }
        } catch (e: Exception) {
            Log.e("AutoSaveManager", "Error saving image to gallery: ${e.message}", e)
            withContext(Dispatchers.Main) {
                onError?.invoke(e.message ?: "Failed to save image")
            }
            false
        }
    }
}
