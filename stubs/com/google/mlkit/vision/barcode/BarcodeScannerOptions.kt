// Stand-in for ML Kit's BarcodeScannerOptions (com.google.mlkit:barcode-scanning): only the members
// the app calls.
package com.google.mlkit.vision.barcode

class BarcodeScannerOptions private constructor(val formats: Set<Int>) {
    class Builder {
        private var formats: Set<Int> = emptySet()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
            formats = setOf(format) + moreFormats.toSet()
            return this
        }

        fun build() = BarcodeScannerOptions(formats)
    }
}
