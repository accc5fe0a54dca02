// Stand-in for CameraX's use cases (androidx.camera:camera-core; CameraX's fake camera in
// androidx.camera:camera-testing is not served here, and the real camera can't run under
// Robolectric): only the members the app calls. The camera is one or more image files the run
// chooses (see ProcessCameraProvider): analysis hands the analyzer those images in turn as camera
// frames, capture writes the first as the photo, preview shows nothing.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.PixelFormat
import android.media.Image
import android.net.Uri
import android.util.Size
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** The image file as a bitmap (read as bytes: decodeFile's file descriptors are not open to Robolectric). */
internal fun decode(file: File): Bitmap? = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }

abstract class UseCase internal constructor() {
    /** The image files standing for the camera while bound, else null. */
    @Volatile
    internal var camera: List<File>? = null

    internal open fun bind(files: List<File>) {
        camera = files
    }

    internal open fun unbind() {
        camera = null
    }
}

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build() = Preview()
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)

class ImageCapture private constructor(val captureMode: Int) : UseCase() {
    /**
     * Flash mode and target rotation are only stored here, and takePicture reads neither. CameraX
     * fires the flash as set and records the rotation in the saved photo.
     */
    var flashMode: Int = FLASH_MODE_OFF
    var targetRotation: Int = 0

    class Builder {
        private var captureMode = CAPTURE_MODE_MINIMIZE_LATENCY

        fun setCaptureMode(mode: Int) = apply { captureMode = mode }

        fun build() = ImageCapture(captureMode)
    }

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)

        fun onError(exception: ImageCaptureException)
    }

    /** Writes the camera's first image file, as a JPEG, to the output file. */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val file = camera?.first()
        if (file == null) {
            executor.execute { callback.onError(ImageCaptureException(ERROR_CAMERA_CLOSED, "Not bound to a valid Camera", null)) }
            return
        }
        Thread {
            val saved = runCatching {
                val bitmap = decode(file) ?: error("Can't decode ${file.path}")
                // The JPEG is written without EXIF data, whereas CameraX's saved photo carries
                // EXIF tags such as its orientation.
                options.file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            }
            executor.execute {
                saved.exceptionOrNull()?.let { callback.onError(ImageCaptureException(ERROR_FILE_IO, it.message ?: "", it)) }
                    ?: callback.onImageSaved(OutputFileResults(Uri.fromFile(options.file)))
            }
        }.start()
    }

    companion object {
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
        private const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
        const val FLASH_MODE_AUTO = 0
        const val FLASH_MODE_ON = 1
        const val FLASH_MODE_OFF = 2
        private const val ERROR_FILE_IO = 1
        private const val ERROR_CAMERA_CLOSED = 3
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo

    override fun close()
}

class ImageAnalysis private constructor(private val outputFormat: Int) : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        private var outputFormat = OUTPUT_IMAGE_FORMAT_YUV_420_888

        /**
         * The target resolution is ignored, and frames always come at each image file's own size.
         * CameraX picks a supported camera resolution near the one asked.
         */
        fun setTargetResolution(resolution: Size) = this

        /**
         * The strategy is ignored, and frames are always dropped while one is open, as with
         * keep-only-latest. CameraX's block-producer strategy waits for the analyzer instead of
         * dropping frames.
         */
        fun setBackpressureStrategy(strategy: Int) = this

        fun setOutputImageFormat(format: Int) = apply { outputFormat = format }

        /** The stand-in's frames are upright already (rotation 0), whichever is asked. */
        fun setOutputImageRotationEnabled(enabled: Boolean) = this

        fun build() = ImageAnalysis(outputFormat)
    }

    private var analyzer: Pair<Executor, Analyzer>? = null
    private var frames: ScheduledExecutorService? = null
    private val inFlight = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        synchronized(this) { this.analyzer = executor to analyzer }
    }

    fun clearAnalyzer() {
        synchronized(this) { analyzer = null }
    }

    /**
     * Every 100 ms, while the analyzer has closed the last frame (keep-only-latest: frames that
     * come while it is busy are dropped), it gets the next image, after the last the first again,
     * as a new frame.
     */
    override fun bind(files: List<File>) {
        super.bind(files)
        val bitmaps = files.map { decode(it) ?: return }
        var next = 0
        val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "camera-frames") }
        frames = scheduler
        scheduler.scheduleWithFixedDelay({
            val (executor, target) = synchronized(this) { analyzer } ?: return@scheduleWithFixedDelay
            if (!inFlight.compareAndSet(false, true)) return@scheduleWithFixedDelay
            val proxy = FrameProxy(FrameImage.of(bitmaps[next++ % bitmaps.size], outputFormat, System.nanoTime())) { inFlight.set(false) }
            executor.execute { target.analyze(proxy) }
        }, 0, 100, TimeUnit.MILLISECONDS)
    }

    override fun unbind() {
        super.unbind()
        frames?.shutdownNow()
        frames = null
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        private const val OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1
        const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2
    }
}

