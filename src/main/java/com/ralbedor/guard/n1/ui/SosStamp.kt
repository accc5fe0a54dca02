package com.ralbedor.guard.n1.ui

/** A point in time and who it was set by, if known. */
data class SosStamp(val by: String?, val atEpochMs: Long)
