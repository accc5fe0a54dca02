package com.ralbedor.guard.n1.patrol

/** How a checkpoint is confirmed: by scanning its QR code or NFC tag, or by a GPS mark. */
enum class ConfirmMode(val wire: String) {
    QrNfc("qr_nfc"),
    Gps("gps");

    companion object {
        /** A missing or unknown wire value reads as [QrNfc], the cache's default. */
        fun fromWire(value: String?): ConfirmMode = entries.firstOrNull { it.wire == value } ?: QrNfc
    }
}
