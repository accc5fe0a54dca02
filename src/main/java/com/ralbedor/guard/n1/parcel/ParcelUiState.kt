package com.ralbedor.guard.n1.parcel

import com.ralbedor.guard.n1.porter.GateHistory

/**
 * Every field has a default, so ParcelUiState() is a valid empty state; pendingCount is stored
 * apart from pending.
 */
data class ParcelUiState(
    val handed: List<ParcelLog> = emptyList(),
    val handedAt: String? = null,
    val handedOffline: Boolean = false,
    val pending: List<ParcelLog> = emptyList(),
    val pendingCount: Int = 0,
    val courierHistory: List<PorterCourier> = emptyList(),
    val units: List<PorterUnit> = emptyList(),
    val formError: String? = null,
    val received: Int = 0,
    val history: GateHistory? = null,
)
