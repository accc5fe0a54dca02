package com.ralbedor.guard.n1.outbox

object PorterEventOutboxLogic {

    /**
     * Eventos pendientes de la cuenta indicada (sin los CONFIRMED ni ATTENTION),
     * en orden de drenado: primero las salidas, luego las extensiones y al final
     * las entradas. Salidas y extensiones solo entran si ya tienen serverVisitId.
     * Con un accountId en blanco no se drena nada.
     */
    fun flushable(pending: List<PorterEventItem>, accountId: String): List<PorterEventItem> {
        // Because of the blank check, entries stored with a blank accountId are never drained
        // either.
        val mine = pending
            .filter { accountId.isNotBlank() && it.accountId == accountId && it.syncState != "CONFIRMED" && it.syncState != "ATTENTION" }
        val checkIns = mine
            .filter { it.kind == "check_in" }
        val checkOuts = mine
            .filter { it.kind == "check_out" && !it.serverVisitId.isNullOrBlank() }
        val extensions = mine
            .filter { it.isExtend && !it.serverVisitId.isNullOrBlank() }
        // Each group keeps input order; any other kind is never returned.
        return checkOuts + (extensions + checkIns)
    }
}
