package com.ralbedor.guard.n1.ui

/**
 * What N1 costs in power, as a label and the tone it is shown in.
 */
internal data class BatteryBudget(
    val label: String,
    val tone: Tone,
)
