package com.ralbedor.guard.n1.face

import android.graphics.Bitmap
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Runs the landmarker in VIDEO mode: [detect] blocks for that frame's result, returned directly.
 * [close] releases the landmarker.
 */
class MediaPipeFaceFinder(
    private val landmarker: FaceLandmarker,
) : AutoCloseable {
    override fun close() = landmarker.close()

    // Clamp to a strictly-increasing value: VIDEO mode rejects a repeated or regressing timestamp.
    private var lastMs = Long.MIN_VALUE

    fun detect(
        timestampMs: Long,
        bitmap: Bitmap,
    ): ArrayList<SeenFace> {
        // Long.MIN_VALUE + 1 cannot overflow; two frames both stamped 100 are sent as 100 and 101.
        val ts = maxOf(timestampMs, lastMs + 1)
        lastMs = ts
        // detectForVideo returns the synchronous result for this frame; no callback, no extra executor.
        val result =
            landmarker.detectForVideo(BitmapImageBuilder(bitmap).build(), ts)
        val blendshapes: List<List<Category>> = result.faceBlendshapes().orElse(emptyList())
        val transforms = result.facialTransformationMatrixes().orElse(emptyList())
        // Blendshapes and matrices are matched to faces by index; faces whose mesh is too short
        // are dropped.
        return result.faceLandmarks().mapIndexedNotNullTo(ArrayList()) { i, lmList ->
            val pts = lmList.map { MeshPoint(it.x(), it.y(), it.z()) }
            // Without blendshapes both blink scores are null, so both openness values are null.
            val shapes = blendshapes.getOrNull(i).orEmpty()
            val scores = shapes.associate { it.categoryName() to it.score() }
            val m = transforms.getOrNull(i)
            seenFace(bitmap.width, bitmap.height, pts, scores["eyeBlinkLeft"], scores["eyeBlinkRight"], m)
        }
    }

    private fun seenFace(
        width: Int,
        height: Int,
        pts: List<MeshPoint>,
        blinkLeft: Float?,
        blinkRight: Float?,
        matrix: FloatArray?,
    ): SeenFace? {
        // The iris landmarks (468 and 473) are only present in the full 478-point mesh.
        if (pts.size < 478) return null

        fun px(index: Int) = Point(pts[index].x * width, pts[index].y * height)

        // Sorting by image x orders each pair left to right in the bitmap, whatever the landmark
        // order.
        val (firstEye, secondEye) = listOf(px(468), px(473)).sortedBy { it.x }
        val (firstMouth, secondMouth) = listOf(px(61), px(291)).sortedBy { it.x }
        // Inclusive pixel bounds: a max x of 0.5 on a 640-wide bitmap gives right = 319.
        val box = PixelBox(
            floor(pts.minOf { it.x } * width).toInt().coerceIn(0, width - 1),
            floor(pts.minOf { it.y } * height).toInt().coerceIn(0, height - 1),
            (ceil(pts.maxOf { it.x } * width).toInt() - 1).coerceIn(0, width - 1),
            (ceil(pts.maxOf { it.y } * height).toInt() - 1).coerceIn(0, height - 1),
        )
        // Map a blink score to openness: 0.1 or less is fully open, 0.6 or more fully closed.
        val leftEyeOpen = blinkLeft?.let { (1f - (it - 0.1f) / 0.5f).coerceIn(0f, 1f) }
        // Example: a blink score of 0.35 gives openness 0.5.
        val rightEyeOpen = blinkRight?.let { (1f - (it - 0.1f) / 0.5f).coerceIn(0f, 1f) }
        // Stays 0 when no 16-element matrix came back for this face.
        var yaw = 0f
        if (matrix != null && matrix.size == 16) {
            // Pick the element layout by where the translation sits (row- or column-major).
            val sine =
                if (abs(matrix[3]) + abs(matrix[7]) + abs(matrix[11]) > abs(matrix[12]) + abs(matrix[13]) + abs(matrix[14])) matrix[2] else matrix[8]
            yaw = Math.toDegrees(atan2(sine, matrix[10]).toDouble()).toFloat()
        }
        // Order: larger-x eye, smaller-x eye, landmark 1, larger-x mouth corner, smaller-x mouth
        // corner.
        val points = FivePoints(secondEye, firstEye, px(1), secondMouth, firstMouth)
        return SeenFace(box, leftEyeOpen, rightEyeOpen, yaw, points)
    }
}
