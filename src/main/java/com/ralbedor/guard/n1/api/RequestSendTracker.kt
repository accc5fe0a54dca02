package com.ralbedor.guard.n1.api

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.EventListener

/**
 * Tracks, per [okhttp3.Call], whether request bytes have started leaving the device. Used to decide
 * whether a failure is safe to retry against the secondary endpoint: a request that never started
 * transmitting cannot have had its side effects executed.
 *
 * Register this as `eventListenerFactory` on the client, paired with
 * [ApiEndpointFallbackInterceptor].
 */
class RequestSendTracker : EventListener.Factory {

    /**
     * Entries exist only while a call runs, since end and failure both remove them. A missing key
     * means nothing was sent.
     */
    val started = ConcurrentHashMap<okhttp3.Call, Boolean>()

    override fun create(call: okhttp3.Call): EventListener = object : EventListener() {

        // Either headers or body starting marks the call as sent, so it is no longer retried.
        override fun requestHeadersStart(call: okhttp3.Call) {
            started[call] = true
        }

        override fun requestBodyStart(call: okhttp3.Call) {
            started[call] = true
        }

        override fun callEnd(call: okhttp3.Call) {
            started.remove(call)
        }

        override fun callFailed(call: okhttp3.Call, ioe: IOException) {
            started.remove(call)
        }
    }
}
