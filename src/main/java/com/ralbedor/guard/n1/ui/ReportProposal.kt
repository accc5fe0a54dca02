package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.incident.IncidentTypeChoice
import java.util.regex.Pattern

// Proposes a report type from free text. The signs are plain Spanish words for
// each fixed incident type; `otro` and the observation are never proposed.
internal val SIGNS = listOf(
    "emergencia_medica" to
        "desmay\\w*|infarto|herid[oa]s?|sangr\\w+|ambulancia|convuls\\w+|inconsciente|fractur\\w+|no\\srespira|paro\\scardiaco",
    "robo" to
        "rob[oa]\\w*|hurt\\w+|asalt\\w+|sustra\\w+",
    "intrusion" to
        "intrus\\w+|forzaron|forzad[oa]|no\\sautorizad[oa]|sin\\sautorizacion|salt(o|aron)\\s(la\\sreja|el\\smuro|el\\scerco)",
    "dano" to
        "da\u00f1[oa]\\w*|rot[oa]s?|rompi\\w+|quebr\\w+|rayaron|rayad[oa]s?|vandal\\w+|destroz\\w+",
    "falla_tecnica" to
        "fall[ao]\\w*|no\\sfunciona\\w*|no\\senciende|no\\sprende|sin\\sluz|corte\\sde\\s(luz|agua)|descompuest[oa]|averia\\w*|cortocircuito",
).map { (key, pattern) -> key to Regex("\\b($pattern)\\b") }

// A denial shortly before the match cancels it ("sin humo", "no hubo robo").
internal val DENIALS = setOf("no", "sin", "ni", "ningun", "ninguna", "nada")

internal fun proposeReportType(text: String, types: List<IncidentTypeChoice>): IncidentTypeChoice? {
    val clean = text.plain()
    if (clean.isEmpty()) return null
    val byKey = types.associateBy { it.key }
    // Fixed types first, found by key.
    for ((key, re) in SIGNS) {
        // SIGNS order sets priority, so text naming both an injury and a theft proposes
        // emergencia_medica. Fixed types missing from `types` are skipped.
        byKey[key]?.let { if (clean.says(re)) return it }
    }
    // Then any other type whose label appears as whole words in the text.
    for (choice in types) {
        if (choice.key == "libro:observacion" || choice.key == "otro") continue
        // The label is folded like the text, so its case and accents don't matter.
        val label = choice.label.plain()
        // A blank label would leave \b\b, which matches any word boundary, so it is skipped.
        if (label.isEmpty() || !clean.says(Regex("\\b${Pattern.quote(label)}\\b"))) continue
        return choice
    }
    return null
}

// True when some match is not preceded, within its last three words, by a denial.
internal fun String.says(re: Regex): Boolean = re.findAll(this).any { match ->
    substring(0, match.range.first)
        .trim().split(' ').takeLast(3)
        .none { it in DENIALS }
}

// Lowercase and accent-free, with every other non-alphanumeric character as a
// single space, so "se infiltró"/"se infiltro" and "DESMAYADO"/"desmayado"
// read as the same thing.
internal fun String.plain(): String {
    // Only lowercase vowels are listed because lowercase() runs first. ñ stays as it is, which the
    // "daño" pattern relies on.
    val accents = mapOf(
        'á' to 'a', 'é' to 'e', 'í' to 'i', 'ó' to 'o', 'ú' to 'u', 'ü' to 'u',
    )
    val folded = lowercase()
        .map { accents[it] ?: if (it.isLetterOrDigit()) it else ' ' }
        .joinToString("")
    // For example, "  ¡Se DESMAYÓ!  " becomes "se desmayo". says splits on single spaces to find
    // denials.
    return folded.trim().replace(Regex(" +"), " ")
}
