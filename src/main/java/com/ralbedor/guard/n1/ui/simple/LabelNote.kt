/*
 * Holds one label line, an optional recipient and the chosen ids.
 */
package com.ralbedor.guard.n1.ui.simple

internal data class LabelNote(
    val line: String,
    val recipient: String? = null,
    val choiceIds: List<String> = emptyList(),
)
