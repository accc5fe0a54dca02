package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.AnchoredGroupPath

// Produces a countdown fraction or a mutable int state seeded with the captured value.
class SosPanelLambda13(
    private val value: Int,
    private val classId: Int,) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (classId) {
            // Float division: 12 gives 0.8 and 15 gives 1.0, where integer division would give 0.
            0 -> value / 15f
            1 -> AnchoredGroupPath.mutableIntStateOf(value)
            2 -> AnchoredGroupPath.mutableIntStateOf(value)
            else -> AnchoredGroupPath.mutableIntStateOf(value)
        }
    }
}
