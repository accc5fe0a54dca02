package com.ralbedor.guard.n1.evidence

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import java.io.File
import java.security.MessageDigest
import java.util.UUID

/**
 * Encrypted-at-rest storage for report photos, kept in the app's internal
 * `evidence` directory and encrypted with the store's master key.
 */
class PhotoStore(context: Context) {
    private val context: Context = context.applicationContext
    /**
     * Built on first read or save, so constructing the store touches no keystore.
     */
    private val masterKey: MasterKey by lazy {
        MasterKey.Builder(this.context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
    }

    private val directory: File = File(this.context.filesDir, "evidence").apply { mkdirs() }

    /** The bytes for one photo, decrypted into memory. */
    fun read(photo: CapturedPhoto): ByteArray {
        // The scheme and key must match those used in save, or decryption fails.
        val file = EncryptedFile.Builder(
            context,
            File(photo.path),
            masterKey,
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB,
        ).build()

        val bytes = file.openFileInput().use { it.readBytes() }

        return bytes
    }

    /** Encrypt [normalized] to a new file in the evidence directory. */
    fun save(atMs: Long, normalized: ByteArray): CapturedPhoto {
        // A random name keeps two saves of the same moment from colliding.
        val file = File(directory, "${UUID.randomUUID()}.jpg.enc")
        val encrypted = EncryptedFile.Builder(
            context,
            file,
            masterKey,
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB,
        ).build()

        // The builder insists the target not exist yet; it is generated, so it cannot.
        encrypted.openFileOutput().use { it.write(normalized) }

        // The checksum covers the plaintext JPEG, not the encrypted file, so it matches what read
        // returns.
        val digest = MessageDigest.getInstance("SHA-256").digest(normalized)

        return CapturedPhoto(
            capturedTimeEpochMs = atMs,
            sizeBytes = normalized.size.toLong(),
            path = file.absolutePath,
            sha256 = digest.joinToString("") { byte -> "%02x".format(byte) },
        )
    }

    /**
     * Stores a camera shot for [profile]: upright, at most [CaptureProfile.maxDimPx] on its longer
     * side, re-encoded as JPEG.
     */
    fun save(shot: ByteArray, profile: CaptureProfile): CapturedPhoto =
        save(System.currentTimeMillis(), uprightJpeg(shot, profile.maxDimPx))

    /** Delete one encrypted file from disk. */
    fun delete(path: String) {
        File(path).delete()
    }
}
