/*
 * Bundles everything the parcel UI shows into one immutable snapshot, and every field has a
 * default.
 */
package com.ralbedor.guard.n1.parcel

import com.ralbedor.guard.n1.porter.GateHistory
import com.ralbedor.guard.n1.porter.SiteUnit

/**
 * pendingCount is stored apart from pending, so the two are not tied together here.
 */
data class ParcelUiState(
    val handed: List<ParcelHandedRow> = emptyList(),
    val handedAt: String? = null,
    val handedOffline: Boolean = false,
    val pending: List<ParcelPendingRow> = emptyList(),
    val pendingCount: Int = 0,
    val courierHistory: List<CourierSighting> = emptyList(),
    val units: List<SiteUnit> = emptyList(),
    val formError: String? = null,
    val received: Int = 0,
    val history: GateHistory<*>? = null,
)
