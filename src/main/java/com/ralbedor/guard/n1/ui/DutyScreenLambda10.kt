/*
 * Runs many small UI callbacks through one Function1 object. The private constructor stores a case
 * selector and three captured values, and invoke uses the selector to pick a body that casts p1
 * and the captures to the types it needs. The bodies update Compose state, drive camera focus, run
 * bound SQLite statements, register a power receiver, clock in, or post a call signal. Each public
 * constructor maps its arguments onto capture0..capture2 in its own order, so a case reads the
 * right value only if it was built with the matching constructor.
 */
package com.ralbedor.guard.n1.ui

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.MeteringPointFactory
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.geometry.Offset
import androidx.core.content.ContextCompat
import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.google.android.gms.common.api.internal.zabx
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.CallSignalDto
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.FaceEnrollWire
import com.ralbedor.guard.n1.api.FaceProofWire
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.asNetworkErr
import com.ralbedor.guard.n1.duty.GeoPoint
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.face.FaceAttachment
import com.ralbedor.guard.n1.porter.EntryGaps
import com.ralbedor.guard.n1.porter.HistoryAsk
import com.ralbedor.guard.n1.porter.HistorySpan
import com.ralbedor.guard.n1.porter.PorteriaViewModel
import com.ralbedor.guard.n1.porter.UnitFilter
import com.ralbedor.guard.n1.threads.MessageUi
import com.ralbedor.guard.n1.threads.ThreadUi
import com.ralbedor.guard.n1.ui.simple.Picking
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URLEncoder
import java.time.LocalDate
import kotlinx.serialization.json.JsonElement

