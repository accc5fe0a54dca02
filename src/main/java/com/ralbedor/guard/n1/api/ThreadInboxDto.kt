/*
 * Serializable inbox payload; missing fields decode as no threads and zero unread.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class ThreadInboxDto(
    val threads: List<ThreadDto> = emptyList(),
    val unreadThreads: Int = 0,
)
