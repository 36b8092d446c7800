// In-memory stand-in for Firebase Storage: objects are files under java.io.tmpdir/ronova-storage, served as file:// URLs.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.FirebaseException
import java.io.File
import java.io.IOException

val Firebase.storage: FirebaseStorage get() = FirebaseStorage.getInstance()

class FirebaseStorage private constructor() {

    internal val root = File(System.getProperty("java.io.tmpdir"), "ronova-storage")

    val reference: StorageReference get() = StorageReference(this, "")

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, private val path: String) {

    private val file get() = File(storage.root, path)

    fun child(pathString: String): StorageReference =
        StorageReference(storage, "$path/$pathString".split('/').filter { it.isNotEmpty() }.joinToString("/"))

    fun putBytes(bytes: ByteArray): Task<StorageMetadata> = putBytes(bytes, StorageMetadata(null))

    /** Stores [bytes] as this object, replacing what was there. */
    fun putBytes(bytes: ByteArray, metadata: StorageMetadata): Task<StorageMetadata> = try {
        // Here the metadata is never stored; the task just hands it back. Firebase's putBytes
        // returns an UploadTask of a TaskSnapshot and keeps the content type with the object.
        synchronized(storage) {
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
        }
        Tasks.forResult(metadata)
    } catch (e: IOException) {
        Tasks.forException(FirebaseException("Could not store $path: ${e.message}"))
    }

    /** A file:// URI of the stored bytes, which image loaders on this machine can open. */
    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file)) else Tasks.forException(notFound())

    private fun notFound() = FirebaseException("Object does not exist at location: $path")
}

class StorageMetadata internal constructor(val contentType: String?) {
    class Builder {
        var contentType: String? = null

        fun build() = StorageMetadata(contentType)
    }
}

fun storageMetadata(init: StorageMetadata.Builder.() -> Unit): StorageMetadata = StorageMetadata.Builder().apply(init).build()
