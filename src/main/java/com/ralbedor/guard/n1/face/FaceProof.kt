package com.ralbedor.guard.n1.face

import java.time.Instant

/** 단발 얼굴 증빙 데이터. */
class FaceProof(
    @JvmField val jpeg: ByteArray?,
    @JvmField val landmarks: ArrayList<Point>?,
    @JvmField val gesture: FaceGesture,
    @JvmField val passiveScore: Float,
    @JvmField val passiveFrames: Int,
    @JvmField val capturedAt: Instant?,
)
