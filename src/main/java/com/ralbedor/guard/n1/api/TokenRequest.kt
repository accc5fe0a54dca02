package com.ralbedor.guard.n1.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Credentials sent to obtain a token. */
@Serializable
@SerialName("com.ralbedor.guard.n1.api.TokenRequest")
data class TokenRequest(val email: String, val password: String)
