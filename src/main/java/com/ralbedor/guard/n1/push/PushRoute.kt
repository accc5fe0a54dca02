package com.ralbedor.guard.n1.push

import com.ralbedor.guard.n1.threads.ThreadRef

/**
 * siteId, dispatchId and thread are nullable, so a route need not carry a target.
 */
data class PushRoute(val type: String, val screen: PushScreen, val title: String, val body: String, val siteId: String?, val dispatchId: String?, val thread: ThreadRef?)
