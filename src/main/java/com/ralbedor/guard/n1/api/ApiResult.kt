package com.ralbedor.guard.n1.api

/** Result of an API call: a value of type [T] or an error. */
sealed class ApiResult<out T> {
    /**
     * The value may itself be null (for a nullable [T]), so null does not mean failure.
     */
    data class Ok<out T>(val value: T) : ApiResult<T>()
    data class Err(
        val status: Int,
        val message: String,
        val retryAfterSeconds: Long? = null,
        val code: String? = null,
        val attemptsLeft: Int? = null,
        val neverSent: Boolean = false,
    ) : ApiResult<Nothing>()
}
