/*
 * Push event holding a type string, plus an optional site id and thread reference.
 */
package com.ralbedor.guard.n1.push

import com.ralbedor.guard.n1.threads.ThreadRef

data class GuardPushEvent(val type: String, val siteId: String?, val thread: ThreadRef?)
