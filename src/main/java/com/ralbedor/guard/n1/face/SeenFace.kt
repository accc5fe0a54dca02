package com.ralbedor.guard.n1.face

/**
 * eulerY is 0, not null, when no transformation matrix was available.
 */
data class SeenFace(
    val box: PixelBox,
    val leftEyeOpen: Float?,   // 1 = open, 0 = closed; null if absent
    val rightEyeOpen: Float?,
    val eulerY: Float,         // head yaw (degrees)
    val points: FivePoints?,
)
