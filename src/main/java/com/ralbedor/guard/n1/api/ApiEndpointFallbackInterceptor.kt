/*
 * Rewrites requests whose URL passes sameAddress against the primary endpoint so they go to the
 * endpoint picked from shared ApiEndpoints state, then retries once at the other endpoint on an
 * IOException. With onFallbackSince null, or at least retryPrimaryAfterMs old, the primary is
 * picked; otherwise the fallback is. The tracker's entry for the call, set by its event listener,
 * stops the retry once request bytes were sent. Failing over from the primary sets
 * onFallbackSince, and any response from the primary clears it.
 */
package com.ralbedor.guard.n1.api

import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Sends requests aimed at the primary endpoint to the currently preferred endpoint and retries once
 * against the other one when the call failed before any request bytes were sent.
 */
class ApiEndpointFallbackInterceptor(
    private val endpoints: ApiEndpoints,
    private val tracker: RequestSendTracker,
) : Interceptor {

    fun attempt(chain: Interceptor.Chain, request: Request, url: HttpUrl): Response {
        // Drops the previous attempt's mark so the catch in intercept sees only this attempt's
        // sending.
        tracker.started.remove(chain.call())
        // Only scheme, host and port are swapped, so the path and query are kept.
        val target = request.url.newBuilder()
            .scheme(url.scheme)
            .host(url.host)
            .port(url.port)
            .build()
        val response = chain.proceed(request.newBuilder().url(target).build())
        // Any returned response, even an HTTP error, counts as the primary working again.
        if (url == endpoints.primaryUrl) {
            endpoints.onFallbackSince = null
        }
        return response
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (endpoints.fallbackUrl != null) {
            val url = request.url
            val primaryUrl = endpoints.primaryUrl
            // Signed URLs are bound to their host and are sent unchanged.
            if (primaryUrl != null && sameAddress(url, primaryUrl) &&
                url.queryParameter("X-Amz-Signature") == null
            ) {
                val onFallbackSince = endpoints.onFallbackSince
                val target = if (onFallbackSince != null) {
                    // Example: fallback since 10000, retry after 60000, now 70000 gives 60000 >=
                    // 60000, so the primary is tried again.
                    if (endpoints.nowMs() - onFallbackSince >= endpoints.retryPrimaryAfterMs) {
                        endpoints.primaryUrl
                    } else {
                        endpoints.fallbackUrl
                    }
                } else {
                    endpoints.primaryUrl
                }
                if (target == null) {
                    return chain.proceed(request)
                }
                try {
                    return attempt(chain, request, target)
                } catch (e: IOException) {
                    // Bytes already left the device: the request may have run, so don't resend it.
                    if (tracker.started[chain.call()] == true) {
                        throw e
                    }
                    val fallbackUrl = endpoints.fallbackUrl
                    val alternate = if (fallbackUrl != null) {
                        // The alternate is whichever endpoint the first attempt did not use.
                        if (sameAddress(target, fallbackUrl)) endpoints.primaryUrl else fallbackUrl
                    } else {
                        null
                    }
                    if (alternate == null) {
                        throw e
                    }
                    // Marks when the primary first failed, which starts the retry-after countdown.
                    if (target == endpoints.primaryUrl && endpoints.fallbackUrl != null) {
                        endpoints.onFallbackSince = endpoints.nowMs()
                    }
                    try {
                        return attempt(chain, request, alternate)
                    } catch (e1: IOException) {
                        // The second failure is thrown and carries the first one as suppressed.
                        e1.addSuppressed(e)
                        throw e1
                    }
                }
            }
        }
        return chain.proceed(request)
    }
}
