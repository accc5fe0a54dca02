package com.ralbedor.guard.n1.face

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import java.io.File

/** Files encrypted at rest with the app's master key, built on first use. */
class SealedFiles(context: Context) {
    private val context: Context = context.applicationContext
    private val masterKey: MasterKey by lazy {
        MasterKey.Builder(this.context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
    }

    private fun encrypted(file: File): EncryptedFile =
        EncryptedFile.Builder(context, file, masterKey, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build()

    /** The decrypted bytes of [file]. */
    fun read(file: File): ByteArray = encrypted(file).openFileInput().use { it.readBytes() }

    /** Replaces [file] with [bytes], encrypted; the encrypted writer refuses an existing file. */
    fun write(file: File, bytes: ByteArray) {
        file.delete()
        encrypted(file).openFileOutput().use { it.write(bytes) }
    }
}
