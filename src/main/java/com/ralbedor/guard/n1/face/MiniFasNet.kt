/*
 * Produces a score for a face by averaging one class score across several image classifiers. For
 * each classifier, crop enlarges the face box by that model's scale, shifts the window back inside
 * the bitmap and resizes it to 80×80. score returns the mean of each model's index-1 category
 * score. It returns null if any model lacks that category or any step throws. FILES pairs each
 * model asset with its crop scale.
 */
package com.ralbedor.guard.n1.face

import android.graphics.Bitmap
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.vision.imageclassifier.ImageClassifier
import kotlin.math.min

class MiniFasNet(private val models: ArrayList<Pair<ImageClassifier, Float>>) : PassiveScorer {
    override fun score(upright: Bitmap, box: PixelBox): Float? {
        return runCatching {
            val scores = models.map { (interp, scale) ->
                val input = crop(upright, box, scale)
                val out = interp.classify(BitmapImageBuilder(input).build()).classificationResult().classifications().firstOrNull()?.categories().orEmpty()
                // This return exits score itself, so one model without category 1 discards every
                // score.
                out.firstOrNull { it.index() == 1 }?.score() ?: return null
            }
            scores.average().toFloat()
        }.getOrNull()
    }

    private fun crop(upright: Bitmap, box: PixelBox, scale: Float): Bitmap {
        val width = upright.width
        val height = upright.height
        val boxW = box.width.toFloat()
        val boxH = (box.bottom - box.top + 1).toFloat()
        val maxX = (width - 1).toFloat()
        val maxY = (height - 1).toFloat()
        // Grow the box by the model's scale, as far as the image allows.
        val s = min(maxY / boxH, min(maxX / boxW, scale))
        // Example: in a 640×480 image, a 100×100 box at (100,100) with scale 2.7 keeps s = 2.7 and
        // spans 15 to 285 on both axes.
        val cx = boxW / 2f + box.left
        val cy = boxH / 2f + box.top
        val halfW = boxW * s / 2f
        val halfH = s * boxH / 2f
        var left = cx - halfW
        var top = cy - halfH
        var right = cx + halfW
        var bottom = cy + halfH
        // Shift the window back inside the image.
        if (left < 0f) {
            right -= left
            left = 0f
        }
        if (top < 0f) {
            bottom -= top
            top = 0f
        }
        if (right > maxX) {
            // Moving left by the overshoot past maxX keeps the window's size.
            left -= right - width + 1
            right = width - 1f
        }
        if (bottom > maxY) {
            top -= bottom - height + 1
            bottom = height - 1f
        }
        val x = left.toInt()
        val y = top.toInt()
        val cropped = Bitmap.createBitmap(upright, x, y, right.toInt() - x + 1, bottom.toInt() - y + 1)
        return Bitmap.createScaledBitmap(cropped, 80, 80, true)
    }

    companion object {
        val FILES = listOf("face/minifasnet_v2_2.7_80x80.tflite" to 2.7f, "face/minifasnet_v1se_4.0_80x80.tflite" to 4.0f)
    }
}
