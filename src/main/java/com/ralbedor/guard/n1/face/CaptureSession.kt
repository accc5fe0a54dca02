package com.ralbedor.guard.n1.face

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import java.io.ByteArrayOutputStream
import java.time.Instant
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/**
 * One challenge session. [onFrame] takes one analysed frame at a time and
 * returns what to show the person, the finished proof, or a timeout.
 *
 * ### Blink liveness
 *
 * A blink passes when, after both eyes were seen open, both close below
 * [CLOSED] and open again above [OPEN] within [BLINK_WINDOW_MS]. A closure
 * that lasts longer than that starts the blink over.
 */
class CaptureSession(
    private val gesture: FaceGesture,
    private val startedAtMs: Long,
    private val passive: (Bitmap, PixelBox) -> Float?,
    private val now: () -> Instant = Instant::now,
) {
    /**
     * Restarts reuse startedAtMs, so starting over never extends the 20 s limit.
     */
    private var check = LivenessCheck(gesture, startedAtMs)

    // Passive scores gathered since the session last started over.
    private var tally = ArrayList<Float>()
    /**
     * Counts prompt frames for the scoring cadence; the first one, at 0, is scored.
     */
    private var goodFrames = 0
    private var following: PixelBox? = null
    private var finished = false

    sealed interface Outcome {
        /** Nothing captured yet; what to show the person. */
        data class Guide(val text: String) : Outcome

        /** The alignment photo is ready. */
        class Captured(val proof: FaceProof) : Outcome

        /** The person never proved it. */
        data object TimedOut : Outcome
    }

    fun onFrame(
        atMs: Long,
        faces: List<SeenFace>,
        frameWidth: Int,
        frameHeight: Int,
        brightness: Float,
        bitmapOf: () -> Bitmap,
    ): Outcome? {
        // Once a proof or timeout has been returned, every later frame yields null.
        if (finished) return null

        if (atMs - startedAtMs >= SESSION_TIMEOUT_MS) {
            finished = true
            return Outcome.TimedOut
        }

        // The largest face is the subject; any other face at least half its
        // width restarts the session.
        val subject = faces.maxByOrNull {
            val box = it.box
            (box.bottom - box.top + 1) * box.width
        } ?: return startOver("Mira la cámara")

        val points = subject.points
        val box = subject.box
        // E.g. a subject 200 px wide restarts for any other face 100 px wide or more.
        if (faces.any {
                it !== subject && it.box.width * 2 >= box.width
            }) return startOver("Solo tu cara")

        // A face that jumps or changes size too much between frames restarts
        // the session: it may be someone else.
        val prior = following
        // With a prior box 120 px wide, a centre move over 60 px or a width outside 80..180 px
        // restarts; this frame is still judged against the fresh check.
        if (prior != null) {
            val centered = hypot(
                ((box.left + box.right) - (prior.left + prior.right)) / 2f,
                ((box.top + box.bottom) - (prior.top + prior.bottom)) / 2f,
            )
            val size = box.width.toFloat() / prior.width
            if (
                centered > prior.width / 2f ||
                size > 1.5f ||
                size < 2f / 3f
            ) {
                startOver(null)
            }
        }
        // Set after any restart, so the new box becomes the reference.
        following = box

        val faceRatio = box.width.toFloat() / frameWidth
        val centerX = (box.left + box.width / 2f) / frameWidth
        val centerY = (box.top + (box.bottom - box.top + 1) / 2f) / frameHeight

        // The face centre must lie in the middle half of the frame on both axes.
        val centered =
            abs(centerX - 0.5f) <= 0.25f && abs(centerY - 0.5f) <= 0.25f
        val facing = abs(subject.eulerY) <= FACING_DEGREES

        // Once done holds Passed or TimedOut, later frames skip all guidance.
        val step = check.done ?: when {
            atMs - check.startedAtMs >= SESSION_TIMEOUT_MS -> {
                check.done = LivenessStep.TimedOut
                LivenessStep.TimedOut
            }
            // Order matters: size, then light, then centring; only the first unmet one is shown.
            faceRatio < MIN_FACE_RATIO -> LivenessStep.Guide("Acércate")
            brightness < MIN_BRIGHTNESS -> LivenessStep.Guide("Más luz")
            !centered -> LivenessStep.Guide("Mira al frente")
            else -> when (gesture) {
                FaceGesture.TurnLeft, FaceGesture.TurnRight -> {
                    val turnedTo =
                        if (gesture == FaceGesture.TurnLeft) subject.eulerY
                        else -subject.eulerY
                    when {
                        // Any turn starts the return clock.
                        turnedTo >= TURN_DEGREES -> {
                            // Refreshed on every frame the turn is held, so the 1.5 s return
                            // counts from the last turned frame. E.g. last turned at 3000 ms:
                            // facing within 10° at 4200 ms passes; at 4600 ms the turn must be
                            // repeated.
                            check.turnedAtMs = atMs
                            LivenessStep.Guide("Mira al frente")
                        }
                        check.turnedAtMs != null &&
                            atMs - check.turnedAtMs!! > TURN_RETURN_MS -> {
                            check.turnedAtMs = null
                            LivenessStep.Guide(gesture.ask)
                        }
                        check.turnedAtMs != null &&
                            abs(subject.eulerY) <= FACING_DEGREES -> {
                            check.also { it.done = LivenessStep.Passed(gesture) }.done!!
                        }
                        check.turnedAtMs != null -> LivenessStep.Guide("Mira al frente")
                        else -> LivenessStep.Guide(gesture.ask)
                    }
                }
                FaceGesture.Blink -> {
                    val left = subject.leftEyeOpen
                    val right = subject.rightEyeOpen
                    if (!facing) {
                        LivenessStep.Guide("Mira al frente")
                    } else if (left == null || right == null) {
                        LivenessStep.Guide(gesture.ask)
                    } else {
                        val bothOpen = left > OPEN && right > OPEN
                        val bothClosed = left < CLOSED && right < CLOSED
                        // Snapshot taken before this frame updates the clock. E.g. both closed
                        // from 1000 ms: both open at 1600 ms passes; still closed at 1800 ms drops
                        // sawOpen, so open eyes must be seen again.
                        val closedAtMs = check.closedAtMs
                        if (
                            bothOpen && closedAtMs != null &&
                            atMs - closedAtMs <= BLINK_WINDOW_MS
                        ) {
                            check.also { it.done = LivenessStep.Passed(gesture) }.done!!
                        } else {
                            if (bothOpen) {
                                check.sawOpen = true
                                check.closedAtMs = null
                            } else if (
                                bothClosed && check.sawOpen &&
                                check.closedAtMs == null
                            ) {
                                // Only the first closed frame after open eyes starts the clock.
                                check.closedAtMs = atMs
                            } else if (!bothClosed && check.closedAtMs != null) {
                                // the half-open in between is not blinking
                                check.closedAtMs = null
                            }
                            // A closure that never reopens in time starts over.
                            if (
                                closedAtMs != null &&
                                atMs - closedAtMs > BLINK_WINDOW_MS
                            ) {
                                check.closedAtMs = null
                                check.sawOpen = false
                            }
                            LivenessStep.Guide(gesture.ask)
                        }
                    }
                }
            }
        }

        if (step == LivenessStep.TimedOut) {
            finished = true
            return Outcome.TimedOut
        }

        val passedNow = step !is LivenessStep.Guide
        // The frame bitmap is requested on every frame reaching here, scored or not.
        val bitmap = bitmapOf()

        if (!passedNow) {
            val text = (step as LivenessStep.Guide).text
            // Scored only on every second frame that shows the gesture prompt.
            if (text == gesture.ask && goodFrames++ % TALLY_EVERY == 0) {
                passive(bitmap, box)?.let { tally.add(it) }
            }
            return Outcome.Guide(text)
        }

        // The passing frame is always scored, whatever the cadence.
        val latest = passive(bitmap, box)
        latest?.let { tally.add(it) }

        // The lower of the session's mean and the newest score, clamped to
        // 0..1. A newest score that is missing or not finite counts as 0.
        val score = latest?.takeIf { it.isFinite() }?.let {
            // E.g. earlier scores 0.9 and 0.8 with newest 0.4: mean 0.7, score 0.4.
            min(if (tally.isEmpty()) 0f else tally.average().toFloat(), it.coerceIn(0f, 1f))
        } ?: 0f
        val sampleCount = tally.size
        val capturedAt = now()

        // Without the five landmarks there is nothing to align on.
        if (points == null) return startOver("Mira la cámara")
        // The alignment photo: a 256×256 crop, rotated so the eyes are level
        // and 58 px apart, centred on the midpoint between eyes and mouth.
        val subjectLeftEye = points.subjectLeftEye
        val subjectRightEye = points.subjectRightEye
        // Angle of the right-to-left eye vector; rotating by it levels the eyes.
        val angle = atan2(
            (subjectLeftEye.y - subjectRightEye.y).toDouble(),
            (subjectLeftEye.x - subjectRightEye.x).toDouble(),
        ).toFloat()
        // E.g. eyes 116 px apart give scale 0.5.
        val scale = 58f / hypot(
            (subjectLeftEye.x - subjectRightEye.x).toDouble(),
            (subjectLeftEye.y - subjectRightEye.y).toDouble(),
        ).toFloat()
        val cos = scale * cos(angle)
        val sin = scale * sin(angle)
        val eyeMid = FaceAligner.mid(subjectRightEye, subjectLeftEye)
        val mouthMid = FaceAligner.mid(points.subjectMouthRight, points.subjectMouthLeft)
        val center = FaceAligner.mid(eyeMid, mouthMid)
        // Chosen so the face centre lands at (128, 128) in the crop.
        val tx = 128f - (cos * center.x + sin * center.y)
        val ty = 128f - (-sin * center.x + cos * center.y)
        val warped = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)

        // Apply same transform to all points
        val aligned = listOf(
            subjectRightEye,
            subjectLeftEye,
            points.noseBase,
            points.subjectMouthRight,
            points.subjectMouthLeft,
        ).map { point ->
            Point(
                cos * point.x + sin * point.y + tx,
                -sin * point.x + cos * point.y + ty,
            )
        }

        // The same transform drawn into the crop's pixels.
        val matrix = Matrix().apply {
            // setValues is row-major, so this maps each pixel exactly as the points above.
            setValues(
                floatArrayOf(
                    cos, sin, tx,
                    -sin, cos, ty,
                    0f, 0f, 1f,
                ),
            )
        }
        Canvas(warped).drawBitmap(
            bitmap,
            matrix,
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
        // Quality falls until the JPEG fits in 48 KB.
        val jpeg = listOf(85, 70, 55, 40).asSequence()
            .map {
                // The sequence is lazy: lower qualities are only encoded if the higher ones are
                // too large.
                ByteArrayOutputStream().also { buffer ->
                    warped.compress(Bitmap.CompressFormat.JPEG, it, buffer)
                }.toByteArray()
            }
            .firstOrNull { it.size <= 48 * 1024 }
            ?: return startOver("Mira la cámara")

        // Only the crop is recycled; the frame bitmap is left to whoever supplied it.
        warped.recycle()

        val proof = FaceProof(jpeg, ArrayList(aligned), gesture, score, sampleCount, capturedAt)
        finished = true
        return Outcome.Captured(proof)
    }

    /**
     * Resets everything but the session start; a null reason yields null, which the one caller
     * without a reason discards.
     */
    private fun startOver(reason: String?): Outcome.Guide? {
        check = LivenessCheck(gesture, startedAtMs)
        tally = ArrayList()
        goodFrames = 0
        following = null
        return reason?.let(Outcome::Guide)
    }

    companion object {
        private const val SESSION_TIMEOUT_MS = 20_000L
        private const val BLINK_WINDOW_MS = 700L
        private const val TURN_DEGREES = 20f
        private const val TURN_RETURN_MS = 1_500L
        private const val FACING_DEGREES = 10f
        private const val OPEN = 0.6f
        private const val CLOSED = 0.2f
        /**
         * The face must span at least a fifth of the frame width.
         */
        private const val MIN_FACE_RATIO = 0.20f
        private const val MIN_BRIGHTNESS = 60f

        /** Only every second frame showing the gesture prompt is scored. */
        private const val TALLY_EVERY = 2
    }
}
