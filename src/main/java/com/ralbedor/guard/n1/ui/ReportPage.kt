package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.incident.IncidentTypeChoice
import com.ralbedor.guard.n1.incident.IncidentTypes
import com.ralbedor.guard.n1.logbook.LogbookUiState
import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.time.ChileTime
import java.time.OffsetDateTime

/**
 * The key is also compared as a literal in reportOutcome and proposeReportType, so those must
 * change with it.
 */
internal val OBSERVATION = IncidentTypeChoice("libro:observacion", "Novedad")

// Matches the status message withReportReceived writes; expireTransientStatus
// clears it after 8s.
internal val RECEIVED = Regex("""^«.+» recibido \d\d:\d\d$""")

// What a report action led to, read against the sent counter taken before it
// (ReportReceipt): kept with its sync stage (and a notice when needed), still
// saving, or not kept.
internal fun DutyUiState.reportOutcome(receipt: ReportReceipt): ReportOutcome {
    if (receipt.typeKey == "libro:observacion") {
        val report = observationReport
        // A sent counter above the one taken before the action means this report was kept.
        if (observationSent > receipt.sentBefore) {
            val ownId = (report as? ReportSend.Queued)?.id
            // Only a queued report carries an id. With no matching row, the stage reads as Local.
            val rowStage = logbook.rows.firstOrNull { it.key == ownId }?.stage ?: PorterSyncStage.Local
            // Mapped by the stage's position in PorterSyncStage.
            val stage = when (rowStage.ordinal) {
                // This maps by position, so reordering PorterSyncStage silently changes the
                // mapping, and a fifth stage throws.
                0 -> SyncStage.Queued
                1 -> SyncStage.Sending
                2 -> SyncStage.Confirmed
                3 -> SyncStage.Unconfirmed
                else -> throw NoWhenBranchMatchedException()
            }
            return ReportOutcome.Kept(stage, null)
        }
        // With the counter unchanged, a draft still saving shows Saving and anything else shows
        // NotKept.
        return if (report is ReportSend.Draft && report.saving) ReportOutcome.Saving else ReportOutcome.NotKept
    } else {
        val report = incidentReport
        if (incidentSent > receipt.sentBefore) {
            // Draft, Queued and FailedRetrying all show as Queued.
            val stage = when (report) {
                is ReportSend.Sending -> SyncStage.Sending
                is ReportSend.Confirmed -> SyncStage.Confirmed
                is ReportSend.NeedsAttention -> SyncStage.Unconfirmed
                is ReportSend.Draft, is ReportSend.Queued, is ReportSend.FailedRetrying -> SyncStage.Queued
            }
            val notice = when (report) {
                // Mapped by the photo result's position in its enum.
                is ReportSend.Confirmed -> when (report.photo.ordinal) {
                    // This maps by position, so reordering the photo enum changes which notice
                    // shows. Positions 0 and 1 give no notice, and anything past 3 throws.
                    0, 1 -> null
                    2 -> ReportFace(
                        ReportMark.Clock,
                        "Foto en cola",
                        "Confirmada. Llegó sin la foto. La foto sigue en el teléfono y se envía sola.",
                    )
                    3 -> ReportFace(
                        ReportMark.Alert,
                        "Foto rechazada",
                        "Confirmada, pero no aceptó la foto. Avisa a tu supervisor.",
                    )
                    else -> throw NoWhenBranchMatchedException()
                }
                is ReportSend.NeedsAttention -> when (report.problem) {
                    SendProblem.SignInAgain -> ReportFace(
                        ReportMark.Alert,
                        "Inicia sesión",
                        "Guardado en el teléfono, sin confirmar. Vuelve a iniciar sesión y el teléfono lo enviará.",
                    )
                    // SignInAgain is the only problem that gets a notice.
                    SendProblem.NotSaved, SendProblem.PhotoNotReady, is SendProblem.Refused -> null
                }
                is ReportSend.Draft, is ReportSend.Queued,
                is ReportSend.Sending, is ReportSend.FailedRetrying,
                -> null
            }
            return ReportOutcome.Kept(stage, notice)
        }
        return if (report is ReportSend.Draft && report.saving) ReportOutcome.Saving else ReportOutcome.NotKept
    }
}

// Blank => the label of the chosen type, falling back to the "otro" type.
internal fun DutyUiState.reportTitle(title: String, typeKey: String): String =
    title.trim().ifEmpty {
        // Defaults come first, so a key in both lists takes the default's label. If no "otro" is
        // among the choices, an unknown key throws.
        val choices = IncidentTypes.defaults + reportTypes(incidentTypes)
        (choices.firstOrNull { it.key == typeKey } ?: choices.first { it.key == "otro" }).label
    }

// `otro` first, then the remaining types in their order, then Novedad last.
internal fun reportTypes(incidentTypes: List<IncidentTypeChoice>): List<IncidentTypeChoice> =
    incidentTypes.filter { it.key == "otro" } +
        incidentTypes.filter { it.key != "otro" } +
        OBSERVATION

// Replaces the logbook; when the queued observation's row has just become
// Confirmed, the status message announces it as received.
internal fun DutyUiState.withLogbook(
    next: LogbookUiState,
    at: OffsetDateTime = OffsetDateTime.now(),
): DutyUiState {
    val ownId = (observationReport as? ReportSend.Queued)?.id
    val before = logbook.rows.firstOrNull { it.key == ownId }?.stage
    val after = next.rows.firstOrNull { it.key == ownId }?.stage
    val state = copy(logbook = next)
    // The message is announced only on the change into Confirmed, so later logbook updates with
    // the row already Confirmed don't repeat it.
    return if (
        ownId != null && after == PorterSyncStage.Confirmed && before != PorterSyncStage.Confirmed
    ) {
        // This gives, for example, "«Novedad» recibido 14:05". ChileTime.hhmm must give a
        // two-digit HH:MM, or RECEIVED won't match and the message never expires.
        state.withReportReceived(OBSERVATION.key, at)
    } else {
        state
    }
}

// The only writer of the "received" wording that RECEIVED matches.
internal fun DutyUiState.withReportReceived(typeKey: String, now: OffsetDateTime): DutyUiState =
    copy(statusMessage = "«${reportTitle("", typeKey)}» recibido ${ChileTime.hhmm(now)}")
