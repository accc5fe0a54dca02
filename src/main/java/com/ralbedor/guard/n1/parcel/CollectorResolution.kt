package com.ralbedor.guard.n1.parcel

import com.ralbedor.guard.n1.porter.BlockedHit
import com.ralbedor.guard.n1.porter.HouseholdUnit

/**
 * Qué resolvió el RUT leído, listo-para-UI.
 */
sealed interface CollectorResolution {
    /**
     * A resident matched in the directory. `waiting` is the first open parcel group for that unit,
     * or null.
     */
    data class Resident(
        val unit: HouseholdUnit,
        val name: String,
        val rut: String,
        val waiting: ParcelDeskGroup?,
    ) : CollectorResolution

    data class Known(
        val name: String,
        val rut: String,
        val waiting: ParcelDeskGroup?,
    ) : CollectorResolution

    /**
     * A blocked RUT is checked before couriers, so a blocked person never comes back as Known.
     */
    data class Blocked(
        val hit: BlockedHit,
        val rut: String,
    ) : CollectorResolution

    /** RUT sin identidad conocida. */
    data class Unknown(val rut: String) : CollectorResolution

    /** RUT incompleto: nada que resolver todavía. */
    data object Incomplete : CollectorResolution
}
