/*
 * Groups an outage notice's title, optional body, tone and line text.
 */
package com.ralbedor.guard.n1.ui

data class OutageNotice(val title: String, val body: String?, val tone: Tone, val line: String)
