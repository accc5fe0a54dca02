/*
 * Three outcomes of saving a report: still saving, not kept, or kept with its sync stage and an
 * optional plate.
 */
package com.ralbedor.guard.n1.ui

/** Resultado de tentar guardar um informe. */
sealed interface ReportOutcome {
    data object Saving : ReportOutcome

    data object NotKept : ReportOutcome

    /** [face] é a placa a mostrar, ou `null` para não a mostrar. */
    data class Kept(val stage: SyncStage, val face: ReportFace?) : ReportOutcome
}
