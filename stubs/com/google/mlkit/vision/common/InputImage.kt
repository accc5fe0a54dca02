// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), which needs Play services and
// native code that can't run on the JVM: only the members the app calls. It keeps the image as
// luminance (grey) bytes turned upright by the given rotation, which is what the ZXing barcode
// reader and the Tesseract text reader beside it read.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image

class InputImage private constructor(
    /** One byte of luminance per pixel, row by row, upright. */
    val luminance: ByteArray,
    val width: Int,
    val height: Int,
) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            val w = bitmap.width
            val h = bitmap.height
            val pixels = IntArray(w * h)
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
            val grey = ByteArray(w * h)
            for (i in pixels.indices) {
                val p = pixels[i]
                val r = (p shr 16) and 0xff
                val g = (p shr 8) and 0xff
                val b = p and 0xff
                grey[i] = ((r * 299 + g * 587 + b * 114) / 1000).toByte()
            }
            return upright(grey, w, h, rotationDegrees)
        }

        /** A camera frame in YUV_420_888: its Y plane is the luminance. */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            require(image.format == ImageFormat.YUV_420_888) { "Only YUV_420_888 is supported" }
            val w = image.width
            val h = image.height
            val plane = image.planes[0]
            val buffer = plane.buffer.duplicate()
            val grey = ByteArray(w * h)
            for (y in 0 until h) {
                for (x in 0 until w) {
                    grey[y * w + x] = buffer.get(y * plane.rowStride + x * plane.pixelStride)
                }
            }
            return upright(grey, w, h, rotationDegrees)
        }

        /** Turns the frame clockwise by [degrees], as ML Kit does before reading it. */
        private fun upright(grey: ByteArray, w: Int, h: Int, degrees: Int): InputImage {
            return when (((degrees % 360) + 360) % 360) {
                0 -> InputImage(grey, w, h)
                180 -> InputImage(grey.reversedArray(), w, h)
                90 -> InputImage(ByteArray(w * h) { i -> val x = i % h; val y = i / h; grey[(h - 1 - x) * w + y] }, h, w)
                270 -> InputImage(ByteArray(w * h) { i -> val x = i % h; val y = i / h; grey[x * w + (w - 1 - y)] }, h, w)
                else -> throw IllegalArgumentException("Invalid rotation: $degrees")
            }
        }
    }
}
