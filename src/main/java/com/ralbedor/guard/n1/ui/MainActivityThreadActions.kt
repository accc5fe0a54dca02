/*
 * Acts as a two-argument callback that sends content to a thread, with classId choosing the
 * content. A classId of 0 sends a document Uri, 1 a ready Draft, 2 a captured photo, 3 a picked
 * image Uri, and any other value a voice recording. The branches for classId 0 and 3 and for voice
 * recordings check the duty before launching the upload in the view model's scope. The branches
 * for classId 0 and voice recordings also check the account. Failed checks are reported through
 * threads.blocked.
 */
package com.ralbedor.guard.n1.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.threads.Draft
import com.ralbedor.guard.n1.threads.ThreadRef
import com.ralbedor.guard.n1.threads.VoiceRecorder
import kotlinx.coroutines.launch

/** Envíos a un hilo según classId: documento, borrador, foto, imagen elegida o nota de voz. */
internal class MainActivityThreadActions(private val activity: MainActivity, private val classId: Int) : Function2<Any?, Any?, Unit> {
    override fun invoke(p1: Any?, p2: Any?) {
        when (classId) {
            0 -> {
                val ref = p1 as ThreadRef
                val uri = p2 as Uri
                val threads = activity.threads
                val duty = activity.vm.threadDuty()
                val accountId = threads.accountId()
                // A blank account ends the document branch without a message and leaves blocked
                // unchanged.
                if (accountId.isBlank()) return
                if (duty == null) {
                    threads.blocked.value = "Foto sin turno"
                    return
                }
                // Once both checks pass, any earlier blocked message is cleared before the upload
                // starts.
                threads.blocked.value = null
                val application = threads.getApplication<Application>()
                // The launched operation receives the application context rather than the
                // activity.
                threads.viewModelScope.launch { sendDocumentOp(application, uri, ref, duty, threads, accountId) }
            }
            1 -> {
                val ref = p1 as ThreadRef
                val draft = p2 as Draft
                // The draft and photo branches pass threadDuty through even when it is null, so
                // send and sendPhoto must handle that case.
                activity.threads.send(ref, draft, activity.vm.threadDuty())
            }
            2 -> {
                val ref = p1 as ThreadRef
                val photo = p2 as CapturedPhoto
                activity.threads.sendPhoto(ref, photo, activity.vm.threadDuty())
            }
            3 -> {
                val ref = p1 as ThreadRef
                val uri = p2 as Uri
                val threads = activity.threads
                val duty = activity.vm.threadDuty()
                // The picked-image branch checks only the duty, not the account, and does not
                // clear blocked before launching.
                if (duty == null) {
                    threads.blocked.value = "Foto sin turno"
                    return
                }
                val application = threads.getApplication<Application>()
                threads.viewModelScope.launch { sendPickedOp(threads, ref, duty, application, uri) }
            }
            else -> {
                val ref = p1 as ThreadRef
                val note = p2 as VoiceRecorder.Recording
                val threads = activity.threads
                val duty = activity.vm.threadDuty()
                val accountId = threads.accountId()
                // A recording that cannot be sent has its file deleted so it leaves nothing
                // behind. A blank account with a duty deletes the file without setting any
                // message.
                if (accountId.isBlank() || duty == null) {
                    note.file.delete()
                    if (duty == null) threads.blocked.value = "Foto sin turno"
                    return
                }
                threads.blocked.value = null
                val application = threads.getApplication<Application>()
                threads.viewModelScope.launch { sendAudioOp(application, ref, note, duty, threads, accountId) }
            }
        }
    }
}