// Shared callback object: classId selects which captured lambda body runs, capture0..2 hold its captures.
class DutyScreenLambda10 private constructor(
    private val classId: Int,
    private val capture0: Any?,
    private val capture1: Any?,
    private val capture2: Any?,
) : Function1<Any?, Any?> {

    /**
     * Builds case 0 with capture0 = state, capture1 = counter and capture2 = place.
     */
    constructor(state: MutableState<*>, counter: MutableIntState, place: MutableState<*>) :
        this(0, state, counter, place)

    /**
     * Always builds case 8, storing query in capture0, onPick in capture1 and index in capture2,
     * which is the order case 8 reads them in.
     */
    constructor(index: UnitFilter.Index, query: MutableState<*>, onPick: Function1<*, *>) :
        this(8, query, onPick, index)

    /**
     * Puts state in capture0, value in capture1 and other in capture2.
     */
    constructor(value: Any?, state: MutableState<*>, other: MutableState<*>, classId: Int) :
        this(classId, state, value, other)

    /**
     * Swaps the last two arguments: second goes to capture1 and first goes to capture2.
     */
    constructor(first: Any?, second: Any?, state: MutableState<*>, classId: Int) :
        this(classId, state, second, first)

    /**
     * Stores first, third and second in that order, so third becomes capture1.
     */
    constructor(first: Any?, second: Any?, third: Any?, classId: Int) :
        this(classId, first, third, second)

    /**
     * A classId of 0 to 11 selects a numbered case. Any other id falls to the date-picking body at
     * the end. The value of the chosen body is returned, and it is Unit for most cases.
     */
    override fun invoke(p1: Any?): Any? = when (classId) {
        0 -> {
        val next: Boolean = p1 as Boolean
        val used = capture0 as androidx.compose.runtime.MutableState<Boolean>
        used.value = next
        val tickId = capture1 as androidx.compose.runtime.MutableIntState
        // Adds one to the tick on every call, so for example 3 becomes 4, even when the flag is
        // set to the same value again.
        tickId.intValue = tickId.intValue + 1
        val at = capture2 as androidx.compose.runtime.MutableState<DutyPlace?>
        at.value = DutyPlace.Parcel
        Unit
    }
        // Returns the ApiResult from postSignal, so the caller gets the network outcome back.
        1 -> postSignal(p1 as GuardApiClient)
        2 -> {
        val view = capture1 as androidx.camera.view.PreviewView
        val boundCamera by capture0 as androidx.compose.runtime.State<Camera?>
        val tapOff = capture2 as (androidx.compose.runtime.MutableState<Offset?>)
        val offset = p1 as Offset
        val cam = boundCamera
        // The tap is ignored while no camera is bound, and the stored tap offset then keeps its
        // old value.
        if (cam != null) {
            tapOff.value = offset
            val mpf: MeteringPointFactory = view.meteringPointFactory
            // The factory turns view coordinates into a metering point, so the offset must be in
            // the preview view's coordinate space.
            val point = mpf.createPoint(offset.x, offset.y)
            val af = FocusMeteringAction.Builder(point).build()
            cam.cameraControl.startFocusAndMetering(af)
        }
        Unit
    }
        3 -> {
        val exactPlaceholder: String = capture2 as String
        val filter: MutableList<String> = capture1 as MutableList<String>
        val db: SQLiteConnection = p1 as SQLiteConnection
        val _stmt: SQLiteStatement = db.prepare(capture0 as String)
        try {
            // SQLite parameters are 1-based. Index 1 takes the placeholder, and the list items
            // follow from 2, so a list of three binds 2, 3 and 4.
            var _argIndex: Int = 1
            _stmt.bindText((_argIndex++), exactPlaceholder)
            for (_item: String in filter) {
                _stmt.bindText((_argIndex++), _item)
            }
            // Runs the statement once for its effect. This case returns Unit, not a row count.
            _stmt.step()
        }
         finally {
            _stmt.close()
        }
        Unit
    }
        4 -> {
        val exactPlaceholder: String = capture2 as String
        val filter: ArrayList<Number> = capture1 as ArrayList<Number>
        val db: SQLiteConnection = p1 as SQLiteConnection
        val _stmt: SQLiteStatement = db.prepare(capture0 as String)
        try {
            var _argIndex: Int = 1
            _stmt.bindText((_argIndex++), exactPlaceholder)
            for (_item: Number in filter) {
                _stmt.bindLong((_argIndex++), _item.toLong())
            }
            _stmt.step()
            // The changed-row count becomes this case's result.
            getTotalChangedRows(db)
        }
         finally {
            _stmt.close()
        }
    }
        5 -> {
        val visits: List<HouseholdUi.SchedulePart> = p1 as List<HouseholdUi.SchedulePart>
        val model = capture0 as PorteriaViewModel
        val events = model.localEvents
        // Uses an empty list when there is no household snapshot or it has no units.
        val people = model.householdSnapshot?.units.orEmpty()
        val todayKey = capture2 as String
        val nowText = capture1 as String
        val history = visits
        EntryGaps.rows(
            events,
            history,
            todayKey,
            nowText,
            people,
            { if (it.second == null) "snacks_bell" else "snacks_flag" },
        )
    }
        6 -> {
        val onGs = p1 as DisposableEffectScope
        val powerManager = capture1 as PowerManager
        val gsState = capture0 as MutableState<Boolean>
        // The receiver comes from the power manager and the flag state, and it is registered below
        // for both battery and power-save changes.
        val onBatteryChanged = zabx(powerManager, gsState)
        val powerFilter = IntentFilter()
        powerFilter.addAction(Intent.ACTION_BATTERY_CHANGED)
        powerFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        val context = capture2 as Context
        ContextCompat.registerReceiver(
            context,
            onBatteryChanged,
            powerFilter,
            /* flags = */ ContextCompat.RECEIVER_EXPORTED,
        )
        // Unregisters the same receiver instance when the effect leaves, and the onDispose result
        // is what this case returns.
        onGs.onDispose {
            context.unregisterReceiver(onBatteryChanged)
        }
    }
        7 -> {
        val photo: Pair<*, *>? = p1 as Pair<*, *>?
        val vm = capture0 as DutyViewModel
        val seam: GuardApiClient = vm.api
        val record = capture2 as EnterDutyRecord
        val location = GeoPoint(
            record.lat,
            record.lng,
        )
        // A null pair leaves both the photo data and the MIME type null.
        val photoBase64: String? = photo?.first as String?
        val photoMime: String? = photo?.second as String?
        val reason: FaceAttachment? = capture1 as FaceAttachment?
        val face: FaceProofWire? = reason?.face
        val enroll: FaceEnrollWire? = reason?.faceEnroll
        val decline: String? = reason?.faceUnavailable
        val res = seam
            .clockIn(
                record.siteId,
                location,
                record.shiftId,
                record.clientEventId,
                record.overrideReason,
                photoBase64,
                photoMime,
                record.overrideRequestId,
                face,
                enroll,
                decline,
            )
        res
    }
        8 -> {
        val typed: String = p1 as String
        val query = capture0 as MutableState<String>
        // The query text is updated on every keystroke, whether or not a unit gets picked.
        query.value = typed
        val index = capture2 as UnitFilter.Index
        // An exact match is only picked when no other unit also matches the typed key.
        val unit = index.exact(typed)?.takeIf { exact ->
            val key = EntryGaps.key(typed)
            val seen = index.keyed
            // Reads keyed and digits by the same index. Any other entry whose second contains the
            // key, or whose digits start with it, blocks the pick.
            val suspectIds = seen.indices.all {
                seen[it].first.id == exact.id || !seen[it].second.contains(key) && !index.digits[it].startsWith(key)
            }
            suspectIds
        }
        unit?.let {
            val onPick = capture1 as (String?) -> Unit
            onPick(unit.id)
        }
        Unit
    }
        9 -> {
        val emoji = p1 as String
        val tReact = capture0 as ThreadActions
        val th = capture2 as ThreadUi
        val msg = capture1 as MessageUi
        tReact.react(
            th.ref,
            msg.localId,
            emoji,
        )
        Unit
    }
        10 -> {
        val photo: CapturedPhoto = p1 as CapturedPhoto
        val old = capture0 as MutableState<CapturedPhoto?>
        // The replaced photo is handed on unless the same photo was taken again.
        old.value?.let { if (it == photo) null else it }
            ?.let { (capture1 as (CapturedPhoto) -> Unit).invoke(it) }
        // Stores the new photo only after the replaced one has been handed on.
        old.value = photo
        (capture2 as MutableState<Any?>).value = null
        Unit
    }
        11 -> {
        val go = p1 as Boolean
        // True clears the entered text to an empty string and raises the quit flag. False only
        // runs the stored callback.
        if (go) {
            val entered = capture0 as MutableState<String?>
            entered.value = ""
            val quit = capture2 as MutableState<Boolean>
            quit.value = true
        } else {
            (capture1 as (() -> Unit)).invoke()
        }
        Unit
    }
        else -> {
        val date: LocalDate = p1 as LocalDate
        val mode = capture0 as MutableState<Picking?>
        // Closes the picker before the history request is rebuilt for the chosen single day.
        mode.value = Picking.None
        val span = HistorySpan.Day(
            date,
        )
        val next = (capture1 as HistoryAsk).copy(span)
        val onAsk = capture2 as (HistoryAsk) -> Unit
        onAsk(next)
        Unit
    }
    }
    /**
     * Posts a call signal and returns Ok only on HTTP 204. Every other status, including other 2xx
     * codes, becomes an Err. The call uses execute, which blocks the calling thread.
     */
    private fun postSignal(client: GuardApiClient): ApiResult<Unit?> {
        val callId: String = capture0 as String
        val data: JsonElement = capture1 as JsonElement
        val signalType: String = capture2 as String
        // The call id is form-encoded as UTF-8 before it is placed into the path.
        val path = "/v1/calls/" + URLEncoder.encode(callId, Charsets.UTF_8.name()) + "/signal"
        val raw = CallSignalDto(signalType, data)
        val payload = client.json.encodeToString(CallSignalDto.Companion.serializer(), raw)
        val accessToken = client.accessToken
        // A blank token returns a 401 error without sending any request.
        if (accessToken.isBlank()) {
            return ApiResult.Err(
                401,
                "unauthorized: missing access token (fail closed)",
            )
        } else {
            val req = Request.Builder()
                .url(client.root + path)
                .also(client::applyAuth)
                .header("Content-Type", "application/json")
                .post(payload.toRequestBody(client.media))
                .build()
            val res: ApiResult<Unit?> = try {
                val response = client.client.newCall(req).execute()
                response.use {
                    val text = it.body?.string().orEmpty()
                    val status = it.code
                    // This return leaves postSignal directly from inside use, so res only ever
                    // holds the result from the catch block.
                    return if (status == 204) {
                        ApiResult.Ok(Unit)
                    } else {
                        // An error body that cannot be parsed gives a null err, and the message is
                        // then built from the raw text and the status.
                        val err = runCatching {
                            client.json.decodeFromString(ErrorBody.Companion.serializer(), text)
                        }.getOrNull()
                        var message = GuardApiClient.Companion.errorMessage(err, text, status)
                        if (status == 401 && accessToken.isNotBlank()) {
                            client.onUnauthorized()
                        }
                        if (status == 401 || status == 403) {
                            message = "unauthorized/forbidden (fail closed): $message"
                        }
                        // The Retry-After header is turned into seconds and carried in the error
                        // for the caller.
                        val wait = RetryAfter.seconds(it.header("Retry-After"))
                        ApiResult.Err(
                            it.code,
                            message,
                            wait,
                            err?.error,
                            err?.attemptsLeft,
                        )
                    }
                }
            } catch (e: Exception) {
                // Any exception while sending or reading is converted into a network error result
                // instead of being thrown.
                e.asNetworkErr()
            }
            return res
        }
    }
}
