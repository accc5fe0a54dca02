// Stand-in for ML Kit's Barcode (com.google.mlkit:barcode-scanning-common): only the members the
// app calls. The format values are ML Kit's.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
        const val FORMAT_PDF417 = 2048
    }
}
