// Stand-in for MediaPipe's FaceLandmarker (com.google.mediapipe:tasks-vision, which no registry here
// serves, and whose model runs in native code): only the members the app calls. It loads no model;
// it reads the faces from the image it is given:
// - a face is a connected patch of skin-coloured pixels (YCbCr rule, on a grid of about 48 cells
//   across), the largest ones first, up to numFaces;
// - the eyes are the darkest spots in the upper left and right of the patch's ellipse, the mouth corners the
//   ends of the darkest row in its lower part, the nose tip between the two;
// - the 478-point mesh runs round the patch's outline, with those points at their MediaPipe
//   indices (468 and 473 iris centres, 61 and 291 mouth corners, 1 nose tip);
// - eyeBlinkLeft/Right fall as the eye region shows a dark pupil against its surroundings;
// - the transformation matrix turns the head (yaw) by how far the eyes sit off the patch's centre.
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.util.Optional
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class FaceLandmarkerResult internal constructor(
    private val landmarks: List<List<NormalizedLandmark>>,
    private val blendshapes: Optional<List<List<Category>>>,
    private val matrixes: Optional<List<FloatArray>>,
) {
    fun faceLandmarks() = landmarks

    fun faceBlendshapes() = blendshapes

    fun facialTransformationMatrixes() = matrixes
}

class FaceLandmarker private constructor(private val options: FaceLandmarkerOptions) : AutoCloseable {
    class FaceLandmarkerOptions private constructor(
        val baseOptions: BaseOptions?,
        val runningMode: RunningMode,
        val numFaces: Int,
        val blendshapes: Boolean,
        val matrixes: Boolean,
    ) {
        class Builder internal constructor() {
            private var baseOptions: BaseOptions? = null
            private var runningMode = RunningMode.IMAGE
            private var numFaces = 1
            private var blendshapes = false
            private var matrixes = false

            fun setBaseOptions(options: BaseOptions) = apply { baseOptions = options }

            fun setRunningMode(mode: RunningMode) = apply { runningMode = mode }

            fun setNumFaces(count: Int) = apply { numFaces = count }

            fun setOutputFaceBlendshapes(output: Boolean) = apply { blendshapes = output }

            fun setOutputFacialTransformationMatrixes(output: Boolean) = apply { matrixes = output }

            fun build() = FaceLandmarkerOptions(baseOptions, runningMode, numFaces, blendshapes, matrixes)
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    private var closed = false
    private var lastTimestampMs = Long.MIN_VALUE

    /** As MediaPipe: VIDEO mode only, with timestamps that always grow. */
    fun detectForVideo(image: MPImage, timestampMs: Long): FaceLandmarkerResult {
        check(!closed) { "FaceLandmarker is closed" }
        check(options.runningMode == RunningMode.VIDEO) { "Not in VIDEO running mode" }
        require(timestampMs > lastTimestampMs) { "Input timestamp must be monotonically increasing" }
        lastTimestampMs = timestampMs
        val frame = Frame.of(image)
        val faces = frame.skinPatches().take(options.numFaces).map { frame.face(it) }
        return FaceLandmarkerResult(
            faces.map { it.mesh },
            if (options.blendshapes) Optional.of(faces.map { it.blendshapes }) else Optional.empty(),
            if (options.matrixes) Optional.of(faces.map { it.matrix }) else Optional.empty(),
        )
    }

    override fun close() {
        closed = true
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: FaceLandmarkerOptions) = FaceLandmarker(options)
    }
}

private class Face(val mesh: List<NormalizedLandmark>, val blendshapes: List<Category>, val matrix: FloatArray)

/** A pixel box, inclusive. */
private class Box(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width get() = right - left + 1
    val height get() = bottom - top + 1
}

private class Frame(val w: Int, val h: Int, val rgb: IntArray) {
    fun lum(x: Int, y: Int): Int {
        val p = rgb[y * w + x]
        return (((p shr 16) and 0xff) * 299 + ((p shr 8) and 0xff) * 587 + (p and 0xff) * 114) / 1000
    }

    fun skin(x: Int, y: Int): Boolean {
        val p = rgb[y * w + x]
        val r = (p shr 16) and 0xff
        val g = (p shr 8) and 0xff
        val b = p and 0xff
        val cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b
        val cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b
        return cb in 77.0..127.0 && cr in 133.0..173.0
    }

    /** Skin patches as pixel boxes, largest first; patches under 1.5% of the grid are left out. */
    fun skinPatches(): List<Box> {
        val cell = max(1, min(w, h) / 48)
        val gw = w / cell
        val gh = h / cell
        val on = BooleanArray(gw * gh) { i ->
            val cx = i % gw * cell
            val cy = i / gw * cell
            var n = 0
            for (y in cy until cy + cell) for (x in cx until cx + cell) if (skin(x, y)) n++
            n * 2 >= cell * cell
        }
        val seen = BooleanArray(on.size)
        val patches = mutableListOf<Pair<Int, Box>>()
        for (start in on.indices) {
            if (!on[start] || seen[start]) continue
            var size = 0
            var x0 = gw; var y0 = gh; var x1 = -1; var y1 = -1
            val stack = ArrayDeque<Int>().apply { add(start) }
            seen[start] = true
            while (stack.isNotEmpty()) {
                val i = stack.removeLast()
                val x = i % gw
                val y = i / gw
                size++
                x0 = min(x0, x); y0 = min(y0, y); x1 = max(x1, x); y1 = max(y1, y)
                for (j in intArrayOf(if (x > 0) i - 1 else -1, if (x < gw - 1) i + 1 else -1, i - gw, i + gw)) {
                    if (j in on.indices && on[j] && !seen[j]) {
                        seen[j] = true
                        stack.add(j)
                    }
                }
            }
            if (size * 1000 >= gw * gh * 15 && size >= 6) {
                patches += size to Box(x0 * cell, y0 * cell, min(w - 1, (x1 + 1) * cell - 1), min(h - 1, (y1 + 1) * cell - 1))
            }
        }
        return patches.sortedByDescending { it.first }.map { it.second }
    }

