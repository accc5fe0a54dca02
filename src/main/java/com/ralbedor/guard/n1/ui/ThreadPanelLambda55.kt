/*
 * Holds either a voice-note play/pause toggle or a parcel-registration action behind one
 * no-argument callback. Each constructor sets classId (0 for the voice player, 1 for the parcel)
 * and fills only its own group of lateinit fields, and invoke() branches on classId, so each
 * branch reads only the fields its constructor set. The voice branch works through shared Compose
 * state holders for the player, the playing flag, the rate and the position. The parcel branch
 * copies draft values into state, finds the unit's household and hands a ParcelReceiveDraft to the
 * porter actions.
 */
package com.ralbedor.guard.n1.ui

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import com.google.android.gms.internal.mlkit_vision_common.zzlc
import com.ralbedor.guard.n1.parcel.CourierDraft
import com.ralbedor.guard.n1.parcel.ParcelReceiveDraft
import com.ralbedor.guard.n1.parcel.ParcelUiState
import com.ralbedor.guard.n1.porter.SiteUnit
import com.ralbedor.guard.n1.threads.ThreadRef
import com.ralbedor.guard.n1.ui.simple.GateActions
import com.ralbedor.guard.n1.ui.simple.MesonLambda2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Botón play/pausa de la nota de voz, o registro de un paquete recibido en portería. */
internal class ThreadPanelLambda55 : () -> Unit {
    /**
     * Selects the invoke() branch: 0 means voice playback, and any non-zero value, such as the 1
     * set by the parcel constructor, means parcel registration.
     */
    private val classId: Int

    /**
     * Voice-branch fields, assigned only by the second constructor; reading one of them on an
     * instance built by the first constructor throws UninitializedPropertyAccessException.
     */
    private lateinit var scope: CoroutineScope
    private lateinit var playerState: MutableState<MediaPlayer?>
    private lateinit var playingState: MutableState<Boolean>
    private lateinit var rateState: androidx.compose.runtime.MutableFloatState
    private lateinit var actions: ThreadActions
    private lateinit var ref: ThreadRef
    private lateinit var text: String
    private lateinit var cursorState: MutableState<String?>
    private lateinit var positionState: androidx.compose.runtime.MutableLongState

    /**
     * Parcel-branch fields, assigned only by the first constructor.
     */
    private lateinit var siteUnit: SiteUnit
    private lateinit var parcelState: ParcelUiState
    private lateinit var dutyState: DutyUiState
    private lateinit var gateActions: GateActions
    private lateinit var courierDraft: CourierDraft
    private lateinit var pendingState: MutableState<String>
    private lateinit var labelState: MutableState<String>
    private lateinit var recipientNameState: MutableState<String>
    private lateinit var recipientDetailState: MutableState<String>

    constructor(
        siteUnit: SiteUnit,
        parcelState: ParcelUiState,
        dutyState: DutyUiState,
        gateActions: GateActions,
        courierDraft: CourierDraft,
        pendingState: MutableState<String>,
        labelState: MutableState<String>,
        recipientNameState: MutableState<String>,
        recipientDetailState: MutableState<String>,
    ) {
        classId = 1
        this.siteUnit = siteUnit
        this.parcelState = parcelState
        this.dutyState = dutyState
        this.gateActions = gateActions
        this.courierDraft = courierDraft
        this.pendingState = pendingState
        this.labelState = labelState
        this.recipientNameState = recipientNameState
        this.recipientDetailState = recipientDetailState
    }

    constructor(
        scope: CoroutineScope,
        playerState: MutableState<MediaPlayer?>,
        playingState: MutableState<Boolean>,
        rateState: androidx.compose.runtime.MutableFloatState,
        actions: ThreadActions,
        ref: ThreadRef,
        text: String,
        cursorState: MutableState<String?>,
        positionState: androidx.compose.runtime.MutableLongState,
    ) {
        classId = 0
        this.scope = scope
        this.playerState = playerState
        this.playingState = playingState
        this.rateState = rateState
        this.actions = actions
        this.ref = ref
        this.text = text
        this.cursorState = cursorState
        this.positionState = positionState
    }

    override fun invoke() {
        when (classId) {
            0 -> {
                val player = playerState.value
                val current = player
                // Three cases: no player yet, or a player that is not playing, takes the start
                // path; a player that exists and is playing is paused in the else branch.
                if (current == null || !playingState.value) {
                    if (current != null) {
                        // Applies the current rate value to the existing player before start(),
                        // then marks it as playing.
                        voicePlayerApplyRate(rateState, current)
                        current.start()
                        playingState.value = true
                    } else {
                        // With no player yet, all the shared states go to VoicePlayerBlock in the
                        // coroutine scope; this path does not set playingState itself.
                        scope.launch(
                            block = VoicePlayerBlock(actions, ref, text, cursorState, playingState, positionState, playerState, rateState),
                        )
                    }
                } else {
                    current.pause()
                    playingState.value = false
                }
            }
            else -> {
                pendingState.value = parcelState.pending.joinToString("\u0001", transform = MesonLambda2(7))
                labelState.value = siteUnit.label
                val id = siteUnit.id
                // Personas del hogar de la unidad; lista vacía si la unidad no figura.
                val people = dutyState.porter.household.firstOrNull { it.unitId == id }?.people ?: emptyList()
                val porteria = gateActions.porteria
                // Builds the recipient from the typed name and detail plus the unit's people, so a
                // unit missing from the household list passes an empty list.
                val recipient = zzlc.recipientDraft(recipientNameState.value, recipientDetailState.value, people)
                // Registers the parcel under the unit id, with the courier draft and that
                // recipient.
                porteria.registerParcel(ParcelReceiveDraft(id, courierDraft, recipient))
            }
        }
    }
}
