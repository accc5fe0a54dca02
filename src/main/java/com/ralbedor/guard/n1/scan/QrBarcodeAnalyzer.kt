package com.ralbedor.guard.n1.scan

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

import java.util.concurrent.atomic.AtomicBoolean

class QrBarcodeAnalyzer(private val onBarcode: (String) -> Unit) : ImageAnalysis.Analyzer {
    /**
     * Only QR codes are decoded; other barcode formats are ignored.
     */
    private val options = BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
    val scanner = BarcodeScanning.getClient(options)
    private val busy = AtomicBoolean(false)
    // Last emitted code and when it was emitted: a repeat of the same code within the hold
    // window is dropped, a blank frame clears it, a different code goes through at once.
    private var lastValue: String? = null
    private var lastAtMs = 0L

    @Suppress("UnsafeOptInUsageError")
    override fun analyze(imageProxy: ImageProxy) {
        // No image in this frame — close and skip.
        val mediaImage = imageProxy.image
        if (mediaImage == null) {
            imageProxy.close()
            return
        }
        // Previous frame still in MLKit — drop this one rather than queue work we can't finish.
        if (!busy.compareAndSet(false, true)) {
            imageProxy.close()
            return
        }
        // imageProxy must stay open until MLKit finishes, so it is closed only in the complete
        // listener.
        val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        scanner.process(image)
            .addOnSuccessListener { barcodes ->
                val value = barcodes.firstNotNullOfOrNull { it.rawValue }
                if (value == null) {
                    // Clearing here lets the same code fire at once when it comes back into view.
                    lastValue = null
                } else {
                    val now = System.currentTimeMillis()
                    // The same code fires again only after more than QR_REPEAT_HOLD_MS has passed.
                    if (value != lastValue || now - lastAtMs > Scan.QR_REPEAT_HOLD_MS) {
                        lastValue = value
                        lastAtMs = now
                        onBarcode(value)
                    }
                }
            }
            .addOnCompleteListener {
                // Runs on success and failure alike, so busy is always reset and every frame is
                // closed.
                busy.set(false)
                imageProxy.close()
            }
    }

    fun close() = scanner.close()
}
