package com.ralbedor.guard.n1.porter

/** A warning shown before saving a blocked visitor or vehicle. */
data class BlockedHit(val entry: com.ralbedor.guard.n1.porter.BlockedEntry) {
    /**
     * The warning title: a blocked vehicle vs a blocked person.
     */
    val title: String
        get() = if (entry.kind == BlockedKind.Plate) "Vehículo bloqueado" else "Persona bloqueada"
}
