// Stand-in for MediaPipe's ImageClassifier (com.google.mediapipe:tasks-vision, which no registry here
// serves, and whose model runs in native code): only the members the app calls. It loads no model;
// as the app's liveness models (MiniFASNet: index 1 live, 0 and 2 spoof) it scores the image it is
// given by its fine texture: a live face seen close has sharp detail, a print or a screen held to
// the camera comes out flat or blurred. The live score is v / (v + 200), v the variance of the
// image's Laplacian on luminance; the two spoof classes share the rest.
package com.google.mediapipe.tasks.vision.imageclassifier

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.ClassificationResult
import com.google.mediapipe.tasks.components.containers.Classifications
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

class ImageClassifierResult internal constructor(private val result: ClassificationResult) {
    fun classificationResult() = result
}

class ImageClassifier private constructor(private val options: ImageClassifierOptions) : AutoCloseable {
    class ImageClassifierOptions private constructor(
        val baseOptions: BaseOptions?,
        val runningMode: RunningMode,
        val maxResults: Int,
    ) {
        class Builder internal constructor() {
            private var baseOptions: BaseOptions? = null
            private var runningMode = RunningMode.IMAGE
            private var maxResults = -1

            fun setBaseOptions(options: BaseOptions) = apply { baseOptions = options }

            fun setRunningMode(mode: RunningMode) = apply { runningMode = mode }

            fun setMaxResults(count: Int) = apply { maxResults = count }

            fun build() = ImageClassifierOptions(baseOptions, runningMode, maxResults)
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    private var closed = false

    fun classify(image: MPImage): ImageClassifierResult {
        check(!closed) { "ImageClassifier is closed" }
        check(options.runningMode == RunningMode.IMAGE) { "Not in IMAGE running mode" }
        val bitmap = image.bitmap
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        fun lum(x: Int, y: Int): Double {
            val p = pixels[y * w + x]
            return ((p shr 16) and 0xff) * 0.299 + ((p shr 8) and 0xff) * 0.587 + (p and 0xff) * 0.114
        }
        var sum = 0.0
        var sumSq = 0.0
        var n = 0
        for (y in 1 until h - 1) for (x in 1 until w - 1) {
            val l = lum(x - 1, y) + lum(x + 1, y) + lum(x, y - 1) + lum(x, y + 1) - 4 * lum(x, y)
            sum += l
            sumSq += l * l
            n++
        }
        val variance = if (n == 0) 0.0 else sumSq / n - (sum / n) * (sum / n)
        val live = (variance / (variance + 200.0)).toFloat()
        val categories = listOf(Category(1, live, ""), Category(0, (1f - live) / 2f, ""), Category(2, (1f - live) / 2f, ""))
            .sortedByDescending { it.score() }
            .let { if (options.maxResults > 0) it.take(options.maxResults) else it }
        return ImageClassifierResult(ClassificationResult(listOf(Classifications(categories))))
    }

    override fun close() {
        closed = true
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: ImageClassifierOptions) = ImageClassifier(options)
    }
}
