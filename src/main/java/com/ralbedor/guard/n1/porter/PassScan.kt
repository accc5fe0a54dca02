package com.ralbedor.guard.n1.porter

/**
 * State of a pass scan.
 */
sealed interface PassScan {
    /** Nothing scanned. */
    data object Idle : PassScan

    /** The scan is being checked. */
    data object Checking : PassScan

    /** The pass was accepted: who entered, for which unit, and with which document if known. */
    data class Entered(
        val name: String,
        val unitLabel: String,
        val document: String?,
    ) : PassScan

    /** The pass was refused for the given [refusal]. */
    data class Refused(val refusal: PassRefusal) : PassScan
}
