/*
 * Each class wraps one UI step as a callable object that keeps its state holders and callbacks
 * from construction and acts only when invoked, so it reads state values at call time. Most of
 * them write Compose state and hand collected values to a callback in a fixed order. The RUT
 * action keeps the previous text, the caret range and the displayed text equal, and drops the
 * document photo. StartForegroundTask instead reaches into WorkManager's foreground updater and
 * processor to move a running work item to the foreground and then sends its notification to the
 * foreground service.
 */
package com.ralbedor.guard.n1.ui

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.ui.text.TextRange
import androidx.core.content.ContextCompat
import androidx.work.ForegroundInfo
import androidx.work.Logger
import androidx.work.impl.Processor
import androidx.work.impl.foreground.SystemForegroundDispatcher
import androidx.work.impl.foreground.SystemForegroundService
import androidx.work.impl.model.generationalId
import androidx.work.impl.utils.WakeLocks
import androidx.work.impl.utils.WorkForegroundUpdater
import com.ralbedor.guard.n1.api.DispatchDto
import com.ralbedor.guard.n1.porter.HouseholdChange
import com.ralbedor.guard.n1.porter.HouseholdFields
import com.ralbedor.guard.n1.porter.HouseholdOp
import com.ralbedor.guard.n1.porter.HouseholdUnit
import com.ralbedor.guard.n1.porter.OnlineIdPhoto
import com.ralbedor.guard.n1.porter.PorterInsideRow
import com.ralbedor.guard.n1.porter.Rut
import com.ralbedor.guard.n1.resident.ResidentRequestDraft
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.simple.EditKind
import com.ralbedor.guard.n1.ui.simple.`EncomiendaRoute$typeDigit`
import com.ralbedor.guard.n1.ui.simple.GatePage
import com.ralbedor.guard.n1.ui.simple.GateShortcut
import com.ralbedor.guard.n1.ui.simple.ItemEditor
import java.time.LocalTime
import java.util.UUID

/** Agrega una `K` (dígito verificador) al final del RUT, lo reenmascara y deja el cursor al final. */
class VisitFormAction(
    private val previousState: MutableState<String>,
    private val rangeState: MutableState<TextRange>,
    private val displayState: MutableState<String>,
    private val photoState: MutableState<OnlineIdPhoto>,
) : () -> Unit {
    override fun invoke() {
        // The appended K is re-masked together with the existing value, so the mask is recomputed
        // over the whole RUT rather than just appended to.
        val s = Rut.asYouType(previousState.value + "K")
        previousState.value = s
        // The caret is collapsed at the end of the new masked text, so typing continues after the
        // K.
        rangeState.value = TextRange(s.length)
        displayState.value = s
        // El RUT cambió → la foto ya tomada quedó obsoleta.
        photoState.value = photoState.value.dropped()
    }
}

