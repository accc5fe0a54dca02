package com.ralbedor.guard.n1.porter

/**
 * Result of reading a card; either field may be missing independently.
 */
data class IdCardReading(
    /** Parsed RUN, or null when none was found. */
    val rut: String?,
    /** Name, or null when none was found. */
    val name: String?,
)
