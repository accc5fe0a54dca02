package com.ralbedor.guard.n1.porter

/** A plate reading, if any, and whether it was confirmed. */
data class PlateReading(val plate: String?, val confirmed: Boolean)