    /**
     * The darkest 1.5% of a region, counting only what lies inside the ellipse of [box] (its
     * corners are background): their centre, and how much darker they are than the region's median
     * (0..1).
     */
    fun darkSpot(box: Box, x0: Int, y0: Int, x1: Int, y1: Int): Triple<Float, Float, Float> {
        val cx = box.left + box.width / 2f
        val cy = box.top + box.height / 2f
        val values = mutableListOf<Triple<Int, Int, Int>>()
        for (y in y0..y1) for (x in x0..x1) {
            val dx = (x - cx) / (box.width / 2f)
            val dy = (y - cy) / (box.height / 2f)
            if (dx * dx + dy * dy <= 1f) values += Triple(x, y, lum(x, y))
        }
        if (values.isEmpty()) return Triple((x0 + x1) / 2f, (y0 + y1) / 2f, 0f)
        val sorted = values.sortedBy { it.third }
        val dark = sorted.take(max(1, sorted.size * 3 / 200))
        val median = sorted[sorted.size / 2].third
        val contrast = if (median == 0) 0f else (median - dark.last().third).toFloat() / median
        return Triple(dark.map { it.first }.average().toFloat(), dark.map { it.second }.average().toFloat(), contrast)
    }

    fun face(box: Box): Face {
        val bw = box.width
        val bh = box.height
        val eyeTop = box.top + bh / 5
        val eyeBottom = box.top + bh * 11 / 20
        val (lx, ly, lOpen) = darkSpot(box, box.left + bw / 10, eyeTop, box.left + bw / 2 - 1, eyeBottom)
        val (rx, ry, rOpen) = darkSpot(box, box.left + bw / 2, eyeTop, box.right - bw / 10, eyeBottom)
        // The mouth: the darkest row of the lower part, its corners where that row turns dark.
        val mx0 = box.left + bw / 5
        val mx1 = box.right - bw / 5
        val mouthRow = (box.top + bh * 13 / 20..box.top + bh * 9 / 10).minByOrNull { y -> (mx0..mx1).sumOf { lum(it, y) } }!!
        val row = (mx0..mx1).map { lum(it, mouthRow) }
        val cut = row.minOrNull()!! + (row.sorted()[row.size / 2] - row.minOrNull()!!) / 2
        val darkXs = (mx0..mx1).filter { lum(it, mouthRow) <= cut }
        val mouthLeft = (darkXs.minOrNull() ?: (box.left + bw * 7 / 20)).toFloat()
        val mouthRight = (darkXs.maxOrNull() ?: (box.left + bw * 13 / 20)).toFloat()
        val noseX = (lx + rx) / 2
        val noseY = ((ly + ry) / 2 + mouthRow) / 2

        fun point(x: Float, y: Float) = NormalizedLandmark(x / w, y / h, 0f)
        val cx = box.left + bw / 2f
        val cy = box.top + bh / 2f
        val mesh = MutableList(478) { i ->
            val angle = 2 * Math.PI * i / 478
            point((cx + (bw - 1) / 2f * cos(angle)).toFloat(), (cy + (bh - 1) / 2f * sin(angle)).toFloat())
        }
        for (i in 468..472) mesh[i] = point(lx, ly)
        for (i in 473..477) mesh[i] = point(rx, ry)
        mesh[61] = point(mouthLeft, mouthRow.toFloat())
        mesh[291] = point(mouthRight, mouthRow.toFloat())
        mesh[1] = point(noseX, noseY)

        // A spot under 20% darker than the skin round it is a closed lid, one over 60% darker an
        // open eye's pupil.
        fun blink(contrast: Float) = 1f - ((contrast - 0.2f) / 0.4f).coerceIn(0f, 1f)
        val shapes = listOf(Category(9, blink(lOpen), "eyeBlinkLeft"), Category(10, blink(rOpen), "eyeBlinkRight"))
        // Eyes off the patch's centre: the head is turned, up to 60 degrees. Column-major, as
        // MediaPipe's, with the face 50 cm in front of the camera.
        val yaw = Math.toRadians((((noseX - cx) / (bw / 2f)) * 60f).coerceIn(-60f, 60f).toDouble())
        val s = sin(yaw).toFloat()
        val c = cos(yaw).toFloat()
        val matrix = floatArrayOf(c, 0f, -s, 0f, 0f, 1f, 0f, 0f, s, 0f, c, 0f, 0f, 0f, -50f, 1f)
        return Face(mesh, shapes, matrix)
    }

    companion object {
        fun of(image: MPImage): Frame {
            val bitmap = image.bitmap
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            return Frame(bitmap.width, bitmap.height, pixels)
        }
    }
}
