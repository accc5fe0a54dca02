package com.ralbedor.guard.n1.ui

/** Why a requested GPS fix did not come, with the line the duty screen shows for it. */
internal enum class FixFailure(val sentence: String) {
    NoPermission("Sin permiso de ubicación."),
    LocationOff("La ubicación del teléfono está apagada."),
    Unavailable("No se pudo obtener tu ubicación."),
}
