package com.ralbedor.guard.n1.face

import android.graphics.Bitmap
import android.os.SystemClock

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

/**
 * Hands each upright RGBA frame to the face [finder] and the challenge [session], and reports what
 * the session returns: the words to show, the finished proof, or the timeout. Every frame, face or
 * not, feeds the [watch].
 */
class FaceAnalyzer : ImageAnalysis.Analyzer {
    lateinit var finder: MediaPipeFaceFinder
    lateinit var session: CaptureSession
    lateinit var watch: FrameWatchdog
    var onGuide: (String) -> Unit = {}
    var onProof: (FaceProof) -> Unit = {}
    var onTimeout: () -> Unit = {}

    @Suppress("UnsafeOptInUsageError")
    override fun analyze(image: ImageProxy) {
        try {
            val frame = image.image ?: return
            val atMs = SystemClock.elapsedRealtime()
            watch.lastAtMs = atMs
            val plane = frame.planes[0]
            val buffer = plane.buffer
            val width = frame.width
            val height = frame.height
            // RGBA bytes, rows rowStride apart, to ARGB pixels; the mean luminance (0..255) comes
            // along.
            val pixels = IntArray(width * height)
            var luminance = 0L
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val at = y * plane.rowStride + x * plane.pixelStride
                    val r = buffer.get(at).toInt() and 0xff
                    val g = buffer.get(at + 1).toInt() and 0xff
                    val b = buffer.get(at + 2).toInt() and 0xff
                    val a = buffer.get(at + 3).toInt() and 0xff
                    pixels[y * width + x] = (a shl 24) or (r shl 16) or (g shl 8) or b
                    luminance += (r * 299 + g * 587 + b * 114) / 1000
                }
            }
            val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
            val brightness = luminance.toFloat() / (width * height)
            val faces = finder.detect(atMs, bitmap)
            when (val outcome = session.onFrame(atMs, faces, width, height, brightness) { bitmap }) {
                is CaptureSession.Outcome.Guide -> onGuide(outcome.text)
                is CaptureSession.Outcome.Captured -> onProof(outcome.proof)
                CaptureSession.Outcome.TimedOut -> onTimeout()
                // The session has already finished.
                null -> Unit
            }
        } finally {
            image.close()
        }
    }
}
