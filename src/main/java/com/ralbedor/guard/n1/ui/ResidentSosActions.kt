package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.residentsos.ResidentSosAlert

/**
 * Callbacks for answering resident SOS alerts, carried together as one reference.
 */
data class ResidentSosActions(
    val acknowledge: (ResidentSosAlert) -> Unit,
    val action: (ResidentSosAlert, String) -> Unit,
)
