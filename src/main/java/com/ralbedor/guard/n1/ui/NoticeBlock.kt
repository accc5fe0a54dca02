/*
 * Holds one piece of notice text and whether it is a heading.
 */
package com.ralbedor.guard.n1.ui

data class NoticeBlock(val heading: Boolean, val text: String)
