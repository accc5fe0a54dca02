package com.ralbedor.guard.n1.ui

/** Which duty session opened the thread, and which site it is for. */
data class ThreadDuty(val dutySessionId: String?, val siteId: String)
