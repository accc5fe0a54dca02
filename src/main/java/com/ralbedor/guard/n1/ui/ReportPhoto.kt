package com.ralbedor.guard.n1.ui

/**
 * The state of a sent report's photo, from its media outbox rows (RutDots.photoOf). The report
 * notice maps it by position: None and Attached give no notice, Pending and Missing do.
 */
enum class ReportPhoto {
    /** The report has no photo. */
    None,

    /** The photo reached the server and is linked to the report. */
    Attached,

    /** The photo is still on the phone, waiting to be sent. */
    Pending,

    /** The server did not take the photo. */
    Missing,
}
