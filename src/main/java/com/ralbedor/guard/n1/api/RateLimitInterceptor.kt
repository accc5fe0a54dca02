package com.ralbedor.guard.n1.api

import okhttp3.Interceptor
import okhttp3.Response
import kotlin.synchronized

/**
 * Holds every outbound request while a rate-limit window is open and learns the next-allowed
 * time from `429` + `Retry-After`.
 */
class RateLimitInterceptor : Interceptor {

    /** Guards the window below; callers waiting for it park on this lock. */
    private val lock = java.lang.Object()

    /** Clock time (ms) before which no request goes out. */
    private var nextAllowedAtMs = 0L

    /** Set while one caller sleeps out the window. */
    private var sleeping = false

    /** When this interceptor was made, on the monotonic clock (ns). */
    private val startNanos = System.nanoTime()

    /**
     * Ms since [startNanos]: monotonic, so a wall-clock change neither opens nor stretches the
     * window.
     */
    private val clock: () -> Long = { (System.nanoTime() - startNanos) / 1_000_000L }

    /** Sleeps out a window. */
    private val sleep: (Long) -> Unit = { Thread.sleep(it) }

    /** Wall clock passed to [RetryAfter.seconds]. */
    private val nowMillis: () -> Long = { System.currentTimeMillis() }

    @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
    override fun intercept(chain: Interceptor.Chain): Response {
        while (true) {
            var sleepMs: Long? = null
            // Only one caller sleeps out the window (sleeping marks it). Others wait on the lock
            // and recheck the window on the next loop pass.
            val mustWait = synchronized(lock) {
                // Example: nextAllowedAtMs 5000 with the clock at 3000 leaves remaining 2000 ms.
                val remaining = nextAllowedAtMs - clock()
                if (remaining > 0L) {
                    if (sleeping) {
                        // Another call is already sleeping out the window; wait until it is done.
                        lock.wait(remaining)
                    } else {
                        sleeping = true
                        sleepMs = remaining
                    }
                }
                remaining > 0L
            }
            if (!mustWait) break
            // The sleep runs outside the lock, so a concurrent 429 can still extend nextAllowedAtMs
            // meanwhile.
            val toSleep = sleepMs
            if (toSleep != null) {
                sleep(toSleep)
                // Clear the flag and wake the waiters, so one of them takes over if the window was
                // moved.
                synchronized(lock) {
                    sleeping = false
                    lock.notifyAll()
                }
            }
        }

        val response = chain.proceed(chain.request())
        if (response.code == 429) {
            val retryAfterSeconds = RetryAfter.seconds(response.header("Retry-After"), nowMillis())
            if (retryAfterSeconds != null) {
                // Example: Retry-After 3 at clock 10000 gives 13000. If no seconds are returned,
                // no window is recorded.
                val nextAllowedAt = retryAfterSeconds * 1000L + clock()
                synchronized(lock) {
                    // This only ever extends the window, so a shorter concurrent Retry-After never
                    // shrinks it.
                    if (nextAllowedAt > nextAllowedAtMs) {
                        nextAllowedAtMs = nextAllowedAt
                    }
                    lock.notifyAll()
                }
            }
        }
        return response
    }
}
