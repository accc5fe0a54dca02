package com.ralbedor.guard.n1.time

import android.content.ContentResolver
import android.os.SystemClock
import android.provider.Settings
import java.time.Instant

/**
 * A moment captured on three clocks, each read on its own terms.
 *
 * `wallClockMs` is the Unix epoch for display. It is captured once and carried as
 * a number. `bootCount` tells whether `elapsedRealtimeMs` is still meaningful.
 * `elapsedRealtimeMs` measures how much real time has passed since capture.
 */
data class CapturedTime(
    val wallClockMs: Long,
    val bootCount: Int,
    val elapsedRealtimeMs: Long,
) {
    /**
     * The capture time as an ISO-8601 instant, plus its age.
     *
     * An age across a reboot is meaningless, so it is sent as `null` rather
     * than as a number that lies. The age never goes below zero.
     *
     * The caller passes a live [ContentResolver]: `boot_count` is read on every call
     * and compared against the one stored at capture.
     */
    fun claim(resolver: ContentResolver): TimeClaim {
        // Both readings are taken before the comparison. boot_count reads as 0 when the setting is
        // absent, so a capture stored with 0 still matches.
        val nowElapsed = elapsedRealtimeMs()
        val nowBoot = Settings.Global.getInt(resolver, Settings.Global.BOOT_COUNT, 0)
        val timestamp = Instant.ofEpochMilli(wallClockMs).toString()
        val age =
            if (bootCount != nowBoot) {
                // Elapsed realtime restarts at each boot, so a difference across boots says
                // nothing about age.
                null
            } else {
                (nowElapsed - elapsedRealtimeMs).coerceAtLeast(0)
            }
        // If capture was at elapsed 5_000 and now is 12_500 on the same boot, the age is 7_500 ms.
        return TimeClaim(timestamp, age)
    }

    // Hashed and printed in wall-clock, elapsed, boot order.
    override fun hashCode(): Int {
        // This uses the same three fields as the generated equals, so equal values still hash
        // equally.
        var result = wallClockMs.hashCode()
        result = 31 * result + elapsedRealtimeMs.hashCode()
        return 31 * result + bootCount.hashCode()
    }

    override fun toString(): String =
        "CapturedTime(wallClockMs=$wallClockMs, elapsedRealtimeMs=$elapsedRealtimeMs, bootCount=$bootCount)"

    companion object {
        /**
         * Time since boot, counted while the CPU sleeps.
         *
         * Falls back to `System.nanoTime` if `elapsedRealtime` throws.
         */
        fun elapsedRealtimeMs(): Long =
            try {
                SystemClock.elapsedRealtime()
            } catch (e: RuntimeException) {
                // Nanoseconds become whole milliseconds, truncated: 2_500_999_999 ns gives 2_500
                // ms.
                System.nanoTime() / 1_000_000L
            }
    }
}
