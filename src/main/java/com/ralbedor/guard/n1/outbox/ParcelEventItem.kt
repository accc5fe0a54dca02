package com.ralbedor.guard.n1.outbox

/**
 * One offline receive/collect event. kind: "receive" | "collect".
 * A receive carries the full capture (unit/carrier/tracking/collector/label); a collect
 * references parcelLocalId + the serverParcelId. syncState starts at LOCAL; CONFIRMED and
 * ATTENTION are not re-sent by the outbox.
 */
data class ParcelEventItem(
    val clientEventId: String,
    val accountId: String,
    val siteId: String,
    val kind: String,
    val parcelLocalId: String,
    val serverParcelId: String? = null,
    // receive capture:
    val unitId: String,
    val unitLabel: String?,
    val carrier: String,
    val tracking: String?,
    // collect (recipient identity):
    val collectorName: String? = null,
    val collectorRut: String? = null,
    val collectorNote: String? = null,
    // collect courier evidence (optional):
    val courierName: String? = null,
    val courierRut: String? = null,
    val courierCompany: String? = null,
    val courierCompanyOther: String? = null,
    val courierIdMethod: String? = null,
    val courierRefused: Boolean = false,
    // receive: the name the guard read off the label — not a resolved resident, not an authorized recipient.
    val labelRecipientName: String? = null,
    val matchedPersonId: String? = null,
    val capturedAt: String,
    val createdAtEpochMs: Long,
    val syncState: String = "LOCAL",
    val attempts: Int = 0,
    val lastError: String? = null,
) {
    /**
     * Exact, case-sensitive match. A kind other than "receive" or "collect" makes both checks
     * false, so flushable never returns that event.
     */
    fun isCollect(): Boolean = kind == "collect"

    /**
     * Receives are sent whether or not serverParcelId is set, because flushable applies the
     * serverParcelId filter only to collects.
     */
    fun isReceive(): Boolean = kind == "receive"
}
