package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.duty.ShiftPhase

/**
 * What a header needs to render a shift moment.
 *
 * Everything is already plain data: the labelling is done by the time this is built.
 */
data class ShiftHeader(
    val phase: ShiftPhase,
    val title: String,
    /** The specific place; the title must not repeat it. */
    val location: String,
    val site: String,
    val nextStep: String,
)
