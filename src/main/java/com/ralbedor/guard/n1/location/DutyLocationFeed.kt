package com.ralbedor.guard.n1.location

import com.ralbedor.guard.n1.duty.GeoPoint
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.max

/** Latest GPS fix on duty, and its fix status judged against the previous precision, masking short changes. */
internal object DutyLocationFeed {
    val newest = MutableStateFlow<DutyLocationFix?>(null)

    private val judged = MutableStateFlow<GpsFixStatus?>(null)
    private var steady: SteadyGpsStatus = SteadyGpsStatus()

    /**
     * replay 1 lets a late subscriber see the last delivery; DROP_OLDEST means tryEmit never
     * suspends or fails.
     */
    val sent = MutableSharedFlow<Unit>(replay = 1, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    val latest: StateFlow<DutyLocationFix?> = newest.asStateFlow()
    val status: StateFlow<GpsFixStatus?> = judged.asStateFlow()
    val deliveries: SharedFlow<Unit> = sent.asSharedFlow()

    fun clear() {
        newest.value = null
        judged.value = null
        steady = SteadyGpsStatus()
    }

    /** The newest fix as a report point, only while on duty. */
    fun recent(
        nowMs: Long,
        maxFreshSecondsZeroOff: Long,
    ): GeoPoint? {
        val fix = newest.value ?: return null
        // A fix left over from an ended duty is never returned.
        if (!LocationDuty.running.get()) return null
        return reportPoint(fix, nowMs, maxFreshSecondsZeroOff)
    }

    /**
     * Publishes a fix status; a change in precision is only reported once it has lasted 20 seconds,
     * until then the previous state is kept.
     */
    fun judge(fix: GpsFixStatus) {
        // Statuses arriving after the duty stopped are ignored.
        if (!LocationDuty.running.get()) return
        var next = fix
        // No fix: the last position is dropped too.
        if (next.state == GpsFixStatus.State.NoFix) newest.value = null
        val slow = steady
        val previous = slow.last
        val rankBefore = previous?.let { SteadyGpsStatus.precisionRank(it.state) }
        val rankNow = SteadyGpsStatus.precisionRank(fix.state)
        // With no earlier status, an unranked state or an unchanged rank, the new status is taken
        // at once.
        if (previous == null || rankBefore == null || rankNow == null || rankBefore == rankNow) {
            slow.last = fix
            slow.drift = null
        } else {
            val towardCurrent = rankNow > rankBefore
            // The timer restarts when the drift changes direction; a first drift starts at this
            // fix's time.
            val since = slow.drift?.takeIf { it.worse == towardCurrent }?.sinceNanos ?: next.fixElapsedRealtimeNanos
            // 20_000_000_000 ns is 20 s of elapsed realtime: a drift since t=5 s is accepted by a
            // fix at t=25 s.
            if (next.fixElapsedRealtimeNanos - since >= 20_000_000_000L) {
                slow.last = fix
                slow.drift = null
            } else {
                slow.drift = SteadyGpsStatus.Drift(worse = towardCurrent, sinceNanos = since)
                // Still drifting: keep the previous precision, with the newest timestamp.
                next = GpsFixStatus(
                    previous.accuracyM,
                    previous.state,
                    max(previous.fixElapsedRealtimeNanos, next.fixElapsedRealtimeNanos),
                )
            }
        }
        judged.value = next
    }
}
