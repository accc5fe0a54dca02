package com.ralbedor.guard.n1.porter

import com.ralbedor.guard.n1.day.DayPick
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

object HistoryPick {
    val DEFAULT_BANDS: List<ShiftBand> = listOf(
        ShiftBand("Día", LocalTime.of(8, 0), LocalTime.of(20, 0)),
        ShiftBand("Noche", LocalTime.of(20, 0), LocalTime.of(8, 0)),
    )

    /**
     * (name, start, end) strings -> bands; malformed or empty entries are skipped, and when
     * none remain the result is [DEFAULT_BANDS].
     */
    fun bands(raw: List<Triple<String, String, String>>): List<ShiftBand> {
        // An entry is dropped when a time fails to parse, the trimmed name is empty, or start
        // equals end, as in ("Día", "08:00", "08:00").
        val parsed = raw.mapNotNull { (name, start, end) ->
            runCatching { ShiftBand(name.trim(), LocalTime.parse(start), LocalTime.parse(end)) }
                .getOrNull()?.takeIf { it.name.isNotEmpty() && it.start != it.end }
        }
        return parsed.ifEmpty { DEFAULT_BANDS }
    }

    fun label(span: HistorySpan, today: LocalDate): String = when (span) {
        HistorySpan.Yesterday -> DayPick.label(today.minusDays(1))
        is HistorySpan.Day -> DayPick.label(span.day)
        is HistorySpan.Range ->
            if (span.from == span.to) DayPick.label(span.from)
            else "Rango ${span.from.format(DD_MM)}–${span.to.format(DD_MM)}"
    }

    /**
     * Null means the span falls outside what may be shown; a kept range always comes back ordered.
     */
    fun resolve(span: HistorySpan, today: LocalDate): HistorySpan? = when (span) {
        HistorySpan.Yesterday -> span // yesterday is always valid
        is HistorySpan.Day -> span.takeIf { DayPick.allows(it.day, today) }
        is HistorySpan.Range -> {
            // Swapped ends are reordered, so 10th–3rd becomes 3rd–10th.
            val lo = minOf(span.from, span.to)
            val hi = maxOf(span.from, span.to)
            // An ordered range is kept only while it lies between 31 days ago and today.
            val earliest = today.minusDays(31)
            // With today 31 May, earliest is 30 April, so a range starting 29 April gives null.
            HistorySpan.Range(lo, hi).takeIf { lo >= earliest && hi <= today }
        }
    }

    /**
     * The fetch window a span + shift map to, or null when it cannot hold anything: a shift
     * dialed onto a day that hasn't reached it yet. Capped at [now].
     */
    fun window(ask: HistoryAsk, today: LocalDate, now: Instant, zone: ZoneId): HistoryWindow? {
        // Range ends are used as given; with from after to, the window is empty and null is
        // returned.
        val (firstDay, lastDay) = when (val span = ask.span) {
            HistorySpan.Yesterday -> today.minusDays(1).let { it to it }
            is HistorySpan.Day -> span.day to span.day
            is HistorySpan.Range -> span.from to span.to
        }
        val shift = ask.shift
        val from = firstDay.atTime(shift?.start ?: LocalTime.MIDNIGHT).atZone(zone).toInstant()
        // A shift whose end is not after its start spans midnight: 20:00–08:00 on day D runs to
        // 08:00 on D+1.
        val untilDay = when {
            shift == null -> lastDay.plusDays(1) // full days cover the calendar day
            shift.end.isAfter(shift.start) -> lastDay // same-day shift ends on its own day
            else -> lastDay.plusDays(1) // overnight shift ends the next day
        }
        // A shift still running ends at now; one that starts after now leaves until at or before
        // from, giving null.
        val until = untilDay.atTime(shift?.end ?: LocalTime.MIDNIGHT).atZone(zone).toInstant()
            .coerceAtMost(now)
        return if (until.isAfter(from)) HistoryWindow(from, until, shift) else null
    }
}
