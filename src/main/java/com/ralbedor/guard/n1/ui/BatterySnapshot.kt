package com.ralbedor.guard.n1.ui

/**
 * Battery facts: level, charging and power-save state.
 */
internal data class BatterySnapshot(
    val levelPercent: Int?,
    val charging: Boolean,
    val powerSave: Boolean,
)
