/*
 * Holds notice words together with the tone used to show them.
 */
package com.ralbedor.guard.n1.ui.simple

import com.ralbedor.guard.n1.ui.Tone

data class NoticeEnd(val words: String, val tone: Tone)
