package com.ralbedor.guard.n1.ui

/** Where a report (incident or observation) stands on its way to the server. */
sealed interface ReportSend {
    /** Not sent; [saving] while the form is being saved. */
    data class Draft(val saving: Boolean) : ReportSend

    /** Queued on the phone under its client op [id]. */
    data class Queued(val id: String) : ReportSend

    /** Being sent. */
    data object Sending : ReportSend

    /** The server took the report; [photo] tells what became of its photo. */
    data class Confirmed(val id: String, val photo: ReportPhoto) : ReportSend

    /** Failed for a reason that is retried by itself. */
    data class FailedRetrying(val id: String) : ReportSend

    /** Stopped with a [problem] the guard has to see; [id] is null when it was never queued. */
    data class NeedsAttention(val id: String?, val problem: SendProblem) : ReportSend
}
