package com.ralbedor.guard.n1.porter

import java.time.Duration
import java.time.Instant

/** How long the visitor expects to stay, keyed for the wire ("30", "all_day"). */
sealed interface ExpectedStay {
    val key: String

    /** null for all-day. */
    val stayMinutes: Int?

    val stayAllDay: Boolean
        get() = this == AllDay

    /**
     * The constructor does no range check; only of and fromKey keep minutes within 1 to 1440.
     */
    data class Minutes(val minutes: Int) : ExpectedStay {
        override val key get() = minutes.toString()

        override val stayMinutes get() = minutes
    }

    data object AllDay : ExpectedStay {
        override val key = "all_day"

        override val stayMinutes: Int? get() = null
    }

    companion object {
        /** Quick choices: 30 min, 1h, 2h, 4h, 8h, all day. */
        val quick =
            listOf(
                Minutes(30),
                Minutes(60),
                Minutes(120),
                Minutes(240),
                Minutes(480),
                AllDay,
            )

        /** The instant of an `until:<epoch-seconds>` key; null for any other key. */
        fun untilOf(key: String): Instant? =
            key
                .takeIf { it.startsWith("until:") }
                ?.removePrefix("until:")
                ?.toLongOrNull()
                ?.let(Instant::ofEpochSecond)

        /** Rebuild from the wire: "all_day", an `until:` key counted down from [now]
         *  (a partial minute rounds up, kept within 1 to 24h), or a minute count
         *  (null when out of range). */
        fun fromKey(key: String, now: Instant): ExpectedStay? {
            if (key == AllDay.key) return AllDay
            untilOf(key)?.let { at ->
                val gap = Duration.between(now, at)
                // A partial minute rounds up, so 90 seconds ahead gives 1 + 1 = 2 minutes.
                val minutes = gap.toMinutes() + if (gap.minusMinutes(gap.toMinutes()).isZero) 0 else 1
                // Past or distant instants are clamped instead of rejected. A past instant yields
                // 1 minute.
                return Minutes(minutes.toInt().coerceIn(1, 24 * 60))
            }
            // Non-numeric keys and counts outside 1 to 1440 give null.
            return of(key.toIntOrNull(), false)
        }

        fun of(minutes: Int?, allDay: Boolean): ExpectedStay? =
            when {
                // allDay takes precedence over any minute count.
                allDay -> {
                    AllDay
                }
                minutes != null &&
                    minutes in
                    1..(24 * 60) -> {
                    Minutes(minutes)
                }
                else -> {
                    null
                }
            }
    }
}
