package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.face.FaceEffect
import com.ralbedor.guard.n1.face.FaceEvent
import com.ralbedor.guard.n1.face.faceGate
import com.ralbedor.guard.n1.face.overlay
import kotlinx.coroutines.flow.update

/**
 * Moves the clock-in face gate on by [event], shows what it asks to draw, and carries out its
 * effects: an override offer is kept with its face payload, a proof is remembered and sent with
 * its record, and a stale policy is read again.
 */
internal fun DutyViewModel.face(event: FaceEvent) {
    val step = faceGate(faceGate, event)
    faceGate = step.state
    _state.update { it.copy(faceOverlay = step.state.overlay()) }
    step.effects.forEach { effect ->
        when (effect) {
            is FaceEffect.Offer -> {
                offeredRecord = effect.record
                offeredFace = effect.payload
                _state.update { it.copy(overrideAsk = OverrideAsk.Offered(effect.why)) }
            }
            FaceEffect.ReloadPolicy -> credentials.profile.value?.let { loadSessionSite(it) }
            is FaceEffect.Send -> if (rememberFace(effect.record, effect.payload)) postEnterDuty(effect.record)
        }
    }
}
