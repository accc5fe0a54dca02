package com.ralbedor.guard.n1.porter

/** Visits still inside and visits already done. */
data class GateVisits(val inside: List<PorterInsideRow>, val done: List<PorterDayRow>) {
    /**
     * Counts both lists together: inside visits plus done ones.
     */
    val size: Int get() = inside.size + done.size
}
