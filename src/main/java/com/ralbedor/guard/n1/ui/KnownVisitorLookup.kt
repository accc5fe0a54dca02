package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.porter.DocType
import com.ralbedor.guard.n1.porter.KnownVisitor

/**
 * Looks up a known visitor by document at the duty site; no duty site → null.
 */
suspend fun DutyViewModel.knownVisitorLookup(docType: DocType, docNumber: String): KnownVisitor? {
    // Without a duty site the book is never queried, because the lookup is scoped to a site.
    val site = porteria.dutySiteId() ?: return null
    return porteria.book.lookup(site, docType, docNumber)
}
