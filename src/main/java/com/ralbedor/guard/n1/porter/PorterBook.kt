package com.ralbedor.guard.n1.porter

/**
 * Holds only the nested VisitRef type; a PorterBook instance has no state or behaviour.
 */
class PorterBook {
    /**
     * Reference to a visit, holding the local and server visit ids when known together with the
     * person's document, name and unit.
     */
    data class VisitRef(
        val visitLocalId: String?,
        val serverVisitId: String?,
        val personType: PersonType,
        val docType: DocType,
        val docNumber: String,
        val name: String,
        val unitId: String?,
        val unitLabel: String?,
    )
}
