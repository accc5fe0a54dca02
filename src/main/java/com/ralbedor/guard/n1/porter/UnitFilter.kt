package com.ralbedor.guard.n1.porter

/**
 * Unit lookup by a typed query. Labels and queries are compared by their
 * [EntryGaps.key]; a leading prefix word (see [PREFIXES]) is also tried
 * stripped.
 */
internal object UnitFilter {
    // Leading words a unit key may carry before the unit's own code.
    val PREFIXES =
        listOf(
            "DEPARTAMENTO",
            "DEPTO",
            "DPTO",
            "CASA",
            "LOTE",
            "PARCELA"
        )

    fun exact(units: List<SiteUnit>, query: String): SiteUnit? {
        return Index(units).exact(query)
    }

    /**
     * The keys of a unit list, computed once and shared by [exact] and
     * [matches].
     */
    class Index(units: List<SiteUnit>) {
        // Each unit with its key and its key without a leading prefix word.
        private val keyed: List<Triple<SiteUnit, String, String>> =
            units.map { u ->
                val key = EntryGaps.key(u.label)
                // Only strip a prefix that leaves something behind.
                val prefixedKey = PREFIXES.firstNotNullOfOrNull { p ->
                    p.takeIf { key.startsWith(it) && key.length > it.length }
                }
                // For example, "DEPTO101" becomes "101", while a bare "CASA" stays "CASA" because
                // stripping would leave nothing.
                val condensed = if (prefixedKey != null) key.removePrefix(prefixedKey) else key
                Triple(u, key, condensed)
            }

        // True when every stripped key is a non-empty run of digits.
        private val numeric: Boolean =
            keyed.isNotEmpty() && keyed.all { it.third.isNotEmpty() && it.third.all { c -> c.isDigit() } }

        // The digits of each full key, in the order of [keyed].
        private val digits: List<String> =
            keyed.map { (_, k, _) -> k.filter { c -> c.isDigit() } }

        /**
         * The single unit whose key equals the query; failing that, the single
         * unit whose stripped key equals it, as long as no full key does.
         * Null when no single unit owns the query.
         */
        fun exact(query: String): SiteUnit? {
            val q = EntryGaps.key(query)
            if (q.isEmpty()) return null
            fun owner(part: (Triple<SiteUnit, String, String>) -> String): SiteUnit? {
                val hits = keyed.filter { part(it) == q }
                return hits.singleOrNull()?.first
            }
            // A full key held by exactly one unit wins outright.
            owner { it.second }?.let { return it }
            // No full key had a single owner, so try the stripped keys instead.
            val condensedOwner = owner { it.third } ?: return null
            if (keyed.isNotEmpty()) {
                // If several units share the full key, the query is ambiguous, so a lone
                // stripped-key owner is not accepted.
                if (keyed.any { it.second == q }) return null
            }
            return condensedOwner
        }

        /**
         * Up to 8 units matching the query: exact matches (full key,
         * stripped key or key digits), then prefix matches, then units
         * whose key contains the query.
         */
        fun matches(query: String): List<SiteUnit> {
            val q = EntryGaps.key(query)
            // An empty key is a prefix of every key, so without this return the first 8 units
            // would all match.
            if (q.isEmpty()) return emptyList()
            val tiered = mutableListOf<SiteUnit>()
            val starts = mutableListOf<SiteUnit>()
            val contains = mutableListOf<SiteUnit>()
            for (i in keyed.indices) {
                val (u, uk, t) = keyed[i]
                val d = digits[i]
                when {
                    // A query equal to only the digits of a full key still ranks with the exact
                    // hits.
                    uk == q || t == q || d == q -> tiered += u
                    uk.startsWith(q) || t.startsWith(q) -> starts += u
                    uk.contains(q) -> contains += u
                }
            }
            // Tiers are joined before the cut, so exact hits are never crowded out by weaker
            // matches.
            return (tiered + starts + contains).take(8)
        }
    }
}
