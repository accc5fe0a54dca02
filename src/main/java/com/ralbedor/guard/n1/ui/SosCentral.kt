package com.ralbedor.guard.n1.ui

/**
 * What the SOS dialog needs to tell the guard that Central answered.
 *
 * Each is null while there is nothing to say.
 */
data class SosCentral(
    /** The row Central has *seen*. Non-null → "Seen by Central". */
    val acknowledged: SosStamp?,
    /** The row Central has *ended*. Non-null → "Ended by Central". */
    val closed: SosStamp?,
)
