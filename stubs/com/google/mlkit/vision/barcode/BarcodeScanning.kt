// Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning, which runs its detector in
// Play services' native code): the same calls, read by ZXing (com.google.zxing:core) from the
// image's luminance. Only the members the app calls.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)
}

class BarcodeScanner internal constructor(options: BarcodeScannerOptions) : Closeable {
    private val formats = options.formats.map {
        when (it) {
            Barcode.FORMAT_QR_CODE -> BarcodeFormat.QR_CODE
            Barcode.FORMAT_PDF417 -> BarcodeFormat.PDF_417
            else -> throw IllegalArgumentException("Unsupported barcode format: $it")
        }
    }
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    /** Reads every barcode of the chosen formats in [image], on the scanner's own thread. */
    fun process(image: InputImage): Task<List<Barcode>> = Tasks.call(worker) { read(image) }

    private fun read(image: InputImage): List<Barcode> {
        val source = PlanarYUVLuminanceSource(image.luminance, image.width, image.height, 0, 0, image.width, image.height, false)
        val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to formats, DecodeHintType.TRY_HARDER to true)
        val reader = GenericMultipleBarcodeReader(MultiFormatReader())
        return try {
            reader.decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints).map { Barcode(it.text) }
        } catch (_: NotFoundException) {
            emptyList()
        }
    }

    override fun close() {
        worker.shutdown()
    }
}
