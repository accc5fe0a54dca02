/*
 * Pairs an authorized visit with its state and an optional sync stage.
 */
package com.ralbedor.guard.n1.porter

data class AuthorizedVisitRow(
    val visit: AuthorizedVisit,
    val state: AuthorizedVisitState,
    val stage: PorterSyncStage?,
)
