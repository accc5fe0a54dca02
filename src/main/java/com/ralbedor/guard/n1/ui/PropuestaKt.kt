/*
 * Finds the time of day of the next round still to start at the guard's current site. It reads
 * each round's scheduled timestamp and returns null when none lies ahead. Rounds are tried in
 * order of their raw scheduledAt string.
 */
@file:JvmName("PropuestaKt")

package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.time.ChileTime
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneId

val ROUND_LEAD: Duration = Duration.ofMinutes(10)
val ROUND_TAIL: Duration = Duration.ofMinutes(30)

/** Hora da próxima ronda pendente depois de [now] no posto atual, ou null quando não há nenhuma. */
fun DutyUiState.nextRoundAt(now: OffsetDateTime, zone: ZoneId = ChileTime.ZONE): String? {
    val site = this.site?.id
    return myRounds
        .filter { it.siteId == site && (it.status == "pending" || it.status == "in_progress") }
        .sortedBy { it.scheduledAt }
        .firstNotNullOfOrNull {
            // Uma data que não se consegue ler conta como sem hora marcada.
            val at = runCatching { OffsetDateTime.parse(it.scheduledAt) }.getOrNull()
            // In-progress rounds pass the filter but yield null here, so the search moves on. The
            // first pending round later than now wins: with rounds at 09:00 and 11:00 and now at
            // 10:00, the result is 11:00.
            if (it.status == "pending" && at != null && at.isAfter(now)) timeOfDay(it.scheduledAt, zone) else null
        }
}
