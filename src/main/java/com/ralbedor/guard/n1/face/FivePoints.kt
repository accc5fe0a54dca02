package com.ralbedor.guard.n1.face

/**
 * The five face landmarks (eyes, nose base, mouth corners), with left and right
 * named from the subject's point of view.
 */
data class FivePoints(
    val subjectLeftEye: Point,
    val subjectRightEye: Point,
    val noseBase: Point,
    val subjectMouthLeft: Point,
    val subjectMouthRight: Point,
)
