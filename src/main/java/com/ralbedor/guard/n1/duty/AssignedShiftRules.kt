package com.ralbedor.guard.n1.duty

import java.time.OffsetDateTime

/**
 * Picks the shift the single "clock in" action applies to.
 */
object AssignedShiftRules {
    /**
     * The workable shift whose hours or clock-in window contain [now], else the
     * workable shift starting soonest after [now].
     *
     * Null when nothing is workable. Shifts with a blank id or site id, cancelled
     * shifts and finished shifts are never picked.
     */
    fun currentOrNext(
        shifts: List<AssignedShift>,
        now: OffsetDateTime,
        finishedIds: Set<String>,
    ): AssignedShift? {
        val workable = shifts.filter { it.id.isNotBlank() && it.siteId.isNotBlank() }
            .filterNot { it.isCancelled }
            .filterNot { it.isFinished(finishedIds) }
        // The first match in list order wins, not the earliest start. The second test admits a
        // shift whose clock-in window opens before its start, up to endsAt.
        return workable.firstOrNull {
            (!now.isBefore(it.startsAt) && !now.isAfter(it.endsAt)) ||
                (!now.isBefore(it.clockInOpensAt) && !now.isAfter(it.endsAt))
        } ?: workable.filter { it.startsAt.isAfter(now) }.minByOrNull { it.startsAt }
    }

    /**
     * The shift from [currentOrNext], but only if it starts no more than four hours
     * after [now].
     */
    fun toEnter(
        shifts: List<AssignedShift>,
        now: OffsetDateTime,
        finishedIds: Set<String>,
    ): AssignedShift? {
        val candidate = currentOrNext(shifts, now, finishedIds) ?: return null
        val earliest = now.plusHours(4)
        // A shift starting exactly four hours from now still qualifies, because only a start
        // strictly later is dropped.
        return candidate.takeUnless { it.startsAt.isAfter(earliest) }
    }

}
