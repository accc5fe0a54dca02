package com.ralbedor.guard.n1.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralbedor.guard.n1.evidence.PhotoStore
import com.ralbedor.guard.n1.threads.Draft
import com.ralbedor.guard.n1.threads.ThreadRef
import com.ralbedor.guard.n1.threads.VoiceRecorder
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ThreadsViewModel(application: Application) : AndroidViewModel(application) {

    /** Guarda el mensaje de texto; si quedó guardado, intenta enviarlo enseguida. */
    fun send(acct: String, ref: ThreadRef, draft: Draft, duty: ThreadDuty?) {
        viewModelScope.launch {
            val saved = withContext(Dispatchers.IO) {
                runCatching {
                    repo.send(
                        acct,
                        ref,
                        draft,
                        duty?.dutySessionId,
                        System.currentTimeMillis(),
                        unitLabel(ref),
                        duty?.siteId,
                    )
                }.isSuccess
            }
            // A failed save attempts no send.
            if (saved) sendNow(acct)
        }
    }

    /** Guarda la nota de voz como media del hilo y borra el archivo temporal de la grabación. */
    fun sendAudio(acct: String, ref: ThreadRef, note: VoiceRecorder.Recording, duty: ThreadDuty) {
        val app = getApplication<Application>()
        viewModelScope.launch {
            val saved = withContext(Dispatchers.IO) {
                val ok = runCatching {
                    val store = PhotoStore(app)
                    val bytes = note.file.readBytes()
                    val photo = store.save(System.currentTimeMillis(), bytes)
                    repo.sendAudio(
                        acct,
                        ref,
                        photo,
                        note.durationMs,
                        note.waveform,
                        duty.siteId,
                        duty.dutySessionId,
                        System.currentTimeMillis(),
                        unitLabel(ref),
                    )
                }.isSuccess
                // The temporary recording is deleted whether or not saving succeeded, because
                // runCatching has already caught any failure.
                note.file.delete()
                ok
            }
            if (saved) flushMedia(acct)
        }
    }

    /**
     * Adjunta un PDF al hilo. El resultado es null si se guardó, o el motivo del rechazo
     * ("PDF muy grande" / "Solo PDF").
     */
    fun sendDocument(acct: String, ref: ThreadRef, uri: Uri, duty: ThreadDuty) {
        val app = getApplication<Application>()
        viewModelScope.launch {
            val outcome: String? = withContext(Dispatchers.IO) {
                // Any exception, including a failed save or send, becomes "Solo PDF" through
                // getOrElse.
                runCatching<String?> {
                    val resolver = app.contentResolver
                    // A null cursor, no row or a blank name all fall back to "Documento.pdf".
                    val name = resolver.query(uri, arrayOf("_display_name"), null, null, null)?.use { cursor ->
                        if (cursor.moveToFirst()) cursor.getString(0) else null
                    }?.takeIf { it.isNotBlank() } ?: "Documento.pdf"

                    // Lee como máximo un byte más del límite para poder detectar archivos demasiado grandes.
                    val bytes = resolver.openInputStream(uri)?.use { input ->
                        val out = ByteArrayOutputStream()
                        val buffer = ByteArray(65536)
                        // The cap is one byte over the 8388608-byte limit (8 MiB), so a larger
                        // file stops at 8388609 bytes and the size check below can tell it apart
                        // from one exactly at the limit.
                        while (out.size() < 8388609) {
                            // The read length never exceeds the bytes still allowed, so the buffer
                            // cannot overshoot the cap.
                            val read = input.read(buffer, 0, minOf(65536, 8388609 - out.size()))
                            if (read < 0) break
                            out.write(buffer, 0, read)
                        }
                        out.toByteArray()
                    } ?: return@runCatching "Solo PDF"

                    if (bytes.size > 8388608L) return@runCatching "PDF muy grande"
                    // Only the "%PDF-" header is checked. ISO-8859-1 maps each byte to one char,
                    // and files shorter than five bytes are rejected before decoding.
                    if (bytes.size < 5 || String(bytes, 0, 5, Charsets.ISO_8859_1) != "%PDF-") {
                        return@runCatching "Solo PDF"
                    }
                    val photo = PhotoStore(app).save(System.currentTimeMillis(), bytes)
                    repo.sendDocument(
                        acct,
                        ref,
                        photo,
                        name,
                        duty.siteId,
                        duty.dutySessionId,
                        System.currentTimeMillis(),
                        unitLabel(ref),
                    )
                    null
                }.getOrElse { "Solo PDF" }
            }
        }
    }
}
