/*
 * Checks that the live camera path reports a QR code it keeps seeing only once. codeImage draws
 * the payload with ZXing into a PNG that has a white margin. The test writes that PNG to a temp
 * file and passes its path through the system property named by
 * ProcessCameraProvider.IMAGE_PROPERTY. It then binds an ImageAnalysis running QrBarcodeAnalyzer
 * to a resumed lifecycle and pumps the main looper until the code is read and one more second has
 * passed. The finally block unbinds, clears the property and deletes the file, whether or not a
 * read happened.
 */
package com.ralbedor.guard.n1.scan

import android.os.Looper
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanReadingTest {
    /** A PNG of [payload] drawn as [format] with a white margin, as a photo of the code would be. */
    private fun codeImage(payload: String, format: BarcodeFormat, width: Int, height: Int): ByteArray {
        val matrix = MultiFormatWriter().encode(payload, format, width, height)
        // The image is 80 pixels larger in each direction, which leaves a 40-pixel white border on
        // every side; a 300 by 300 matrix gives a 380 by 380 image.
        val image = BufferedImage(matrix.width + 80, matrix.height + 80, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until image.height) for (x in 0 until image.width) {
            val inside = x in 40 until 40 + matrix.width && y in 40 until 40 + matrix.height
            // A pixel is black only if it is inside the code area and its module is set in the
            // matrix; the margin and unset modules are white.
            image.setRGB(x, y, if (inside && matrix[x - 40, y - 40]) 0x000000 else 0xffffff)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    @Test
    fun liveReaderReportsAHeldCheckpointCodeOnce() {
        val photo = File.createTempFile("checkpoint", ".png")
        photo.writeBytes(codeImage("scg-cp:v1:route-1:cp-3", BarcodeFormat.QR_CODE, 300, 300))
        System.setProperty(ProcessCameraProvider.IMAGE_PROPERTY, photo.path)
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override val lifecycle: Lifecycle get() = registry
        }
        // The lifecycle is resumed before binding, so the bound camera is active as soon as
        // bindToLifecycle returns.
        owner.registry.currentState = Lifecycle.State.RESUMED
        // Thread-safe list: the analyzer adds to it from its own executor thread while the test
        // thread reads it.
        val seen = CopyOnWriteArrayList<String>()
        // When the analyzer is busy, only the newest frame is kept.
        val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
        analysis.setAnalyzer(Executors.newSingleThreadExecutor(), QrBarcodeAnalyzer { seen += it })
        val provider = ProcessCameraProvider.getInstance(ApplicationProvider.getApplicationContext()).get()
        provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, analysis)
        try {
            // The code is read (within 30 s on a busy machine), then the camera keeps showing it for a
            // second, inside the hold: it is reported once.
            val until = System.currentTimeMillis() + 30_000
            var readAt = 0L
            // Stops after 30 s with no read, or one second after the first read. Example: if the
            // code is read at 2.0 s, the loop ends at about 3.0 s, and the code is still in front
            // of the camera for that whole second.
            while (System.currentTimeMillis() < until && (readAt == 0L || System.currentTimeMillis() - readAt < 1_000)) {
                shadowOf(Looper.getMainLooper()).idle()
                // readAt is set only once, at the first report, so the one-second hold is measured
                // from that moment.
                if (readAt == 0L && seen.isNotEmpty()) readAt = System.currentTimeMillis()
                Thread.sleep(10)
            }
        } finally {
            // Unbinding comes first, so analysis stops before the image file it reads is deleted.
            provider.unbindAll()
            System.clearProperty(ProcessCameraProvider.IMAGE_PROPERTY)
            photo.delete()
        }
        // A second report of the same code during the hold would make this list longer than one.
        assertEquals(listOf("scg-cp:v1:route-1:cp-3"), seen)
    }
}
