/*
 * Starts a refresh through the porteria held by the given gate actions.
 */
package com.ralbedor.guard.n1.ui.simple

internal suspend fun gateRefresh(gate: GateActions) {
    gate.porteria.refresh()
}
