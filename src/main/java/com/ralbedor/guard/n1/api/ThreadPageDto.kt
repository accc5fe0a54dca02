/*
 * Serializable thread page in which absent messages decode as an empty list and an absent mySide
 * decodes as null.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class ThreadPageDto(
    val thread: ThreadDto,
    val messages: List<ThreadMessageDto> = emptyList(),
    val mySide: String? = null,
)
