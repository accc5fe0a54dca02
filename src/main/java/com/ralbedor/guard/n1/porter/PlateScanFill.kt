package com.ralbedor.guard.n1.porter

/** The plate found by a scan, if any, and a notice to show with it. */
data class PlateScanFill(val plate: String?, val notice: String)
