/*
 * Routes one two-argument function type to many unrelated actions, chosen by the integer kind,
 * with the receiver and both arguments cast to the types that action expects. Most kinds forward
 * to a method on MainActivity, DutyViewModel, ThreadsViewModel, GuardApiClient or a Compose view
 * and return Unit. A few carry their own logic: stamping a photo, posting a logbook note over
 * HTTP, storing thread drafts, ticking checklist answers and acknowledging resident SOS alerts.
 * Kinds 8, 13 and 17 take a Continuation as the second argument and may return the coroutine
 * suspension marker instead of a value. A kind paired with the wrong receiver or argument types
 * fails with ClassCastException only when invoked.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "INVISIBLE_SETTER")

package com.ralbedor.guard.n1.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.AndroidComposeView
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.DispatchDto
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.LogbookNoteCreateRequest
import com.ralbedor.guard.n1.api.LogbookNoteDto
import com.ralbedor.guard.n1.api.LogbookPatchRequest
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.asNetworkErr
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.evidence.PhotoStamp
import com.ralbedor.guard.n1.logbook.LogbookRow
import com.ralbedor.guard.n1.porter.HouseholdChange
import com.ralbedor.guard.n1.porter.PorterDraft
import com.ralbedor.guard.n1.postorder.ChecklistAnswer
import com.ralbedor.guard.n1.residentsos.ResidentSosAckState
import com.ralbedor.guard.n1.threads.ThreadRef
import com.ralbedor.guard.n1.time.TimeClaim
import java.time.Instant
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.update
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.internal.JsonElementMarker
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Two-argument callback that forwards to the member of [receiver] selected by [kind].
 * Suspend members receive the caller's continuation as the second argument.
 */
