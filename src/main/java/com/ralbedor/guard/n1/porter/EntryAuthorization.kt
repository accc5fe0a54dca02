/*
 * Describes who an entry is for and how it was authorized, and reports through gap the first
 * missing part, checked in a fixed order. A work-order entry needs only a company. Any other entry
 * needs a unit or area, then a person, then a method. complete is simply gap being null. Equality,
 * hashing and text cover all seven fields.
 */
package com.ralbedor.guard.n1.porter

/** Who an entry is authorized for and how. [byWorkOrder] entries need only a company. */
class EntryAuthorization(
    val unitId: String?,
    val residentId: String? = null,
    val otherName: String = "",
    val method: AuthMethod?,
    val locked: Boolean = false,
    val area: DestinationArea? = null,
    val company: String? = null,
) {
    /** The first missing part of the authorization; null once complete. */
    val gap: EntryGap?
        get() =
            when {
                // Work-order entries skip every later check. byWorkOrder already requires a
                // non-null company, so only a blank company yields Company here.
                byWorkOrder -> {
                    EntryGap.Company.takeIf { company.isNullOrBlank() }
                }
                // A destination area stands in for a unit, so either one is enough.
                unitId.isNullOrBlank() && area == null -> {
                    EntryGap.Unit
                }
                // A resident, a non-blank other name or locked being true each satisfies this
                // check. For example, locked=true with no resident and a blank name moves on to
                // the method check.
                !locked && residentId == null && otherName.isBlank() -> {
                    EntryGap.Who
                }
                method == null -> {
                    EntryGap.How
                }
                else -> {
                    null
                }
            }

    val complete: Boolean
        get() = gap == null

    /** Authorized by work order: the method is [AuthMethod.WorkOrder] and a company is set. */
    val byWorkOrder: Boolean
        get() = method == AuthMethod.WorkOrder && company != null

    /**
     * Field-by-field comparison; hashCode must keep using the same fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EntryAuthorization) return false

        if (unitId != other.unitId) return false
        if (residentId != other.residentId) return false
        if (otherName != other.otherName) return false
        if (method != other.method) return false
        if (locked != other.locked) return false
        if (area != other.area) return false
        if (company != other.company) return false

        return true
    }

    /**
     * Combines each field with multiplier 31, taking 0 for null fields.
     */
    override fun hashCode(): Int {
        var result = unitId?.hashCode() ?: 0
        result = 31 * result + (residentId?.hashCode() ?: 0)
        result = 31 * result + otherName.hashCode()
        result = 31 * result + (method?.hashCode() ?: 0)
        result = 31 * result + locked.hashCode()
        result = 31 * result + (area?.hashCode() ?: 0)
        result = 31 * result + (company?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "EntryAuthorization(unitId=$unitId, residentId=$residentId, otherName=$otherName, method=$method, " +
            "locked=$locked, area=$area, company=$company)"
}
