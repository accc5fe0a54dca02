package com.ralbedor.guard.n1.porter

/**
 * A visitor the guard can pick instead of typing: either an expected visit
 * or a frequent visitor. [unitLabel] is null when no unit is known.
 */
sealed interface Suggestion {
    /**
     * Both kinds expose a name and unit label, so a list can show either kind without checking
     * which one it holds.
     */
    val name: String
    val unitLabel: String?

    /** A currently-expected visit. */
    data class Expected(
        val visitId: String,
        override val name: String,
        override val unitLabel: String?,
    ) : Suggestion

    /** A recurring visitor, identified by document. */
    data class Frequent(
        val docType: DocType,
        val docNumber: String,
        override val name: String,
        override val unitLabel: String?,
    ) : Suggestion
}
