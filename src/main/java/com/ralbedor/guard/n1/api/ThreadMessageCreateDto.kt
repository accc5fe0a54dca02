/*
 * Describes one new thread message as a serializable payload, with required id, kind and capture
 * time, plus optional text, media, reply, voice, file and location fields.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be absent when decoding, but clientMessageId, kind and capturedAt
 * must be present.
 */
@Serializable
data class ThreadMessageCreateDto(
    val clientMessageId: String,
    val kind: String,
    val body: String? = null,
    val quick: String? = null,
    val mediaId: String? = null,
    val dutySessionId: String? = null,
    val capturedAt: String,
    val replyToSeq: Long? = null,
    val durationMs: Long? = null,
    val waveform: String? = null,
    val fileName: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val accuracyM: Double? = null
)
