package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.evidence.CapturedPhoto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Sends an unprompted observation note: the note is composed and
 * submitted on [Dispatchers.IO]; on success the state shows it queued,
 * otherwise the photos go back into the composer with the problem.
 */
internal suspend fun sendReportWork(
    model: DutyViewModel,
    title: String,
    notes: String,
    clientOpId: String,
    photos: List<CapturedPhoto>,
) {
    // Photo reads and the logbook submit both run off the caller's thread.
    val note =
        withContext(Dispatchers.IO) { reportProblemWork(model, title, notes, clientOpId, photos) }
    if (note == null) {
        model._state.update {
            it.copy(
                observationReport = ReportSend.Queued(clientOpId),
                observationSent = it.observationSent + 1,
            )
        }
        model.sendQueued(true)
    } else {
        model._state.update { s ->
            // Keep the photos still in the composer; if there are none,
            // put the attempted ones back.
            val held = listOfNotNull(s.incidentPhoto) + s.reportMorePhotos
            // The attempted photos return only when the composer is empty, so photos added during
            // the send are not overwritten. With composer photo A and more [B, C], the result is
            // photo A and more [B, C].
            val staged = held.ifEmpty { photos }
            s.copy(
                incidentPhoto = staged.firstOrNull(),
                reportMorePhotos = staged.drop(1),
                observationReport =
                    ReportSend.NeedsAttention(
                        null,
                        note,
                    ),
            )
        }
    }
}