private class FrameProxy(private val frame: FrameImage, private val onClose: () -> Unit) : ImageProxy {
    private val closed = AtomicBoolean(false)
    override val image: Image get() = frame
    override val imageInfo: ImageInfo = object : ImageInfo {
        override val rotationDegrees = 0
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) onClose()
    }
}

/** A camera frame: YUV_420_888 (three planes, chroma halved) or RGBA_8888 (one plane). */
private class FrameImage(
    private val format: Int,
    private val w: Int,
    private val h: Int,
    private val time: Long,
    private val planes: Array<Plane>,
) : Image() {
    override fun getFormat() = format

    override fun getWidth() = w

    override fun getHeight() = h

    override fun getTimestamp() = time

    override fun getPlanes() = planes

    // Hidden abstract members of the platform's Image: no transform, no scaling.
    override fun getTransform() = 0

    override fun getScalingMode() = 0

    /**
     * Closing does nothing and the planes stay readable, whereas a platform Image throws on access
     * to its planes once closed.
     */
    override fun close() {}

    private class FramePlane(private val rowStride: Int, private val pixelStride: Int, private val bytes: ByteArray) : Plane() {
        override fun getRowStride() = rowStride

        override fun getPixelStride() = pixelStride

        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    companion object {
        fun of(bitmap: Bitmap, outputFormat: Int, time: Long): FrameImage {
            val w = bitmap.width
            val h = bitmap.height
            val argb = IntArray(w * h)
            bitmap.getPixels(argb, 0, w, 0, 0, w, h)
            if (outputFormat == ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888) {
                val rgba = ByteArray(w * h * 4)
                for (i in argb.indices) {
                    val p = argb[i]
                    rgba[i * 4] = (p shr 16).toByte()
                    rgba[i * 4 + 1] = (p shr 8).toByte()
                    rgba[i * 4 + 2] = p.toByte()
                    rgba[i * 4 + 3] = (p ushr 24).toByte()
                }
                return FrameImage(PixelFormat.RGBA_8888, w, h, time, arrayOf(FramePlane(w * 4, 4, rgba)))
            }
            val cw = (w + 1) / 2
            val ch = (h + 1) / 2
            val y = ByteArray(w * h)
            val u = ByteArray(cw * ch)
            val v = ByteArray(cw * ch)
            for (row in 0 until h) for (col in 0 until w) {
                val p = argb[row * w + col]
                val r = (p shr 16) and 0xff
                val g = (p shr 8) and 0xff
                val b = p and 0xff
                y[row * w + col] = ((66 * r + 129 * g + 25 * b + 128 shr 8) + 16).toByte()
                if (row % 2 == 0 && col % 2 == 0) {
                    u[row / 2 * cw + col / 2] = ((-38 * r - 74 * g + 112 * b + 128 shr 8) + 128).toByte()
                    v[row / 2 * cw + col / 2] = ((112 * r - 94 * g - 18 * b + 128 shr 8) + 128).toByte()
                }
            }
            return FrameImage(ImageFormat.YUV_420_888, w, h, time, arrayOf(FramePlane(w, 1, y), FramePlane(cw, 1, u), FramePlane(cw, 1, v)))
        }
    }
}
