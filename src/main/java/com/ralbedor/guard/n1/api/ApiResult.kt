package com.ralbedor.guard.n1.api

/** Result of an API call: a value or an error. */
sealed class ApiResult {
    /**
     * The value is untyped and may itself be null, so null does not mean failure.
     */
    data class Ok(val value: Any?) : ApiResult()
    data class Err(
        val status: Int,
        val message: String,
        val retryAfterSeconds: Long? = null,
        val code: String? = null,
        val attemptsLeft: Int? = null,
        val neverSent: Boolean = false,
    ) : ApiResult()
}
