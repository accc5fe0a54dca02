package com.ralbedor.guard.n1.ui

/** Headline, detail and tone of one override message. */
internal data class OverrideCopy(
    val headline: String,
    val detail: String,
    val tone: Tone,
)
