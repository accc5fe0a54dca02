/*
 * Reads a parcel label's text to find the site unit it is addressed to. Words turns the text into
 * uppercase tokens. Read matches unit numbers written after unit words and household residents
 * named in the label, then merges both into a LabelReading: Found for one unit, Doubt for several,
 * Unread otherwise.
 */
package com.ralbedor.guard.n1.parcel

import com.ralbedor.guard.n1.porter.HouseholdUnit
import com.ralbedor.guard.n1.porter.SiteUnit
import com.ralbedor.guard.n1.porter.UnitFilter
import java.text.Normalizer
import kotlin.math.abs

abstract class ParcelLabel {
    companion object {
        @JvmStatic
        fun read(text: String, units: List<SiteUnit>, household: List<HouseholdUnit>): LabelReading {
            val w = words(text)
            if (w.isEmpty() || units.isEmpty()) return LabelReading.Unread

            val index = UnitFilter.Index(units)
            // Units written after a unit word, e.g. "DEPTO 12" or "CASA B 4"
            val found = w.indices.filter { w[it] in UNIT_WORDS }
                .mapNotNull { u ->
                    val a = w.getOrNull(u + 1) ?: return@mapNotNull null
                    val b = w.getOrNull(u + 2)
                    // When exactly one of the next two words is all letters, as in "CASA B 4", the
                    // joined form "B4" is tried first.
                    if (b != null && a.all { it.isLetter() } != b.all { it.isLetter() }) {
                        index.exact(a + b)?.let { return@mapNotNull it }
                    }
                    // Otherwise the next word alone is tried; if that fails and it is a number
                    // word, as in "DEPTO NRO 12", the word after it is tried.
                    index.exact(a) ?: if (b != null && a in NUMBER_WORDS) index.exact(b) else null
                }.distinct()

            // Residents whose first name and another name part stand close together in the label
            val holders = household.flatMap { unit ->
                val site = units.find { it.id == unit.unitId } ?: return@flatMap emptyList()
                unit.people.filter { p ->
                    val name = words(p.fullName).filter { it.length >= 3 && it !in PARTICLES }
                    val first = name.firstOrNull() ?: return@filter false
                    name.drop(1).any { part ->
                        w.withIndex().any { (i, t) -> t == first && w.withIndex().any { (j, u) -> j != i && abs(i - j) <= 3 && u == part } }
                    }
                }.map { site to it.fullName }
            }
            val holderUnit = holders.map { it.first }

            // Resident units come first, so they lead a Doubt list, and units found by both paths
            // appear once.
            val combined = (holderUnit.distinct() + found).distinct()
            return when {
                combined.size == 1 && holders.isNotEmpty() -> LabelReading.Found(combined.single(), holders.first().second)
                combined.size == 1 -> LabelReading.Found(combined.single(), null)
                combined.size > 1 -> LabelReading.Doubt(combined)
                else -> {
                    // Fallback when both paths find nothing: words of three or more digits that
                    // match a unit; one to three matches give Doubt, more give Unread.
                    val numbers = w.filter { it.length >= 3 && it.all(Char::isDigit) }.mapNotNull { index.exact(it) }.distinct()
                    if (numbers.size in 1..3) LabelReading.Doubt(numbers) else LabelReading.Unread
                }
            }
        }

        @JvmStatic
        fun words(s: String): ArrayList<String> {
            // NFD decomposition followed by stripping combining marks removes accents, so
            // "Peñalosa" becomes "PENALOSA".
            val n = Normalizer.normalize(s, Normalizer.Form.NFD).replace("\\p{Mn}+".toRegex(), "").uppercase()
            return n.split("[^A-Z0-9]+".toRegex()).filter { it.isNotEmpty() }
                .flatMap { t -> GLUED.matchEntire(t)?.groupValues?.takeIf { it[1] in UNIT_WORDS }?.drop(1) ?: listOf(t) }
                .let { ArrayList(it) }
        }

        @JvmField
        val GLUED = "^([A-Z]+)(\\d.*)$".toRegex()
        @JvmField
        val UNIT_WORDS = setOf("DEPARTAMENTO", "DEPTO", "DPTO", "DEPT", "DEP", "DPT", "DTO", "DP", "APARTAMENTO", "APTO", "APT", "CASA", "OFICINA", "OFIC", "LOTE", "PARCELA")
        @JvmField
        val NUMBER_WORDS = setOf("N", "NO", "NRO", "NUM", "NUMERO")
        @JvmField
        val PARTICLES = setOf("DEL", "LOS", "LAS", "SAN", "VON", "VAN")
    }
}
