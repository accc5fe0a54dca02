package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.location.FixCandidate
import com.ralbedor.guard.n1.porter.BookEntry
import com.ralbedor.guard.n1.porter.DocType
import com.ralbedor.guard.n1.porter.Suggestion

/** Entrega una entrada del libro como sugerencia frecuente con RUT. */
class FrequentEntryPick(private val callback: (Suggestion) -> Unit) :
    (BookEntry) -> Unit {
    override fun invoke(entry: BookEntry) {
        // The type is always Rut, whatever document the entry came from.
        callback(Suggestion.Frequent(DocType.Rut, entry.docNumber, entry.name, entry.unitLabel))
    }
}

/**
 * Registra la unidad elegida entre las recientes (sin duplicados, como
 * máximo cuatro, la más nueva al final) y la entrega al callback.
 */
class RecentUnitCallback(private val callback: (String) -> Unit) :
    (String) -> Unit {
    override fun invoke(id: String) {
        // Empty ids skip the list update but are still passed to the callback.
        if (id.isNotEmpty()) {
            val list = RecentUnits.ids
            var items = list.toList()
            // A blank id such as "  " leaves the list with the same contents.
            if (!id.isBlank()) {
                // From [a,b,c,d], picking b gives [a,c,d,b] and picking e gives [b,c,d,e].
                items = (items.filter { it != id } + listOf(id)).takeLast(4)
            }
            list.clear()
            list.addAll(items)
        }
        callback(id)
    }
}

/** Clave de orden por precisión; sin precisión finita va al final. */
class FixAccuracySelector<T>(private val selector: (T) -> FixCandidate) :
    (T) -> Double {
    override fun invoke(item: T): Double =
        selector(item).accuracyM?.takeIf { it.isFinite() } ?: Double.MAX_VALUE
}

/** Clave de orden por antigüedad: la lectura más reciente primero. */
class FixRecencySelector<T>(private val selector: (T) -> FixCandidate) :
    (T) -> Long {
    /**
     * Negated so an ascending sort puts the highest timestamp, the newest reading, first.
     */
    override fun invoke(item: T): Long = -selector(item).elapsedRealtimeNanos
}

class NonNullTextCallback(private val callback: (String) -> Unit) :
    (String?) -> Unit {
    override fun invoke(value: String?) {
        // A null value throws NullPointerException before the callback runs.
        callback(value!!)
    }
}

class ShortTextCallback(private val callback: (String) -> Unit) :
    (String) -> Unit {
    override fun invoke(it: String) {
        // Keeps at most 80 UTF-16 chars. Shorter text passes unchanged.
        callback(it.take(80))
    }
}

class MediumTextCallback(private val callback: (String) -> Unit) :
    (String) -> Unit {
    override fun invoke(it: String) {
        callback(it.take(160))
    }
}

class LongTextCallback(private val callback: (String) -> Unit) :
    (String) -> Unit {
    override fun invoke(it: String) {
        callback(it.take(4_000))
    }
}
