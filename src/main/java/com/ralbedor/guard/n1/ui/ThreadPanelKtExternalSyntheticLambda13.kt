/*
 * One no-argument callback object holds four click handlers. Each public constructor fixes
 * lambdaId and packs its arguments into the slots first to sixth and state, in an order that the
 * matching branch of invoke must mirror. Id 0 sends or edits a thread message taken from a text
 * state. Ids 1 and 3 set busy and clear error, then run a suspend call in the captured scope. Id 2
 * builds a porter visit draft from form states. Reordering constructor arguments without changing
 * the matching casts fails with ClassCastException when invoke runs.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.parcel.ParcelPendingRow
import com.ralbedor.guard.n1.porter.DocType
import com.ralbedor.guard.n1.porter.ExpectedStay
import com.ralbedor.guard.n1.porter.PersonType
import com.ralbedor.guard.n1.porter.PorterDraft
import com.ralbedor.guard.n1.porter.VisitKind
import com.ralbedor.guard.n1.threads.Draft
import com.ralbedor.guard.n1.threads.MessageUi
import com.ralbedor.guard.n1.threads.ThreadRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Several merged click handlers; lambdaId selects which body runs.
class ThreadPanelKtExternalSyntheticLambda13 private constructor(
    @JvmField val lambdaId: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
    @JvmField val fifth: Any?,
    @JvmField val sixth: Any?,
    @JvmField val state: MutableState<*>
) : () -> Unit {

    /**
     * For id 2, app goes into state, unitMessage into third, unitId into fourth, unitGate into
     * fifth and photo into sixth, so the slot order differs from the parameter order.
     */
    constructor(
        minutes: ExpectedStay.Minutes?,
        onRegisterVisit: (PorterDraft) -> Unit,
        unitMessage: String?,
        app: MutableState<*>,
        unitId: MutableState<*>,
        photo: MutableState<*>,
        unitGate: MutableState<*>
    ) : this(2, minutes, onRegisterVisit, unitMessage, unitId, unitGate, photo, app)

    constructor(
        editing: MessageUi?,
        actions: ThreadActions,
        ref: ThreadRef,
        onEditDone: () -> Unit,
        replyTo: Long?,
        onSent: () -> Unit,
        text: MutableState<*>
    ) : this(0, editing, actions, ref, onEditDone, replyTo, onSent, text)

    /**
     * For id 1, busy goes into state, error into second, onError into fifth and onRegistered into
     * sixth, swapped relative to the parameter order.
     */
    constructor(
        scope: CoroutineScope,
        busy: MutableState<*>,
        error: MutableState<*>,
        register: suspend (String) -> Any?,
        unitName: String,
        onRegistered: (String, Any?) -> Unit,
        onError: (String) -> Unit
    ) : this(1, scope, error, register, unitName, onError, onRegistered, busy)

    /**
     * For id 3, onDone goes into fourth, reason into fifth and row into sixth, while busy again
     * takes the state slot.
     */
    constructor(
        scope: CoroutineScope,
        busy: MutableState<*>,
        error: MutableState<*>,
        settle: suspend (ParcelPendingRow, Any?) -> Any?,
        row: ParcelPendingRow,
        onDone: () -> Unit,
        reason: MutableState<*>
    ) : this(3, scope, error, settle, onDone, reason, row, busy)

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (lambdaId) {
            0 -> {
                val textState = state as MutableState<Any?>
                // The text is trimmed first, so an input of only whitespace counts as empty, and
                // neither branch below runs.
                val text = (textState.value as String).trim()
                val actions = second as ThreadActions
                val ref = third as ThreadRef
                val editing = first as MessageUi?
                if (text.length > 0 && editing != null) {
                    if (text != editing.text) {
                        actions.edit(ref, editing.localId, text)
                    }
                    (fourth as () -> Unit)()
                } else if (text.length > 0) {
                    // A new message carries the optional replyTo id; the field is then cleared,
                    // and onSent is called.
                    actions.send(ref, Draft.Text(text, fifth as Long?))
                    textState.value = ""
                    (sixth as () -> Unit)()
                }
            }
            1 -> {
                val busy = state as MutableState<Any?>
                // Busy is set and the error cleared synchronously, before the coroutine starts, so
                // the UI shows both changes at once.
                busy.value = true
                val error = second as MutableState<Any?>
                error.value = null
                val unitName = fourth as String
                val onRegistered = sixth as (String, Any?) -> Unit
                val onError = fifth as (String) -> Unit
                val register = third as suspend (String) -> Any?
                (first as CoroutineScope).launch {
                    try {
                        // onRegistered gets the unit name together with whatever register
                        // returned; if register throws, it is not called.
                        onRegistered(unitName, register(unitName))
                    } catch (e: Exception) {
                        // A null exception message becomes an empty string, which is stored as the
                        // error and passed to onError.
                        val message = e.message.orEmpty()
                        error.value = message
                        onError(message)
                    } finally {
                        // The finally block clears busy whether registration succeeded or threw.
                        busy.value = false
                    }
                }
            }
            2 -> {
                val app = state.value as String
                val unitId = (fourth as MutableState<*>).value as String
                val photoState = sixth as MutableState<Any?>
                val photo = photoState.value as CapturedPhoto?
                val name = app.trim().take(80)
                var draft: PorterDraft? = null
                // A draft is built only when the name and unitId are both non-empty and the
                // expected stay is non-null; the name fills both the visitor name and the company,
                // and the document number is empty.
                if (name.length != 0 && unitId.length != 0) {
                    val minutes = first as ExpectedStay.Minutes?
                    if (minutes != null) {
                        draft = PorterDraft(
                            PersonType.Visit,
                            DocType.Rut,
                            "",
                            name,
                            unitId,
                            visitKind = VisitKind.Delivery,
                            company = name,
                            expectedStay = minutes,
                            photo = photo
                        )
                    }
                }
                if (draft != null) {
                    // The photo state is cleared before the draft is handed on, so the photo is
                    // attached to this visit only.
                    photoState.value = null
                    (second as (PorterDraft) -> Unit)(draft)
                } else if (third as String? == "Falta depto") {
                    (fifth as MutableState<Any?>).value = true
                }
            }
            else -> {
                val busy = state as MutableState<Any?>
                busy.value = true
                val error = second as MutableState<Any?>
                error.value = null
                val row = sixth as ParcelPendingRow
                val reason = fifth as MutableState<*>
                val settle = third as suspend (ParcelPendingRow, Any?) -> Any?
                val onDone = fourth as () -> Unit
                (first as CoroutineScope).launch {
                    try {
                        // reason.value is read when the coroutine runs, not at click time; onDone
                        // runs only when settle returns without throwing, and a failure stores its
                        // message, or an empty string, as the error.
                        settle(row, reason.value)
                        onDone()
                    } catch (e: Exception) {
                        error.value = e.message.orEmpty()
                    } finally {
                        busy.value = false
                    }
                }
            }
        }
    }
}
