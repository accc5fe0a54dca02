/*
 * Constructs a DutyCountLoader on the IO dispatcher, then collects the quarantine count flow with
 * a DutyCountCollector. It suspends until that flow completes.
 */
package com.ralbedor.guard.n1.ui

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class DutyCountWatcher(private val uiModel: DutyViewModel) {

    suspend fun showLoadAnalytics(scope: CoroutineScope) {

        withContext(Dispatchers.IO) {
            DutyCountLoader(uiModel)
        }
        // Each call gets new holders. The baseline starts null, so the first count is not counted
        // as discarded.
        val baseline = Ref.ObjectRef<Int?>()
        val noticeJob = Ref.ObjectRef<Job?>()
        uiModel.positionQuarantine.count.collect(
            DutyCountCollector(
                baseline = baseline,
                uiModel = uiModel,
                noticeJob = noticeJob,
                scope = scope
            )
        )
    }
}
