package com.ralbedor.guard.n1.api

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Rethrows a failure that came before any request bytes left the device (per [tracker]) as a
 * [RequestNotSentException], which [asNetworkErr] reports as never sent. A failure after bytes
 * were sent passes through unchanged: that request may have run.
 */
class RequestNotSentInterceptor(private val tracker: RequestSendTracker) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        try {
            chain.proceed(chain.request())
        } catch (e: IOException) {
            if (e is RequestNotSentException || tracker.started[chain.call()] == true) throw e
            throw RequestNotSentException(e.message ?: e.javaClass.simpleName, e)
        }
}
