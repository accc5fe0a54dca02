package com.ralbedor.guard.n1.api

import okhttp3.OkHttpClient
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** The API's HTTP client and the reading of a `Retry-After` header. */
object RetryAfter {

    /**
     * A client that tracks whether request bytes left the device, marks failures before that as
     * not sent, holds every request while a 429 window is open and sends requests aimed at the
     * primary endpoint to the preferred one of [endpoints].
     */
    internal fun httpClient(endpoints: ApiEndpoints = ApiEndpoints.default): OkHttpClient {
        val counter = RequestSendTracker()
        val b = OkHttpClient.Builder()
            // The tracker also counts the raw outgoing traffic.
            .apply { eventListenerFactory(counter) }
            .addInterceptor(RequestNotSentInterceptor(counter))
            .addInterceptor(RateLimitInterceptor())
            .addInterceptor(ApiEndpointFallbackInterceptor(endpoints, counter))
        return b.build()
    }

    /**
     * Reads a Retry-After value as delta-seconds or an RFC 1123 date; returns null when blank or
     * unparseable.
     */
    fun seconds(header: String?, now: Long = System.currentTimeMillis()): Long? {
        val v = header?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // A negative number falls through to date parsing, which rejects it, so the result is null.
        v.toLongOrNull()?.takeIf { it >= 0 }?.let { return it }          // "120"
        val target = runCatching {                                       // RFC 1123
            ZonedDateTime.parse(v, DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant().toEpochMilli()
        }.getOrNull() ?: return null
        // A past date gives 0; a date 1500 ms ahead gives 2.
        return ((target - now).coerceAtLeast(0) + 999) / 1000            // round UP
    }
}
