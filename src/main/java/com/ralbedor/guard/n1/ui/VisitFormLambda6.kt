/*
 * Re-invokes one of several composables, acting as a two-argument callback whose first argument is
 * cast to Composer. Each secondary constructor packs its composable's arguments into the generic
 * slots, sometimes in a different order than the composable takes them. invoke() unpacks them with
 * casts, and the trailing Int parameter of every secondary constructor is dropped. Each branch
 * passes its own fixed constant through Compose's updateChangedFlags and hands the result on as
 * the changed argument.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.ralbedor.guard.n1.evidence.PhotoReviewPanel
import com.ralbedor.guard.n1.porter.BlockedWarning
import com.ralbedor.guard.n1.porter.DoorCheckin
import com.ralbedor.guard.n1.porter.PorteriaUiState
import com.ralbedor.guard.n1.ui.simple.MiTurnoMeson
import com.ralbedor.guard.n1.ui.simple.NavDestination
import com.ralbedor.guard.n1.ui.simple.NavTab
import java.io.Serializable
import java.time.OffsetDateTime

/**
 * Shared holder for composable recomposition callbacks; [classId] picks which composable is re-invoked.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
class VisitFormLambda6 private constructor(
    val classId: Int,
    val first: Any?,
    val second: Any?,
    val flag: Boolean,
    val third: Function<*>,
    val fourth: Any?,
) : (Any?, Any?) -> Unit {

    constructor(
        warning: BlockedWarning,
        text: String,
        flag: Boolean,
        onFirst: (Any?) -> Unit,
        onSecond: (Any?) -> Unit,
        ignored: Int,
    ) : this(0, warning, text, flag, onFirst, onSecond)

    /**
     * The action callback goes into the fourth slot and the input callback into the third; branch
     * 2 reverses this when calling LetInForm.
     */
    constructor(
        checkin: DoorCheckin,
        state: PorteriaUiState,
        flag: Boolean,
        onAction: () -> Unit,
        onInput: (Any?) -> Unit,
        ignored: Int,
    ) : this(2, checkin, state, flag, onInput, onAction)

    /**
     * Selector 5 has no branch of its own in invoke(), so it reaches the else branch, which calls
     * MiTurnoMeson with the note taken from the fourth slot.
     */
    constructor(
        state: DutyUiState,
        time: OffsetDateTime,
        note: HandoverNote,
        onNote: (Any?) -> Unit,
        flag: Boolean,
        ignored: Int,
    ) : this(5, state, time, flag, onNote, note)

    /**
     * Used for selectors 1 and 4, whose branches read the second slot differently. Branch 1 casts
     * extra to a no-argument callback and branch 4 casts it to a String, so the caller must pass
     * the matching type.
     */
    constructor(
        payload: Serializable,
        flag: Boolean,
        extra: Any,
        onClick: () -> Unit,
        modifier: Modifier,
        ignored: Int,
        classId: Int,
    ) : this(classId, payload, extra, flag, onClick, modifier)

    /**
     * Stores otherText first and text second; branch 3 swaps them back, so VisitorCard still
     * receives text and then otherText.
     */
    constructor(
        text: String,
        otherText: String,
        flag: Boolean,
        onFirst: () -> Unit,
        onSecond: () -> Unit,
        ignored: Int,
    ) : this(3, otherText, text, flag, onFirst, onSecond)

    override fun invoke(composerArg: Any?, changedArg: Any?) {
        // Throws ClassCastException if the first argument is not a Composer.
        val composer = composerArg as Composer
        when (classId) {
            0 -> {
                val changed = updateChangedFlags(9)
                BlockedWarningDialog(
                    first as BlockedWarning,
                    second as String,
                    flag,
                    third as (Any?) -> Unit,
                    fourth as (Any?) -> Unit,
                    composer,
                    changed,
                )
            }
            1 -> {
                val changed = updateChangedFlags(385)
                // The payload must be a ByteArray here, even though the constructor accepts any
                // Serializable.
                PhotoReviewPanel(
                    first as ByteArray,
                    flag,
                    second as () -> Unit,
                    third as () -> Unit,
                    fourth as Modifier,
                    composer,
                    changed,
                )
            }
            2 -> {
                val changed = updateChangedFlags(1)
                LetInForm(
                    first as DoorCheckin,
                    second as PorteriaUiState,
                    flag,
                    fourth as () -> Unit,
                    third as (Any?) -> Unit,
                    composer,
                    changed,
                )
            }
            3 -> {
                val changed = updateChangedFlags(1)
                VisitorCard(
                    second as String,
                    first as String,
                    flag,
                    third as () -> Unit,
                    fourth as () -> Unit,
                    composer,
                    changed,
                )
            }
            4 -> {
                val changed = updateChangedFlags(1)
                NavTab(
                    first as NavDestination,
                    flag,
                    second as String,
                    third as () -> Unit,
                    fourth as Modifier,
                    composer,
                    changed,
                )
            }
            else -> {
                val changed = updateChangedFlags(1)
                MiTurnoMeson(
                    first as DutyUiState,
                    second as OffsetDateTime,
                    fourth as HandoverNote,
                    third as (Any?) -> Unit,
                    flag,
                    composer,
                    changed,
                )
            }
        }
    }
}
