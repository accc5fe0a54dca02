package com.ralbedor.guard.n1.ui

import androidx.compose.ui.graphics.Color

/**
 * Colour tokens of the UI kit.
 *
 * All twenty-one arguments are colours, so swapping two still compiles. Order: surface, page,
 * text, muted, border, then the success, warning, link, inset, control, track, agent, fieldEdge,
 * danger and action colours.
 */
data class KitTokens(
    val surface: Color,
    val page: Color,
    val text: Color,
    val muted: Color,
    val border: Color,
    val successBg: Color,
    val successText: Color,
    val warningBg: Color,
    val warningText: Color,
    val link: Color,
    val onLink: Color,
    val inset: Color,
    val control: Color,
    val track: Color,
    val agent: Color,
    val agentBg: Color,
    val fieldEdge: Color,
    val dangerText: Color,
    val dangerBg: Color,
    val action: Color,
    val onAction: Color,
)
