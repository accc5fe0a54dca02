package com.ralbedor.guard.n1.face

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.Json

/**
 * Anexos de rosto cifrados em disco, um arquivo por
 * (accountId, clientEventId). A leitura descarta o anexo cuja captura
 * passou de [MAX_AGE].
 */
class FaceAttachmentStore(
    val dir: File,
    val sealed: SealedFiles,
) {
    private val now: () -> Instant = Instant::now
    /**
     * Unknown keys are skipped so that attachments with extra fields still decode.
     */
    val json = Json { ignoreUnknownKeys = true }

    /**
     * O anexo cifrado, ou null. Falha ao decifrar ou ao decodificar tambem
     * da null. Captura mais velha que MAX_AGE apaga o arquivo e da null.
     */
    internal fun read(accountId: String, clientEventId: String): FaceAttachment? {
        val f = fileFor(accountId, clientEventId)
        if (!f.isFile) return null
        // Any decrypt or decode failure returns null but leaves the file on disk.
        val attachment = runCatching {
            val bytes = sealed.read(f)
            json.decodeFromString(FaceAttachment.serializer(), bytes.toString(Charsets.UTF_8))
        }.getOrNull() ?: return null
        val capturedAt = attachment.face?.capturedAt
            ?.let { runCatching { Instant.parse(it) }.getOrNull() }
        // Only a parsable face capturedAt can expire the attachment, and only when strictly older
        // than 12 hours: 12h01m deletes the file, exactly 12h keeps it.
        if (capturedAt != null && Duration.between(capturedAt, now()) > MAX_AGE) {
            f.delete()
            return null
        }
        return attachment
    }

    fun clear(accountId: String, clientEventId: String) {
        // Deleting an absent file does nothing.
        fileFor(accountId, clientEventId).delete()
    }

    /** Whether [file] is one of [accountId]'s attachments, whatever its clientEventId. */
    fun isFor(file: File, accountId: String): Boolean = file.name.startsWith("${hash(accountId)}-")

    companion object {
        /** The app's store: its directory is kept out of backups. */
        fun create(context: Context): FaceAttachmentStore =
            FaceAttachmentStore(File(context.applicationContext.noBackupFilesDir, "face"), SealedFiles(context))

        /** Idade maxima da captura antes de o anexo ser descartado na leitura. */
        val MAX_AGE: Duration = Duration.ofHours(12)

        /** Primeiros 12 bytes do SHA-256 de [s], usados no nome do arquivo. */
        fun hash(s: String): String =
            MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).take(12)
                .joinToString("") { "%02x".format(it) }
    }

    /**
     * The name is two 24-hex-character hashes, "<24>-<24>.face"; ids whose SHA-256 digests share
     * their first 12 bytes map to one file.
     */
    fun fileFor(accountId: String, clientEventId: String): File =
        File(dir, "${hash(accountId)}-${hash(clientEventId)}.face")
}
