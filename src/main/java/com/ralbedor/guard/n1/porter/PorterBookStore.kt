package com.ralbedor.guard.n1.porter

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import java.io.File
import kotlinx.serialization.json.Json

/**
 * The porter's book of known visitors: one encrypted file ("book") under [dir], which lives in
 * the no-backup files so it is never restored from a backup.
 */
class PorterBookStore(private val context: Context, val dir: File) {
    private val json = Json { ignoreUnknownKeys = true }
    private val file = File(dir, "book")
    private val masterKey by lazy {
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
    }

    private fun encrypted(): EncryptedFile =
        EncryptedFile.Builder(context, file, masterKey, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build()

    val exists: Boolean get() = file.isFile

    /** The stored book, or null when there is none or it can't be read. */
    fun read(): StoredBook? {
        if (!file.isFile) return null
        return runCatching {
            val bytes = encrypted().openFileInput().use { it.readBytes() }
            json.decodeFromString(StoredBook.serializer(), String(bytes, Charsets.UTF_8))
        }.getOrNull()
    }

    /** Replaces the stored book with [snapshot] for [account] at [site]. */
    fun save(account: String, site: String, snapshot: KnownVisitorSnapshot) {
        dir.mkdirs()
        val book = StoredBook(account, site, snapshot.etag, snapshot.entries.map(::StoredBookEntry))
        // EncryptedFile refuses to overwrite, so the old file goes first.
        file.delete()
        encrypted().openFileOutput().use { it.write(json.encodeToString(StoredBook.serializer(), book).toByteArray()) }
    }

    fun delete() {
        file.delete()
    }

    /** Forgets every stored book. */
    fun forget() {
        dir.deleteRecursively()
    }
}
