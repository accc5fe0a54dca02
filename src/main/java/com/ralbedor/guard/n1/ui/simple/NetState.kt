package com.ralbedor.guard.n1.ui.simple

import com.ralbedor.guard.n1.ui.Tone

/** Words, semantic tone and spoken text for the network line. */
data class NetState(val words: String, val tone: Tone, val spoken: String)
