package com.ralbedor.guard.n1.porter

import com.ralbedor.guard.n1.time.ChileTime
import java.time.LocalTime

/**
 * Un turno con nombre: una franja horaria entre [start] y [end].
 */
data class ShiftBand(val name: String, val start: LocalTime, val end: LocalTime) {
    /** La franja en texto: inicio y fin con ChileTime.HH_MM, separados por "-". */
    val wire: String
        get() {
            // Only the two times are written, so an overnight band keeps its end earlier than its
            // start.
            val fmt = ChileTime.HH_MM
            return "${start.format(fmt)}-${end.format(fmt)}"
        }
}
