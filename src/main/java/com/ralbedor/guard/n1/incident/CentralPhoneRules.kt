package com.ralbedor.guard.n1.incident

import android.content.Intent
import android.net.Uri

import java.text.Normalizer

/**
 * Routing rules for "call the monitoring centre". The destination is read from the post order,
 * never hardcoded.
 *
 * Parse the central's number out of a post-order snippet, or return null when there is none.
 * Post orders mark the central's number either as a markdown link whose label names the central
 * (`[Central 24 h](tel:<number>)`) or as a line (`Central: <number>`).
 * Any other number in the text must NOT be mistaken for the central, and a snippet with no
 * central line yields null.
 */
object CentralPhoneRules {
    /** Builds the system dialler intent for [number] (or a bare DIAL when [number] is null). */
    fun dialIntent(number: String?): Intent =
        if (number.isNullOrBlank()) Intent(Intent.ACTION_DIAL)
        else Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))

    /** Extracts the monitoring-centre number from a post order, or null if it names none. */
    fun fromPostOrder(snippet: String?): String? {
        // Null, empty or whitespace-only snippets name no central, so they yield null.
        if (snippet.isNullOrBlank()) return null
        // Lines are scanned top to bottom, and the first number that names the central and passes
        // normalize wins.
        for (line in snippet.lines()) {
            // Shape 1 — markdown link to a tel: URI whose label names the central.
            for (match in TEL_LINK.findAll(line)) {
                // A tel: link whose label names anyone other than the central is skipped, so
                // another contact's number is never returned.
                if (namesTheCentral(match.groupValues[1])) {
                    val raw = match.groupValues[2]
                    // A number that normalize rejects does not end the search; the next match or
                    // line is still tried.
                    normalize(raw)?.let { return it }
                }
            }
            // Shape 2 — "Label: number" as its own line.
            val cleaned = line.replace(MARKUP, "").replace(LIST_MARK, "").trim()
            val labelled = LABELLED.matchEntire(cleaned) ?: continue
            if (!namesTheCentral(labelled.groupValues[1])) continue
            val rhs = labelled.groupValues[2].trim()
            // A tel: link only counts when it leads the value.
            val linkRhs = TEL_LINK.find(rhs)?.takeIf { it.range.first == 0 }
            // LEADING_NUMBER is anchored at the start, so any text before the number leaves this
            // line without a result.
            val raw = if (linkRhs != null) linkRhs.groupValues[2] else LEADING_NUMBER.find(rhs)?.value
            normalize(raw ?: continue)?.let { return it }
        }
        return null
    }

    fun namesTheCentral(label: String): Boolean {
        // "Central 24/7 AMS" and "CENTRAL 24 h" must match; "CentralPool 1" must not. The schedule
        // words are stripped first, otherwise their digits would reject the label. A label that
        // still carries digits is not the central.
        val core = ASIDE.replace(label, "")
        val bare = ROUND_THE_CLOCK.replace(core, "")
        // Accents are removed, so "Teléfono de la central" folds to an EXACT_LABELS entry.
        val folded = Normalizer.normalize(bare, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "").lowercase().replace(Regex("\\s+"), " ").trim()
        if (folded.any { it.isDigit() }) return false
        return folded == "central" || folded.startsWith("central ") || folded in EXACT_LABELS
    }

    fun normalize(raw: String): String? {
        // "+34 (91) 123-4567" gives 11 digits and returns "+34911234567"; "555-1234" has only 7
        // digits and returns null.
        val digits = raw.filter(Char::isDigit)
        // E.164 numbers have at most 15 digits; fewer than 8 is not a full number.
        if (digits.length !in 8..15) return null
        return if (raw.startsWith("+")) "+$digits" else digits
    }

    // Whole labels that name the central without starting with the word "central".
    val EXACT_LABELS = setOf("telefono de la central", "llamar a la central")

    // [any label](tel:<number>)
    val TEL_LINK = Regex("""\[([^\]]*)]\(tel:(\+?[\d().\s-]{7,})\)""", RegexOption.IGNORE_CASE)
    // Label: <number>   (label must be 1–48 chars)
    val LABELLED = Regex("""^([^:]{1,48}):\s*(.+)$""")
    val LEADING_NUMBER = Regex("""^\+?\d[\d\s().-]{6,}\d""")
    /**
     * Emphasis and list marks are stripped first, so "- **Central:** <number>" still parses as
     * Label: number.
     */
    val MARKUP = Regex("[*_`>#]")
    val LIST_MARK = Regex("""^\s*(?:[-•]|\d+[.)])\s+""")

    // A parenthesised aside is a qualifier, never part of the label it follows.
    val ASIDE = Regex("""\([^)]*\)""")

    // 24/7-style schedule words: "24/7", "24 h", "24 hrs", "24 horas".
    val ROUND_THE_CLOCK = Regex("""\b24\s*(?:/\s*7|h(?:oras|rs)?\b)""", RegexOption.IGNORE_CASE)
}
