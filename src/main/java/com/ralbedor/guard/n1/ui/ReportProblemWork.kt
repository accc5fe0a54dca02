package com.ralbedor.guard.n1.ui

import android.app.Application

import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.evidence.PhotoStore
import com.ralbedor.guard.n1.logbook.LogbookDraft
import com.ralbedor.guard.n1.logbook.LogbookEntryType
import com.ralbedor.guard.n1.logbook.LogbookPhoto

/**
 * One guard-opened observation: the photos are read back from the photo
 * store, and the note is submitted to the logbook only if every photo
 * could be read. Returns null when the note was saved.
 */
internal suspend fun reportProblemWork(
    model: DutyViewModel,
    title: String,
    notes: String,
    clientOpId: String,
    photos: List<CapturedPhoto>,
): SendProblem? {
    // A photo that fails to read becomes null rather than throwing, keeping one slot per photo for
    // the check below.
    val evidence = photos.map { p ->
        runCatching { PhotoStore(model.getApplication<Application>()).read(p).size.toLong() }
            .getOrNull()
            ?.let { size -> LogbookPhoto(p.path, p.sha256, size) }
    }
    // Title is capped at 120 characters and notes at 4000; blank notes fall back to the trimmed
    // title, so " Gate " with empty notes gives "Gate" twice.
    val draft = LogbookDraft(
        LogbookEntryType.Observation,
        title.trim().take(120),
        notes.trim().ifBlank { title.trim() }.take(4000),
        evidence.filterNotNull(),
        clientOpId,
    )
    // One unreadable photo blocks the whole submission.
    val saved = if (evidence.any { e -> e == null }) {
        SendProblem.PhotoNotReady
    } else {
        if (model.logbookDesk.submit(draft)) null else SendProblem.NotSaved
    }
    return saved
}
