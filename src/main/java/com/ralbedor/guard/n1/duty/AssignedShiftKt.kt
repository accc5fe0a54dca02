package com.ralbedor.guard.n1.duty

import com.ralbedor.guard.n1.time.ChileTime
import java.time.ZoneId

/** The shift's start and end times in [zone], joined by an en dash. */
fun turnoHours(shift: AssignedShift, zone: ZoneId): String {
    val formatter = ChileTime.HH_MM
    // Both ends are converted to [zone], so hours show in local time whatever offset each was
    // stored with. An overnight shift reads, e.g., 22:00–06:00.
    return shift.startsAt.atZoneSameInstant(zone).format(formatter) +
        "–" + shift.endsAt.atZoneSameInstant(zone).format(formatter)
}

/** The site name, followed by " · " and the post name when there is one. */
fun turnoPlace(shift: AssignedShift): String {
    // A blank or whitespace-only post name counts as none, so no trailing " · " appears.
    val post = shift.postName?.trim()?.takeIf { it.isNotEmpty() }
    return if (post == null) shift.siteName else "${shift.siteName} · $post"
}

/** Whether the shift's status says it was cancelled, in either spelling. */
val AssignedShift.isCancelled: Boolean
    get() {
        val trimmed = status.trim()
        return trimmed.equals("cancelled", ignoreCase = true) || trimmed.equals("canceled", ignoreCase = true)
    }

/** Whether the shift is among [finishedIds] or its status is `completed`. */
fun AssignedShift.isFinished(finishedIds: Set<String>): Boolean =
    id in finishedIds || status.trim().equals("completed", ignoreCase = true)
