package com.ralbedor.guard.n1.evidence

import androidx.camera.core.ImageAnalysis

/** A live frame reader for the camera: the [analyzer] bound to the preview, and how to close it. */
class LiveReader(val analyzer: ImageAnalysis.Analyzer, private val onClose: () -> Unit) {
    fun close() = onClose()
}
