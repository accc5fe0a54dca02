package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.time.ChileTime

import java.time.format.DateTimeFormatter

/** The rules behind the server link state and the outage notice. */
internal object ServerLinkRules {
    /** HH:MM stamps on the Chile clock ([ChileTime.HH_MM]). */
    val HOUR: DateTimeFormatter = ChileTime.HH_MM

    // The notice's last line points to SOS by phone.
    internal fun notice(title: String, body: String) =
        OutageNotice(title, body, Tone.Danger, "$title \u00b7 SOS por tel\u00e9fono")

    /**
     * The link state after a read. An unreachable read keeps an existing
     * outage's start; a reachable read after at least a minute down reports
     * the restore, and shorter outages go back to reachable silently.
     */
    fun afterRead(current: ServerLink, reachable: Boolean, nowMs: Long): ServerLink {
        // An existing Unreachable is returned unchanged, so sinceMs keeps the time of the first
        // failed read.
        if (!reachable) return current as? ServerLink.Unreachable ?: ServerLink.Unreachable(nowMs)
        return when {
            // Reachable and Restored pass through unchanged on a reachable read.
            current !is ServerLink.Unreachable -> current
            // Down since 10_000 and read at 70_000, the outage lasted 60_000 ms, so the result is
            // Restored. Read at 69_999, it is Reachable.
            nowMs - current.sinceMs >= 60_000L -> ServerLink.Restored(nowMs)
            else -> ServerLink.Reachable
        }
    }
}