/** Pasa el trabajo al primer plano y avisa al servicio con la notificación. */
class StartForegroundTask(
    private val updater: WorkForegroundUpdater,
    private val id: UUID,
    private val info: ForegroundInfo,
    private val context: Context,
) : () -> Void? {
    override fun invoke(): Void? {
        val workSpecId = id.toString()
        // The work spec is looked up by the UUID's string form, which is the key the DAO uses
        // here.
        val workSpec = updater.mWorkSpecDao.getWorkSpec(workSpecId)
        // Missing or already finished work cannot be moved to the foreground, so the call fails
        // before any processor state is touched.
        if (workSpec == null || workSpec.state.isFinished) {
            throw IllegalStateException(
                "Calls to setForegroundAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result."
            )
        }
        val processor = updater.mForegroundProcessor
        // All processor map and wake-lock changes happen under the processor's own lock, so they
        // cannot interleave with other processor operations.
        synchronized(processor.mLock) {
            Logger.get().info(Processor.TAG, "Moving WorkSpec ($workSpecId) to the foreground")
            // The work is moved only if it is still in the enqueued map; if it is absent, the
            // block does nothing, but the notify intent below is still sent.
            val wrapper = processor.mEnqueuedWorkMap.remove(workSpecId)
            if (wrapper != null) {
                // Only one foreground wake lock is created and acquired, and later calls reuse it
                // while the field stays set.
                if (processor.mForegroundLock == null) {
                    val lock = WakeLocks.newWakeLock(processor.mAppContext, "ProcessorForegroundLck")
                    processor.mForegroundLock = lock
                    lock.acquire()
                }
                processor.mForegroundWorkMap[workSpecId] = wrapper
                val intent = SystemForegroundDispatcher.createStartForegroundIntent(
                    processor.mAppContext,
                    wrapper.workSpec.generationalId(),
                    info,
                )
                // The dispatcher intent carries the generational id and the foreground info.
                processor.mAppContext.startForegroundService(intent)
            }
        }
        // The second intent gives the service the notification id, service type, notification
        // object and the id split into spec id and generation.
        val workId = workSpec.generationalId()
        val intent = Intent(context, SystemForegroundService::class.java)
        intent.action = "ACTION_NOTIFY"
        intent.putExtra("KEY_NOTIFICATION_ID", info.mNotificationId)
        intent.putExtra("KEY_FOREGROUND_SERVICE_TYPE", info.mForegroundServiceType)
        intent.putExtra("KEY_NOTIFICATION", info.mNotification)
        intent.putExtra("KEY_WORKSPEC_ID", workId.workSpecId)
        intent.putExtra("KEY_GENERATION", workId.generation)
        context.startService(intent)
        // Void has no instances, so the only possible return is null.
        return null
    }
}

/** Envía el despacho con el segundo valor del par y el texto ingresado. */
class DispatchSubmitAction<T>(
    private val textState: MutableState<String>,
    private val onSubmit: (DispatchDto, T, String) -> Unit,
    private val dto: DispatchDto,
    private val pair: Pair<*, T>,
) : () -> Unit {
    override fun invoke() {
        // The text is read when the action runs, not when it is built. The first element of the
        // pair is never used.
        val value = textState.value
        onSubmit(dto, pair.second, value)
    }
}

/** Cierra los diálogos, dispara y confirma el SOS y lo marca activo. */
class SosConfirmAction(
    private val dialogState: MutableState<Boolean>,
    private val sheetState: MutableState<Boolean>,
    private val activeState: MutableState<Boolean>,
    private val actions: SosActions,
) : () -> Unit {
    override fun invoke() {
        // Both dialogs close before the SOS calls run.
        dialogState.value = false
        sheetState.value = false
        actions.start()
        // start runs before confirm. If either throws, activeState is left unchanged because it is
        // set only after both return.
        actions.confirm()
        activeState.value = true
    }
}

/** Abre el escáner si hay permiso de cámara; si no, pide el permiso. */
class CameraScanAction(
    private val resultState: MutableState<String?>,
    private val scannerState: MutableState<Boolean>,
    private val permissionRequestState: MutableState<Boolean>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The previous scan result is cleared on both branches, whether the scanner opens or
        // permission is requested.
        resultState.value = null
        if (ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            scannerState.value = true
        } else {
            permissionRequestState.value = true
        }
    }
}

/** Marca el envío y entrega los dos textos. */
class SubmitPairAction(
    private val submittedState: MutableState<Boolean>,
    private val firstState: MutableState<String>,
    private val secondState: MutableState<String>,
    private val onSubmit: (String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The submitted flag is set before the callback runs, so the callback already sees it as
        // true.
        submittedState.value = true
        onSubmit(firstState.value, secondState.value)
    }
}

/** Abre el selector de hora, partiendo de la hora siguiente en la zona de Chile. */
class StayTimePickerAction(
    private val menuState: MutableState<Boolean>,
    private val context: Context,
    private val onPicked: (LocalTime) -> Unit,
    private val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        menuState.value = false
        // LocalTime wraps past midnight. At 23:40 the next hour is 00:40, and the dialog opens at
        // 0:00 because the minutes are fixed to 0 below.
        val time = LocalTime.now(ChileTime.ZONE).plusHours(1L)
        val listener = StayTimeSetListener(onDone, onPicked)
        // The final true selects the 24-hour picker view.
        TimePickerDialog(context, listener, time.hour, 0, true).show()
    }
}

