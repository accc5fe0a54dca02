package com.ralbedor.guard.n1.ui

/** A status chip: text, tone and an optional icon. */
internal data class ContextChip(val text: String, val tone: Tone, val icon: Int?)
