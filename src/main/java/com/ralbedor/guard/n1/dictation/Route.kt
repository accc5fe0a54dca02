package com.ralbedor.guard.n1.dictation

/**
 * One recognizer to try:
 *
 * - [language]: the language tag to recognize;
 * - [onDevice]: the on-device recognizer, otherwise the regular one.
 */
data class Route(
    val language: String,
    val onDevice: Boolean,
)
