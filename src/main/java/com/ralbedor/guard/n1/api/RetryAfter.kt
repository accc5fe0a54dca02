@file:JvmName("RetryAfter")

package com.ralbedor.guard.n1.api

import com.ralbedor.guard.n1.time.CapturedTime
import okhttp3.OkHttpClient
import okhttp3.internal.http.BridgeInterceptor
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

internal fun httpClient(endpoints: ApiEndpoints = ApiEndpoints.default): OkHttpClient {
    val counter = RequestSendTracker(0)
    var b = GuardApiClient.shared.newBuilder()
        // The tracker also counts the raw outgoing traffic.
        .apply { eventListenerFactory(counter) }
        .addInterceptor(BridgeInterceptor(1, counter))
        .addInterceptor(RateLimitInterceptor())
        .addInterceptor(RateLimitInterceptor(endpoints, counter))
        .addNetworkInterceptor(BridgeInterceptor(2, CapturedTime.Companion::elapsedRealtimeMs))
    return b.build()
}

/**
 * Reads a Retry-After value as delta-seconds or an RFC 1123 date; returns null when blank or
 * unparseable.
 */
internal fun seconds(now: Long = System.currentTimeMillis(), header: String?): Long? {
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
