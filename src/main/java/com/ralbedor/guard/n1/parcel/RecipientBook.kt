package com.ralbedor.guard.n1.parcel

import java.text.Normalizer

object RecipientBook {
    /** Name particles dropped from the word lists. */
    val PARTICLES = setOf("DE", "DEL", "LA", "LOS", "LAS", "SAN", "VON", "VAN", "Y")

    /** Joins location, trimmed name and match with " · "; null when there is no name. */
    fun summary(locationLabel: String?, nombre: String?, matchedPersonName: String?,
                collectorIsOther: Boolean): String? {
        val name = nombre?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // When collectorIsOther is set and matchedPersonName is null, filterNotNull drops the
        // match part.
        val match = if (collectorIsOther) matchedPersonName
        else matchedPersonName ?: "Sin coincidencia"
        return listOf(locationLabel?.takeIf { it.isNotBlank() }, name, match)
            .filterNotNull().joinToString(" · ")
    }

    /** Uppercase ASCII-fold + non-alphanumeric split + particle removal. */
    fun words(s: String): List<String> {
        // NFD splits accents off, so stripping marks folds "María de los Ángeles" to [MARIA,
        // ANGELES].
        val upper = Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .uppercase()
        return upper.split(Regex("[^A-Z0-9]+"))
            .filter { it.isNotEmpty() && it !in PARTICLES }
    }
}
