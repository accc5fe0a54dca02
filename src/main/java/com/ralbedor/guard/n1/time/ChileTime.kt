package com.ralbedor.guard.n1.time

import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Chile time, wherever the guard is standing.
 */
object ChileTime {
    @JvmField
    val ZONE: ZoneId = ZoneId.of("America/Santiago")

    /**
     * DateTimeFormatter is immutable and thread-safe, so every call shares this one. HH is
     * 24-hour: quarter past two in the afternoon prints 14:15.
     */
    @JvmField
    val HH_MM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * `HH:mm` in Chile (America/Santiago), whatever zone the phone is set to.
     */
    fun hhmm(time: OffsetDateTime): String = time.atZoneSameInstant(ZONE).format(HH_MM)

    /** `HH:mm` in Chile from an instant in hand. */
    fun hhmm(at: Instant): String = at.atZone(ZONE).format(HH_MM)

    /** `HH:mm` in Chile from an epoch-millisecond stamp. */
    fun hhmm(epochMs: Long): String = hhmm(Instant.ofEpochMilli(epochMs))

    /** Parses an offset date-time; `null` when absent, blank or malformed. */
    fun parse(text: String?): OffsetDateTime? =
        text?.trim()?.takeIf { it.isNotEmpty() }?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }

    /** Today in [ZONE] (Chile). */
    fun today(clock: Clock = Clock.systemUTC()): LocalDate = LocalDate.now(clock.withZone(ZONE))
}
