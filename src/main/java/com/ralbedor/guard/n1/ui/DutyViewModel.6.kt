package com.ralbedor.guard.n1.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.AuthMeResponse
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.face.FaceEvent
import com.ralbedor.guard.n1.face.FacePolicy
import com.ralbedor.guard.n1.face.FacePolicyCache
import com.ralbedor.guard.n1.face.FaceStatus
import com.ralbedor.guard.n1.patrol.PatrolSessionState
import com.ralbedor.guard.n1.postorder.CheckpointActionFormLogic
import com.ralbedor.guard.n1.session.GuardCredentialStore
import com.ralbedor.guard.n1.session.GuardProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DutyViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var credentials: GuardCredentialStore
    private lateinit var facePolicies: FacePolicyCache
    private val _state = MutableStateFlow(DutyUiState())
    val state: StateFlow<DutyUiState> = _state.asStateFlow()
    private val readSosCentralNow = MutableStateFlow(0)
    private var markingCheckpointId: String? = null

    private fun applyFacePolicy(profile: GuardProfile, result: ApiResult<AuthMeResponse>) {
        // Only trust a response that belongs to the signed-in guard account.
        val me = (result as? ApiResult.Ok)?.value
            ?.takeIf { it.role == "guard" }
            ?.takeIf { profile.accountId.isBlank() || (it.userId?.trim() ?: "") == profile.accountId }
            ?: return
        val wire = me.facePolicy
        val policy: FacePolicy = when {
            wire == null -> FacePolicy.Off
            // Any capture mode other than "aligned_crop", including a missing one, counts as
            // outdated.
            wire.capture != "aligned_crop" -> FacePolicy.Outdated
            else -> {
                // A missing or unknown face status maps to None.
                val status = when (me.face?.status) {
                    "active" -> FaceStatus.Active
                    "pending" -> FaceStatus.Pending
                    else -> FaceStatus.None
                }
                FacePolicy.On(wire.secondLook, status)
            }
        }
        val accountId = profile.accountId
        // With no account id the policy is still applied but not cached.
        if (!accountId.isBlank()) {
            // Cached per account as "outdated" or "on:<secondLook 0/1>:<status>"; Off clears the entry.
            val encoded = when (policy) {
                FacePolicy.Off -> null
                FacePolicy.Outdated -> "outdated"
                is FacePolicy.On -> "on:${if (policy.secondLook) 1 else 0}:${policy.status.name}"
            }
            val editor = facePolicies.prefs.edit()
            if (encoded == null) {
                editor.remove(accountId)
            } else {
                editor.putString(accountId, encoded)
            }
            editor.apply()
        }
        face(FaceEvent.Policy(policy))
    }

    private fun applySites(profile: GuardProfile, result: ApiResult<AuthMeResponse>): GuardProfile? {
        val me = (result as? ApiResult.Ok)?.value
            ?.takeIf { it.role == "guard" }
            ?.takeIf { profile.accountId.isBlank() || (it.userId?.trim() ?: "") == profile.accountId }
        if (result is ApiResult.Err) {
            // A 401 returns null. Other errors only flag the failed refresh and keep the current
            // profile.
            if (result.status == 401) return null
            _state.update { it.copy(sitesRefreshFailed = true) }
        } else if (me != null) {
            val activeSiteId = _state.value.takeIf { it.session != DutySession.Idle }?.site?.id
            val server = me.siteIds.filter { it.isNotBlank() }.distinct()
            // Keep the site of the running duty even if the server no longer lists it.
            val keep = activeSiteId?.takeIf { !it.isBlank() && it in profile.siteIds && it !in server }
            val siteIds = if (keep != null) server + keep else server
            val accountId = profile.accountId
            // Re-read the stored profile under the lock: if the account changed or signed out
            // while the request ran, nothing is written and null is returned.
            val updated: GuardProfile = synchronized(credentials) {
                val current = credentials._profile.value?.takeIf { it.accountId == accountId }
                when {
                    current == null -> null
                    // An unchanged site list skips the prefs write.
                    current.siteIds == siteIds -> current
                    else -> {
                        val editor = credentials.prefs.edit()
                        editor.putString("site_ids", siteIds.joinToString("\u001f"))
                        editor.apply()
                        current.copy(siteIds = siteIds).also { credentials._profile.value = it }
                    }
                }
            } ?: return null
            _state.update { it.copy(sitesRefreshFailed = false) }
            if (_state.value.sos.last?.centralRefused == true) {
                // The value itself is meaningless; each bump emits a new value, so a refused SOS
                // is read again after every successful refresh.
                readSosCentralNow.update { it + 1 }
            }
            return updated
        }
        return profile
    }

    private suspend fun beginCheckpointForm(payload: String, manualEntry: Boolean) {
        val route = ownedRoute()
        val patrol = _state.value.patrol
        if (route == null || patrol == null) {
            _state.update { it.copy(error = "No hay ronda activa") }
            return
        }
        if (patrol.state != PatrolSessionState.InProgress) {
            _state.update { it.copy(error = "La ronda no est\u00e1 en curso") }
            return
        }
        val checkpoint = route.findByPayload(payload)
        if (checkpoint == null) {
            _state.update { it.copy(error = "Punto no reconocido en esta ronda") }
            return
        }
        val id = checkpoint.id
        // Silently ignore a checkpoint that is already done or being marked, so repeated scans
        // cannot complete it twice.
        if (id in patrol.completedCheckpointIds || id == markingCheckpointId) return
        val expected = patrol.nextCheckpoint(route)
        // Order is enforced only while the patrol still reports a next checkpoint.
        if (expected != null && expected.id != id) {
            _state.update { it.copy(error = "Fuera de orden: esperado ${expected.name}, escaneado ${checkpoint.name}") }
            return
        }
        if (checkpoint.checklist.isNotEmpty()) {
            // Checkpoints with a checklist open the action form instead of completing right away.
            _state.update {
                it.copy(
                    error = null,
                    checkpointForm = CheckpointActionFormLogic.fromCheckpoint(checkpoint),
                    formCheckpoint = checkpoint,
                    formManualEntry = manualEntry,
                    formPayload = payload,
                    formPhoto = null,
                )
            }
            return
        }
        // Set before the suspending call so a second scan arriving meanwhile is rejected; the
        // finally block clears it even on failure or cancellation.
        markingCheckpointId = id
        try {
            // Checkpoints without a checklist still send the encoded answers of their empty form.
            val answersJson = CheckpointActionFormLogic.encodeAnswersJson(CheckpointActionFormLogic.fromCheckpoint(checkpoint))
            completeLocalCheckpoint(payload, manualEntry, answersJson, checkpoint, null)
        } finally {
            markingCheckpointId = null
        }
    }
}
