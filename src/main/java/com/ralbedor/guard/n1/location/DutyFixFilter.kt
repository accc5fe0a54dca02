package com.ralbedor.guard.n1.location

import kotlin.comparisons.compareBy

/**
 * Which fix to report when several arrive together.
 *
 * Rules, best-first: a real (non-mocked) fix beats a mocked one; within that, the most accurate
 * wins; null accuracy ranks last.
 */
internal object DutyFixFilter {
    /**
     * @param fix → (accuracyM, mocked).
     */
    fun <T> best(fixes: List<T>, fix: (T) -> FixCandidate): T? {
        val real = fixes.filterNot { fix(it).mocked }
        // When every fix is mocked, choose among all of them instead of returning null.
        val pool = real.ifEmpty { fixes }
        // Null accuracy sorts last because false orders before true; an empty list gives null.
        return pool.minWithOrNull(
            compareBy<T>({ fix(it).accuracyM == null }, { fix(it).accuracyM ?: 0f }),
        )
    }
}
