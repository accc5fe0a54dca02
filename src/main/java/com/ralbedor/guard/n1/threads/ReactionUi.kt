/*
 * Carries one reaction for display: emoji, count and mine flag.
 */
package com.ralbedor.guard.n1.threads

data class ReactionUi(val emoji: String, val count: Int, val mine: Boolean)