/** Guarda el valor solo si cambió (si no, entrega null) y cierra. */
class SaveIfChangedAction(
    private val onSave: (String?) -> Unit,
    private val edited: String?,
    private val original: String?,
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // An unchanged value is reported as null. A null edited value also arrives as null,
        // whatever the original was.
        onSave(if (edited != original) edited else null)
        // The close callback always runs after the save callback.
        onClose()
    }
}

/** Teclea el dígito "0". */
class DigitZeroAction(
    private val firstState: MutableState<String>,
    private val secondState: MutableState<String>,
    private val thirdState: MutableState<String>,
    private val digits: ArrayList<String>,
) : () -> Unit {
    override fun invoke() {
        // The typed "0" is passed with the digit list and the three text states to the shared
        // typing routine.
        `EncomiendaRoute$typeDigit`(digits, firstState, secondState, thirdState, "0")
    }
}

/** Envía la solicitud del residente con los tres campos. */
class ResidentSubmitAction(
    private val firstState: MutableState<String>,
    private val secondState: MutableState<String>,
    private val thirdState: MutableState<String>,
    private val actions: PorteriaActions,
) : () -> Unit {
    override fun invoke() {
        // The three fields go into the draft in the order first, second, third.
        actions.submitResident(ResidentRequestDraft(firstState.value, secondState.value, thirdState.value))
    }
}

/** Vuelve al paso RUT de la entrada; si había un atajo activo, lo descarta y cuenta el cambio. */
class EntryRestartAction(
    private val shortcutState: MutableState<GateShortcut?>,
    private val counterState: ParcelableSnapshotMutableIntState,
    private val stepState: MutableState<EntryStep>,
    private val pageState: MutableState<GatePage>,
) : () -> Unit {
    override fun invoke() {
        // The counter only goes up when a shortcut was active. With counter 3 and a shortcut set,
        // it becomes 4 and the shortcut null; a second call leaves 4.
        if (shortcutState.value != null) {
            counterState.intValue = counterState.intValue + 1
            shortcutState.value = null
        }
        // The step and page are reset on every call, whether or not a shortcut was set.
        stepState.value = EntryStep.Rut
        pageState.value = GatePage.Entry
    }
}

/** Limpia la selección y el texto y entrega la clave de la fila. */
class InsideRowAction(
    private val onRow: (String) -> Unit,
    private val row: PorterInsideRow,
    private val selectedState: MutableState<PorterInsideRow?>,
    private val noteState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The selection and note are cleared before the callback, and the row key was captured
        // when the action was built.
        selectedState.value = null
        noteState.value = ""
        onRow(row.key)
    }
}

/** Arma el cambio del hogar a partir del editor, si hay campos. */
class HouseholdChangeAction(
    private val fields: HouseholdFields?,
    private val onChange: (HouseholdChange) -> Unit,
    private val editor: ItemEditor,
    private val op: HouseholdOp,
) : () -> Unit {
    override fun invoke() {
        // With null fields the action does nothing and the callback is not called.
        if (fields != null) {
            // The unit id, item id and current value come from the editor; op and fields come from
            // construction.
            onChange(HouseholdChange(editor.unitId, op, editor.itemId, fields, editor.current))
        }
    }
}

/** Abre el editor de un elemento de la unidad. */
class HouseholdEditAction(
    private val onEdit: (ItemEditor) -> Unit,
    private val unit: HouseholdUnit,
    private val kind: EditKind,
    private val itemId: String?,
) : () -> Unit {
    override fun invoke() {
        // itemId may be null and is passed to the editor unchanged.
        onEdit(ItemEditor(unit.unitId, kind, itemId))
    }
}
