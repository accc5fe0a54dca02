package com.ralbedor.guard.n1.patrol

/**
 * How a checkpoint is confirmed: by scanning its QR or NFC tag, or by a GPS mark near it.
 * [wire] is the route's `confirmMode` string, also kept in the route cache.
 */
enum class ConfirmMode(val wire: String) {
    Scan("scan"),
    Gps("gps"),
    ;

    companion object {
        /** "gps" (any case, surrounding blanks ignored) is a GPS mark; anything else, or none, is a scan. */
        fun fromWire(value: String?): ConfirmMode =
            if (value?.trim().equals(Gps.wire, ignoreCase = true)) Gps else Scan
    }
}
