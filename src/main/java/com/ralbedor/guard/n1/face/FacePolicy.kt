package com.ralbedor.guard.n1.face

/**
 * The face policy in force.
 */
sealed interface FacePolicy {
    /** The face check is off. */
    data object Off : FacePolicy

    /** The face check is outdated. */
    data object Outdated : FacePolicy

    /**
     * Only this policy carries settings; Off and Outdated carry none.
     */
    data class On(val secondLook: Boolean, val status: FaceStatus) : FacePolicy
}
