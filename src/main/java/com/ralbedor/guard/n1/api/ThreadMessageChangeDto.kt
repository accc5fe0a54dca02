/*
 * Serializable pair of one message and one thread, both fields required.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class ThreadMessageChangeDto(
    val message: ThreadMessageDto,
    val thread: ThreadDto,
)
