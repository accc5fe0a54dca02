/*
 * Describes one route point: id, name, sort order, QR payload, optional NFC UID, optional
 * coordinates and radius, checklist items and confirm mode. Equality comes from the data class,
 * while hashCode and toString are written out by hand.
 */
package com.ralbedor.guard.n1.patrol

data class Checkpoint(
    val id: String,
    val name: String,
    val order: Int,
    val qrPayload: String,
    val nfcUid: String?,
    val lat: Double?,
    val lng: Double?,
    val checklist: List<ChecklistItemStub>,
    val confirmMode: ConfirmMode,
    val radiusM: Double?,
) {
    /**
     * True only when the confirm mode is Gps; any other mode gives false.
     */
    val isGps: Boolean get() = confirmMode == ConfirmMode.Gps

    // The signed QR payload slot is always null but still takes its place in hashCode and toString.
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        // The Int order is mixed in directly, without calling hashCode.
        result = 31 * result + order
        result = 31 * result + qrPayload.hashCode()
        result = 31 * result
        // Each null optional field adds 0, so absent values still shift the hash.
        result = 31 * result + (nfcUid?.hashCode() ?: 0)
        result = 31 * result + (lat?.hashCode() ?: 0)
        result = 31 * result + (lng?.hashCode() ?: 0)
        result = 31 * result + checklist.hashCode()
        result = 31 * result + confirmMode.hashCode()
        result = 31 * result + (radiusM?.hashCode() ?: 0)
        return result
    }

    /**
     * Lists fields in constructor order, with the fixed null slot after qrPayload.
     */
    override fun toString(): String =
        "Checkpoint(id=" + id + ", name=" + name + ", order=" + order + ", qrPayload=" + qrPayload +
            ", signedQrPayload=null, nfcUid=" + nfcUid + ", lat=" + lat + ", lng=" + lng + ", checklist=" +
            checklist + ", confirmMode=" + confirmMode + ", radiusM=" + radiusM + ")"
}
