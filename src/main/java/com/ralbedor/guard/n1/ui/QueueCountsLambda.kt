/*
 * A single function object whose behaviour is picked by classId, with items as its captured data.
 * Id 0 labels a queue kind with its count, as "Kind=3". Ids 1 and 2 copy a cached gate, replacing
 * its access points or its authorized visits with cached forms built from items. Any other id
 * writes items as sites JSON into a Properties.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.porter.AccessPoint
import com.ralbedor.guard.n1.porter.AuthorizedVisit
import com.ralbedor.guard.n1.porter.CachedAccessPoint
import com.ralbedor.guard.n1.porter.CachedAuthorizedVisit
import com.ralbedor.guard.n1.porter.CachedGate
import java.util.Properties

/**
 * The casts are unchecked, so an items list of the wrong type fails only when its elements are
 * used.
 */
@Suppress("UNCHECKED_CAST")
class QueueCountsLambda(private val classId: Int, private val items: List<Any?>) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? = when (classId) {
        0 -> { val kind = o as QueueKind
            "$kind=${QueueCounts(items as List<Int>)[kind]}" }
        1 -> { val gate = o as CachedGate
            gate.copy(accessPoints = (items as Iterable<AccessPoint>).map { CachedAccessPoint(it.id, it.name, it.note) }) }
        2 -> { val gate = o as CachedGate
            // The document type is kept as its wire value, or as null.
            gate.copy(authorizedVisits = (items as Iterable<AuthorizedVisit>).map { CachedAuthorizedVisit(it.id, it.unitId, it.unitLabel, it.visitorName, it.docType?.wire, it.docNumber, it.plate, it.validFrom, it.validUntil, it.fromDesk) }) }
        else -> { (o as Properties).setProperty("sites", SavedShiftsStore.json.encodeToString(SavedShiftsStore.SITES, items)); Unit }
    }
}
