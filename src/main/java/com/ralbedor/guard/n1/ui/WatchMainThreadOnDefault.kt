/*
 * Runs MainThreadWatch.watch for this activity on Dispatchers.Default and suspends the caller
 * until the watch returns or is cancelled.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.sync.MainThreadWatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Corre la vigilancia de MainThreadWatch en Dispatchers.Default. */
internal suspend fun MainActivity.watchMainThreadOnDefault() {
    withContext(Dispatchers.Default) {
        MainThreadWatch.watch(this@watchMainThreadOnDefault)
    }
}
