/*
 * Wraps a single body string as a kotlinx-serializable payload for thread edits.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class ThreadEditDto(val body: String)
