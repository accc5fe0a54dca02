package com.ralbedor.guard.n1.ui

/** UI state of the SOS screen: the current step, the last sent SOS and the details entry. */
internal data class GuardSosState(
    val step: SosStep = SosStep.Ready,
    val last: SentSos? = null,
    val details: SosDetails = SosDetails.None,
)
