/*
 * Serializable request body that carries a list of media IDs to attach.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
public data class MediaAttachRequest(val mediaIds: List<String>)
