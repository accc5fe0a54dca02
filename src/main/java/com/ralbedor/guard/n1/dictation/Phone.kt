package com.ralbedor.guard.n1.dictation

/**
 * Facts about what the phone can already do:
 *
 * - [onDevice]: the phone has an on-device recognizer;
 * - [regular]: it has a regular one too;
 * - [language]: the tag regular recognition prefers, or null when unknown;
 * - [canAskSupport]: whether the phone can be asked for its on-device language support.
 */
data class Phone(
    val onDevice: Boolean,
    val regular: Boolean,
    val language: String?,
    val canAskSupport: Boolean,
)
