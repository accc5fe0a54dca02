package com.ralbedor.guard.n1.sync

import kotlinx.serialization.Serializable

/**
 * Device health snapshot reported as a heartbeat.
 *
 * Fields:
 *   active duty       → [activeDuty] (boolean)
 *   battery           → [batteryPct] (percent, 0..100)
 *   GPS state         → [gpsState]
 *   last fix age      → [lastFixAgeMs]
 *   discarded points  → [discardedPoints]
 *   queue counts      → [queueCounts]
 *   sync backlog      → [oldestPendingAgeMs]
 *   permissions health→ [permissions]
 *
 * [backlog] carries earlier heartbeats sent along with this one.
 */
@Serializable
data class Heartbeat(
    val deviceId: String,
    val siteId: String,
    val appVersion: String,
    val appVersionCode: Int? = null,
    val model: String,
    val batteryPct: Int,
    val activeDuty: Boolean,
    val dutySessionId: String? = null,
    val queueCounts: Map<String, Int> = emptyMap(),
    val oldestPendingAgeMs: Long? = null,
    val permissions: Map<String, String> = emptyMap(),
    val gpsState: String,
    val lastFixAgeMs: Long? = null,
    val discardedPoints: Long = 0,
    val eventCounts: Map<String, Long> = emptyMap(),
    val recordedAt: String,
    /** Earlier heartbeats included in this payload; omitted when empty. */
    val backlog: List<Heartbeat> = emptyList(),
) {
    /**
     * Runs on every construction, including decoding with kotlinx.serialization, so a payload
     * breaking any rule throws IllegalArgumentException; each backlog entry is checked as it is
     * built.
     */
    init {
        require(deviceId.isNotBlank())
        require(siteId.isNotBlank())
        require(appVersion.isNotBlank())
        require(model.isNotBlank())
        // Both ends are inclusive: 0 and 100 pass, while -1 or 101 throws.
        require(batteryPct in 0..100)
        require(gpsState.isNotBlank())
        // Ages and map values are not range-checked here.
        require(discardedPoints >= 0)
    }
}
