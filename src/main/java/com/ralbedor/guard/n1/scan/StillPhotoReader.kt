package com.ralbedor.guard.n1.scan

import android.graphics.BitmapFactory
import androidx.compose.runtime.staticCompositionLocalOf
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.ralbedor.guard.n1.porter.ScanFrame
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The still-photo reader the screens call; by default [StillPhotoReader.read]. */
val LocalStillPhotoReader = staticCompositionLocalOf<suspend (ByteArray, Boolean) -> ScanFrame> { StillPhotoReader::read }

/**
 * Reads a still photo (JPEG) with ML Kit text recognition and, optionally,
 * barcode detection, and returns the result as a [ScanFrame].
 *
 * The ML Kit clients are created and closed within each call.
 */
internal object StillPhotoReader {
    /**
     * Decode [jpeg] and run OCR, plus QR/PDF417 detection when [readCodes]
     * is true. Returns an empty [ScanFrame] if the bytes don't decode to a
     * bitmap or ML Kit fails/times out.
     */
    suspend fun read(jpeg: ByteArray, readCodes: Boolean): ScanFrame = withContext(Dispatchers.Default) {
        // A bitmap that won't decode returns an empty frame before any ML Kit client exists, so
        // there is nothing to close.
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return@withContext ScanFrame()
        val textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        val barcodeScanner = if (readCodes) {
            BarcodeScanning.getClient(
                BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_PDF417)
                    .build(),
            )
        } else {
            null
        }
        try {
            val image = InputImage.fromBitmap(bitmap, 0)
            val ocr = textRecognizer.process(image)
            // Both tasks start before the wait, so OCR and barcode detection on the same image run
            // side by side.
            val codesTask = barcodeScanner?.process(image)
            // Wait for both recognizers to finish, for at most 20 seconds.
            Tasks.await(Tasks.whenAllComplete(listOfNotNull(ocr, codesTask)), 20L, TimeUnit.SECONDS)
            // Reading `result` from a failed task throws, so failed OCR becomes empty text instead
            // of discarding any barcode results.
            val ocrText = if (ocr.isSuccessful) ocr.result.text else ""
            // Codes without a raw value are dropped, and a failed barcode task gives an empty list
            // while OCR text is still kept.
            val codes = codesTask
                ?.takeIf { it.isSuccessful }
                ?.result
                ?.mapNotNull { it.rawValue }
                ?: emptyList()
            ScanFrame(codes = codes, text = ocrText)
        } catch (_: ExecutionException) {
            ScanFrame()
        } catch (_: TimeoutException) {
            // Raised when the 20-second wait runs out; any partial results are discarded.
            ScanFrame()
        } finally {
            // Runs on every path, including timeout, so clients are closed and the bitmap recycled
            // even if the method throws.
            textRecognizer.close()
            barcodeScanner?.close()
            bitmap.recycle()
        }
    }
}
