/*
 * Holds loosely typed arguments plus a kind, so one class can restart five different composables
 * on recomposition. The fields are stored as Any? and cast back in invoke to the types the
 * selected composable takes. The values given at construction must therefore match the kind, or
 * the cast throws ClassCastException. The two secondary constructors fix the kind and reorder
 * their arguments into the shared slots, while kinds 0, 1 and 3 are built through the primary
 * constructor.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import com.google.android.gms.internal.mlkit_vision_common.zzlk
import com.ralbedor.guard.n1.threads.ThreadRef
import com.ralbedor.guard.n1.threads.ThreadUi
import com.ralbedor.guard.n1.ui.simple.AvisosPage
import com.ralbedor.guard.n1.ui.simple.EditNoticeRow
import java.time.Instant
import kotlin.Pair

/** Recomposition restart lambda shared by several composables; [kind] selects which one is re-invoked. */
internal class ThreadPanelLambda29(
    private val receiver: Any?,
    private val subject: Any?,
    private val detail: Any?,
    private val onAction: () -> Unit,
    private val payload: Any?,
    private val changed: Int,
    private val kind: Int,
) : Function2<ComposerImpl, Int, Unit> {

    /**
     * Sets kind 2 and puts state in subject, onSecondAction in detail and now in payload. As a
     * result, AvisosPage later receives onAction before onSecondAction.
     */
    constructor(
        receiver: ColumnScopeInstance,
        state: DutyUiState,
        onAction: () -> Unit,
        onSecondAction: () -> Unit,
        now: Instant,
        changed: Int,
    ) : this(receiver, state, onSecondAction, onAction, now, changed, 2)

    /**
     * Sets kind 4, which falls to the else branch. Stage, first and second fill receiver, subject
     * and detail, and pair goes to payload.
     */
    constructor(
        stage: SyncStage,
        first: String,
        second: String,
        pair: Pair<*, *>,
        onAction: () -> Unit,
        changed: Int,
    ) : this(stage, first, second, onAction, pair, changed, 4)

    override fun invoke(composer: ComposerImpl, flags: Int) {
        when (kind) {
            // Every branch sets the low bit of the captured changed mask; for example, 4 becomes
            // 5.
            0 -> ChatLog(receiver as ColumnScopeInstance, subject as ThreadUi, detail as Long?, onAction, payload as ComposableLambdaImpl, composer, AnchoredGroupPath.updateChangedFlags(changed or 1))
            1 -> ThreadSearch(receiver as ColumnScopeInstance, subject as ThreadRef, detail as ThreadActions, onAction, payload as (String) -> Unit, composer, AnchoredGroupPath.updateChangedFlags(changed or 1))
            2 -> AvisosPage(receiver as ColumnScopeInstance, subject as DutyUiState, onAction, detail as () -> Unit, payload as java.time.Instant, composer, AnchoredGroupPath.updateChangedFlags(changed or 1))
            3 -> zzlk.NuevoResidentePage(receiver as ColumnScopeInstance, subject as DutyUiState, detail as PorteriaActions, onAction, payload as ComposableLambdaImpl, composer, AnchoredGroupPath.updateChangedFlags(changed or 1))
            else -> EditNoticeRow(receiver as SyncStage, subject as String, detail as String, payload as kotlin.Pair<*, *>, onAction, composer, AnchoredGroupPath.updateChangedFlags(changed or 1))
        }
    }
}
