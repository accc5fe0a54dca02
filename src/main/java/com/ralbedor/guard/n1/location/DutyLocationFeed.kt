package com.ralbedor.guard.n1.location

import android.location.Location
import android.os.Build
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
        nowNanos: Long,
        maxAgeNanos: Long,
    ): GeoPoint? {
        val fix = newest.value ?: return null
        // A fix left over from an ended duty is never returned.
        if (!LocationDuty.running.get()) return null
        return fix.reportPoint(nowNanos, maxAgeNanos)
    }

    /**
     * Takes the fixes of one location delivery: each is handed to [queue] as a position, in the
     * order they came, mocked ones included with their mock flag; the best of them becomes the
     * newest fix and its status is judged; then a delivery is announced. Returns how many were
     * queued. Nothing is taken once the duty stopped.
     */
    suspend fun accept(
        fixes: List<Location>,
        queue: suspend (GeoPoint) -> Unit,
    ): Int {
        if (!LocationDuty.running.get() || fixes.isEmpty()) return 0
        for (fix in fixes) queue(fix.toGeoPoint())
        val best = DutyFixFilter.best(fixes) { it.toFixCandidate() } ?: return fixes.size
        val point = best.toGeoPoint()
        newest.value = DutyLocationFix(point, best.elapsedRealtimeNanos)
        judge(GpsFixStatus(point.accuracyM, stateOf(point), best.elapsedRealtimeNanos))
        sent.tryEmit(Unit)
        return fixes.size
    }

    /** Mocked, else by accuracy: up to 30 m Good, up to 100 m Weak, beyond that or unknown Coarse. */
    fun stateOf(point: GeoPoint): GpsFixStatus.State {
        val accuracy = point.accuracyM
        return when {
            point.mocked -> GpsFixStatus.State.Mocked
            accuracy == null || accuracy > 100.0 -> GpsFixStatus.State.Coarse
            accuracy > 30.0 -> GpsFixStatus.State.Weak
            else -> GpsFixStatus.State.Good
        }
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

/**
 * Returns the fix's point for reporting, or null when the fix is mocked, has no
 * timestamp, lies after [nowNanos] or is older than [maxAgeNanos].
 */
internal fun DutyLocationFix.reportPoint(nowNanos: Long, maxAgeNanos: Long): GeoPoint? =
    if (point.mocked || elapsedRealtimeNanos <= 0 || nowNanos < elapsedRealtimeNanos ||
        nowNanos - elapsedRealtimeNanos > maxAgeNanos
    ) {
        // For example, with now at 10,000 ns, the fix at 4,000 and maxAge at 5,000, the age is
        // 6,000, which exceeds the limit, so the result is null.
        null
    } else {
        point
    }

/** A platform fix as a position, with the details only a phone fix has. */
internal fun Location.toGeoPoint() = GeoPoint(
    latitude,
    longitude,
    if (hasAccuracy()) accuracy.toDouble() else null,
    if (hasSpeed()) speed.toDouble() else null,
    provider,
    time,
    isMockedFix(),
)

private fun Location.isMockedFix(): Boolean =
    if (Build.VERSION.SDK_INT >= 31) isMock else @Suppress("DEPRECATION") isFromMockProvider
