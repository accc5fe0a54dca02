package com.ralbedor.guard.n1.ui

/** An armed SOS: its site and, if any, the duty session. */
internal data class ArmedSos(
    val siteId: String,
    val dutySessionId: String?,
)