internal class MainActivityCallbacks(val kind: Int, val receiver: Any) : Function2<Any?, Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Kinds 0 through 20 are handled explicitly; every other value reaches the else branch,
        // which expects a JSON element marker as receiver.
        when (this.kind) {
            0 -> {
                (this.receiver as MainActivity).signIn(p1 as String, p2 as String)
                return Unit
            }
            1 -> {
                // Unlike the Unit-returning forwarders, this returns whatever the owner's focus
                // request yields.
                return (this.receiver as AndroidComposeView).onRequestFocusForOwner(p1 as FocusDirection?, p2 as Rect?)
            }
            2 -> {
                val src = p1 as Bitmap
                val stamp = p2 as PhotoStamp
                // The place is only printed when it is short enough to fit in the corner.
                var placeText: String? = null
                val place = stamp.place
                if (place != null) {
                    val trimmed = place.trim()
                    // For example "  Gate B  " trims to "Gate B" (6 chars) and is printed, while a
                    // 21-character place or a blank one is dropped and only the time line remains.
                    if (trimmed.length > 0 && trimmed.length <= 20) {
                        placeText = trimmed
                    }
                }
                // The list keeps the place first, so it is drawn above the time, which is
                // formatted in the stamp's own zone with PhotoStamp.CLOCK.
                val lines = listOfNotNull(placeText, Instant.ofEpochMilli(stamp.epochMs).atZone(stamp.zone).format(PhotoStamp.CLOCK))
                // Canvas can only draw on a mutable bitmap, so an immutable source is copied
                // (ARGB_8888 when it has no config); a mutable source is drawn on in place.
                val mutableCopy = if (src.isMutable) src else src.copy(src.config ?: Bitmap.Config.ARGB_8888, true)
                // Text size is 4.5% of the shorter side, floored at 14: a 1000x800 image gives
                // 800*0.045 = 36, while a 200x200 image gives 9 and is raised to 14.
                val textSize = Math.max(14.0f, Math.min(src.width, src.height) * 0.045f)
                // Flag 1 turns on anti-aliasing; the text is white, bold, right-aligned so the x
                // passed to drawText is its right edge, with a black shadow of radius 8% of the
                // text size.
                val paint = Paint(1)
                paint.color = -1
                paint.textSize = textSize
                paint.typeface = Typeface.create(Typeface.SANS_SERIF, 1)
                paint.textAlign = Paint.Align.RIGHT
                paint.setShadowLayer(textSize * 0.08f, 0.0f, 0.0f, -16777216)
                val padding = textSize * 0.4f
                val lineHeight = textSize * 1.2f
                val iterator = lines.iterator()
                if (iterator.hasNext()) {
                    var maxWidth = paint.measureText(iterator.next())
                    while (iterator.hasNext()) {
                        maxWidth = Math.max(maxWidth, paint.measureText(iterator.next()))
                    }
                    // With text size 36 (padding 14.4, line height 43.2) and two lines on an
                    // 800-pixel-high image, top = 800 - 28.8 - 86.4 = 684.8.
                    val top = (mutableCopy.height - (2 * padding)) - (lines.size * lineHeight)
                    val background = Paint()
                    background.color = Color.argb(150, 0, 0, 0)
                    val canvas = Canvas(mutableCopy)
                    // The alpha-150 black box runs from the widest line plus three paddings left
                    // of the right edge down to the bottom-right corner.
                    canvas.drawRect(mutableCopy.width - maxWidth - (3 * padding), top, mutableCopy.width.toFloat(), mutableCopy.height.toFloat(), background)
                    var i = 0
                    for (line in lines) {
                        // Baselines step down by line height from top plus padding, raised by a
                        // quarter of the text size; in the 36-pixel example the first line sits at
                        // 43.2 + 699.2 - 9 = 733.4 and ends 21.6 pixels from the right edge.
                        canvas.drawText(line, mutableCopy.width - (padding * 1.5f), (i + 1) * lineHeight + (top + padding) - (textSize * 0.25f), paint)
                        i++
                    }
                } else {
                    throw NoSuchElementException()
                }
                // The returned bitmap is src itself when src was mutable, so callers holding src
                // see the stamp too.
                return mutableCopy
            }
            3 -> {
                return (this.receiver as GuardApiClient).updateLogbookEntry(p1 as String, p2 as LogbookPatchRequest)
            }
            4 -> {
                val id = p1 as String
                val noteRequest = p2 as LogbookNoteCreateRequest
                val guardApiClient = this.receiver as GuardApiClient
                // The id goes into the path without encoding.
                val path = "/v1/logbook/" + id + "/notes"
                val json = guardApiClient.json
                val requestJson = json.encodeToString(LogbookNoteCreateRequest.serializer(), noteRequest)
                // Both 200 and 201 count as success; any other status becomes an ApiResult.Err.
                val okCodes = setOf(200, 201)
                val accessToken = guardApiClient.accessToken
                // A blank token yields a 401 error without any network call.
                if (accessToken.isBlank()) {
                    return ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
                }
                val builder = Request.Builder().url(guardApiClient.root + path)
                guardApiClient.applyAuth(builder)
                builder.header("Content-Type", "application/json")
                val request = builder.post(requestJson.toRequestBody(guardApiClient.media)).build()
                return try {
                    // use closes the response once the body has been read.
                    guardApiClient.client.newCall(request).execute().use { response ->
                        val code = response.code
                        // A missing body reads as an empty string, so a success status with no
                        // body fails decoding below and is reported through the catch.
                        val stringBody = response.body?.string() ?: ""
                        if (!okCodes.contains(code)) {
                            // An unparseable error body becomes null; errorMessage still receives
                            // the raw text and the status code.
                            val errorBody = runCatching { json.decodeFromString(ErrorBody.serializer(), stringBody) }.getOrNull()
                            var errorMessage = GuardApiClient.errorMessage(errorBody, stringBody, code)
                            if (code == 401 && !accessToken.isBlank()) {
                                // A 401 response triggers the client's unauthorized handler.
                                guardApiClient.onUnauthorized()
                            }
                            if (code == 401 || code == 403) {
                                errorMessage = "unauthorized/forbidden (fail closed): " + errorMessage
                            }
                            // Retry-After is parsed from the response header, while the error code
                            // and remaining attempts come from the parsed body when present.
                            ApiResult.Err(response.code, errorMessage, RetryAfter.seconds(response.header("Retry-After")), errorBody?.error, errorBody?.attemptsLeft)
                        } else {
                            ApiResult.Ok(json.decodeFromString(LogbookNoteDto.serializer(), stringBody))
                        }
                    }
                } catch (e: Exception) {
                    // Any exception here, including a success body that does not decode as
                    // LogbookNoteDto, is turned into an error by asNetworkErr.
                    asNetworkErr(e)
                }
            }
            5 -> {
                return (this.receiver as GuardApiClient).clockOut(p1 as String, p2 as TimeClaim?)
            }
            6 -> {
                (this.receiver as DutyViewModel).acceptDoorCheckin(p1 as String, p2 as PorterDraft)
                return Unit
            }
            7 -> {
                (this.receiver as DutyViewModel).rejectDoorCheckin(p1 as String, p2 as String)
                return Unit
            }
            8 -> {
                val householdChange = p1 as HouseholdChange
                val continuation = p2 as Continuation<Any?>
                val dutyViewModel = this.receiver as DutyViewModel
                val editHousehold: suspend () -> Any? = { dutyViewModel.editHousehold(householdChange) }
                // The block runs on the caller's continuation: it returns the result directly if
                // editHousehold completes, or the suspension marker if it suspends, with the
                // caller resumed later.
                return editHousehold.startCoroutineUninterceptedOrReturn(continuation)
            }
            9 -> {
                (this.receiver as ThreadsViewModel).openUnit.value = Pair(p1 as ThreadRef.Unit, p2 as String)
                return Unit
            }
            10 -> {
                (this.receiver as ThreadsViewModel).deleteForEveryone(p1 as ThreadRef, p2 as String)
                return Unit
            }
            11 -> {
                (this.receiver as ThreadsViewModel).hide(p1 as ThreadRef, p2 as String)
                return Unit
            }
            12 -> {
                val threadRef = p1 as ThreadRef
                val draftText = p2 as String
                val threadsViewModel = this.receiver as ThreadsViewModel
                // Drafts are keyed per account and thread, e.g. account "a1" and thread key "u7"
                // give "a1|u7".
                val key = threadsViewModel.accountId() + "|" + threadRef.key
                // A blank draft removes the stored entry.
                if (draftText.isBlank()) {
                    threadsViewModel.drafts.remove(key)
                } else {
                    threadsViewModel.drafts.put(key, draftText)
                }
                return Unit
            }
            13 -> {
                val todo = p1 as () -> Unit
                val continuation = p2 as Continuation<Any?>
                val dutyViewModel = this.receiver as DutyViewModel
                val shiftNote: suspend () -> Any? = {
                    val session = dutyViewModel._state.value.session
                    val serverSessionId = (session as? DutySession.Active)?.serverSessionId
                    if (serverSessionId == null) null else dutyViewModel.shiftNotes.shiftNote(serverSessionId, todo)
                }
                return shiftNote.startCoroutineUninterceptedOrReturn(continuation)
            }
            14 -> {
                (this.receiver as DutyViewModel).onScanPayload(p1 as String, p2 as Boolean)
                return Unit
            }
            15 -> {
                val itemId = p1 as String
                val ok = p2 as Boolean
                val dutyViewModel = this.receiver as DutyViewModel
                val state = dutyViewModel._state
                val checkpointActionForm = state.value.pendingActionForm
                // Without a pending action form the tap changes nothing.
                if (checkpointActionForm != null) {
                    state.update { current ->
                        val items = checkpointActionForm.items.map { answer ->
                            if (answer.itemId == itemId) {
                                // Only the matching answer's checked flag is replaced; its id,
                                // label, required flag and note are kept.
                                ChecklistAnswer(answer.itemId, answer.label, answer.required, ok, answer.note)
                            } else {
                                answer
                            }
                        }
                        current.copy(pendingActionForm = checkpointActionForm.copy(items = items))
                    }
                }
                return Unit
            }
            16 -> {
                (this.receiver as DutyViewModel).readIdCardOnline(p1 as ByteArray, p2 as (Any?) -> Unit)
                return Unit
            }
            17 -> {
                val name = p1 as String
                val continuation = p2 as Continuation<Any?>
                val dutyViewModel = this.receiver as DutyViewModel
                val createUnit: suspend () -> Any? = { dutyViewModel.createUnit(name) }
                return createUnit.startCoroutineUninterceptedOrReturn(continuation)
            }
            18 -> {
                (this.receiver as DutyViewModel).sendDispatch(p1 as DispatchDto, p2 as String, null, null)
                return Unit
            }
            19 -> {
                (this.receiver as DutyViewModel).editLogbookEntry(p1 as LogbookRow, p2 as String)
                return Unit
            }
            20 -> {
                val dispatchId = p1 as String
                val ackAction = p2 as String
                val dutyViewModel = this.receiver as DutyViewModel
                val state = dutyViewModel._state
                val alert = state.value.residentSosOnDuty.firstOrNull { it.dispatchId == dispatchId }
                // An acknowledgement is sent only when the alert exists, is Confirmed, and the
                // action is one of RESIDENT_SOS_ACTIONS; otherwise the call does nothing.
                if (alert != null && alert.ackState == ResidentSosAckState.Confirmed && DutyViewModel.RESIDENT_SOS_ACTIONS.contains(ackAction)) {
                    // Fall back to a dispatch built from the alert when the list doesn't hold it yet.
                    val item = state.value.dispatches.firstOrNull { it.id == dispatchId }
                        ?: DispatchDto(
                            id = alert.dispatchId,
                            incidentId = alert.incidentId,
                            siteId = alert.siteId,
                            title = alert.title,
                            instructions = alert.instructions,
                            status = alert.serverStatus,
                        )
                    // The dispatch from the list is preferred, so its current fields are used over
                    // those copied from the alert.
                    dutyViewModel.sendDispatch(item, ackAction, null, null)
                }
                return Unit
            }
            else -> {
                val descriptor = p1 as SerialDescriptor
                val index = (p2 as Number).toInt()
                val marker = this.receiver as JsonElementMarker
                // An element counts as an unmarked null only when it is required and its own
                // descriptor is nullable; an optional nullable element gives false.
                val unmarkedNull = !descriptor.isElementOptional(index) && descriptor.getElementDescriptor(index).isNullable
                marker.isUnmarkedNull = unmarkedNull
                // The same flag is stored on the marker and returned to the caller.
                return unmarkedNull
            }
        }
    }
}
