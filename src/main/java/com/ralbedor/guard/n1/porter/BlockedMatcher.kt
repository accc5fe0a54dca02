package com.ralbedor.guard.n1.porter

import java.time.Instant
import kotlin.text.Regex

/** Matches the form against the blocked registry. */
internal object BlockedMatcher {
    val DOCUMENT = Regex("^[A-Z0-9]{1,64}$")

    /** Active at [now] when the expiry is null, unparseable or still in the future. */
    fun isActive(entry: BlockedEntry, now: Instant): Boolean {
        val expiry = entry.expiresAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
            ?: return true
        // An expiry exactly equal to now already counts as expired, because isAfter is strict.
        return expiry.isAfter(now)
    }

    /**
     * The first active entry matching the form's identifier or plate, or null.
     * Values are compared normalized and checked by kind.
     */
    fun match(
        entries: List<BlockedEntry>,
        docType: DocType,
        docNumber: String,
        route: String?,
        now: Instant,
    ): BlockedHit? {
        val identifier: Pair<BlockedKind, String>? = when (docType) {
            DocType.Rut -> Rut.parse(docNumber)?.let { BlockedKind.Rut to it }
            // Separators are stripped, so "ab-12.3" becomes "AB123". An empty or over-64-character
            // result gives no identifier.
            DocType.Foreign -> docNumber.uppercase()
                .filter { it in 'A'..'Z' || it in '0'..'9' }
                .takeIf { DOCUMENT.matches(it) }
                ?.let { BlockedKind.Document to it }
        }
        val plate = EntryGaps.normalizedPlate(route)?.let { BlockedKind.Plate to it }
        val active = entries.filter { isActive(it, now) }
        // The identifier is tried before the plate, so when both match, the person's entry is the
        // one reported.
        return listOfNotNull(identifier, plate).firstNotNullOfOrNull { (kind, value) ->
            active.firstOrNull { it.kind == kind && it.value == value }?.let(::BlockedHit)
        }
    }

    /** [entries] sorted for display, ties broken by name (or value), case-insensitively. */
    fun shown(entries: List<BlockedEntry>): List<BlockedEntry> =
        entries.sortedWith(compareBy<BlockedEntry> { it.kind }.thenBy { (it.name ?: it.value).lowercase() })
}
