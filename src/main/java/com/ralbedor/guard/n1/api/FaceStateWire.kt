package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/** Face state; `status` defaults to an empty string when absent. */
@Serializable
data class FaceStateWire(
    val status: String = "",
)
