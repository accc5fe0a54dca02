/*
 * A composable body that draws the face mark at the given size, passing it a fixed changed-flags
 * value.
 */
package com.ralbedor.guard.n1.face

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

class FaceMarkLambda(private val size: Float) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer1: ComposerImpl, it: Int) {
        val p0 = AnchoredGroupPath.updateChangedFlags(7)
        return FaceScreensKt.FaceMark_8Feqmps(size, composer1, p0)
    }
}
