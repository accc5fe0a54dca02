package com.ralbedor.guard.n1.api

import com.ralbedor.guard.n1.sync.MainThreadWatch
import okhttp3.Interceptor
import okhttp3.Response
import kotlin.synchronized

/**
 * Enforces a [MainThreadWatch] before every outbound request and learns the next-allowed window
 * from `429` + `Retry-After`.
 */
class RateLimitInterceptor : Interceptor {

    private val backoff = MainThreadWatch()

    /** Wall clock passed to [RetryAfter.seconds]. */
    private val nowMillis: () -> Long = { System.currentTimeMillis() }

    @Suppress("UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
    override fun intercept(chain: Interceptor.Chain): Response {
        while (true) {
            var sleepMs: Long? = null
            // Only one caller sleeps out the window (counted marks it). Others wait on answered
            // and recheck the window on the next loop pass.
            val mustWait = synchronized(backoff.answered) {
                // Example: askedAtMs 5000 with post() at 3000 leaves remaining 2000 ms.
                val remaining = backoff.askedAtMs - (backoff.post as () -> Long)()
                if (remaining > 0L) {
                    if (backoff.counted) {
                        // Another call is already sleeping out the window; wait until it is done.
                        (backoff.answered as java.lang.Object).wait(remaining)
                    } else {
                        backoff.counted = true
                        sleepMs = remaining
                    }
                }
                remaining > 0L
            }
            if (!mustWait) break
            // The sleep runs outside the lock, so a concurrent 429 can still extend askedAtMs
            // meanwhile.
            val toSleep = sleepMs
            if (toSleep != null) {
                (backoff.onFreeze as (Long) -> Any?)(toSleep)
                // Clear the flag and wake the waiters, so one of them takes over if the window was
                // moved.
                synchronized(backoff.answered) {
                    backoff.counted = false
                    (backoff.answered as java.lang.Object).notifyAll()
                }
            }
        }

        val response = chain.proceed(chain.request())
        if (response.code == 429) {
            val retryAfterSeconds = RetryAfter.seconds(nowMillis(), response.header("Retry-After"))
            if (retryAfterSeconds != null) {
                // Example: Retry-After 3 at clock 10000 gives 13000. If no seconds are returned,
                // no window is recorded.
                val nextAllowedAt = retryAfterSeconds * 1000L + (backoff.post as () -> Long)()
                synchronized(backoff.answered) {
                    // This only ever extends the window, so a shorter concurrent Retry-After never
                    // shrinks it.
                    if (nextAllowedAt > backoff.askedAtMs) {
                        backoff.askedAtMs = nextAllowedAt
                    }
                    (backoff.answered as java.lang.Object).notifyAll()
                }
            }
        }
        return response
    }
}
