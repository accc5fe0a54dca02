package com.ralbedor.guard.n1.assistant

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.session.GuardCredentialStore
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AssistantViewModel(app: Application) : AndroidViewModel(app) {
    // The bearer is read at each call, so a renewed session is used.
    private val repo = AssistantRepository({ GuardApiClient(ApiEndpoints.base, GuardCredentialStore.get(app).accessToken()) })
    val newId: () -> String = { UUID.randomUUID().toString() }
    private val _state = MutableStateFlow<AssistantUi>(AssistantUi.Hidden)

    val state: StateFlow<AssistantUi> = _state.asStateFlow()

    private var again: (() -> Unit)? = null

    // The single in-flight call (ask / save).
    private var job: Job? = null

    private fun step(): AssistantStep? = (_state.value as? AssistantUi.Shown)?.step

    fun step(step: AssistantStep) {
        // Does nothing while the panel is Hidden, so a result that arrives after the panel hides
        // is dropped.
        _state.update { ui -> (ui as? AssistantUi.Shown)?.copy(step = step) ?: ui }
    }

    private fun offer(): AssistantOffer? = (_state.value as? AssistantUi.Shown)?.offer

    fun actions() = AssistantActions(
        this::refresh,
        this::tap,
        this::note,
        this::sendNote,
        this::edit,
        this::save,
        this::retry,
        this::back)

    /**
     * Recompute the offer.
     *
     *  - No offer                      → the panel hides.
     *  - A Note or an unsaved Drafted  → keep that step and swap the new offer in.
     *  - Anything else                 → show the panel with the buttons.
     */
    fun refresh() {
        viewModelScope.launch {
            val offer = repo.offer()
            _state.update { current ->
                when {
                    offer == null -> AssistantUi.Hidden
                    // Keeps a Note or an unsaved Drafted step so what the guard is writing or
                    // editing stays on screen; only the offer is replaced.
                    current is AssistantUi.Shown &&
                        (current.step is AssistantStep.Note ||
                            (current.step is AssistantStep.Drafted &&
                                !current.step.saved)) ->
                        current.copy(offer = offer)

                    else -> AssistantUi.Shown(offer, AssistantStep.Buttons)
                }
            }
        }
    }

    fun ask(button: QuickButton, note: String?, clientTurnId: String) {
        // Without an offer there is no provider, so nothing is asked.
        val provider = offer()?.provider ?: return
        step(AssistantStep.Asking(button.label))
        job = viewModelScope.launch {
            when (val outcome = repo.ask(button, note, clientTurnId, provider)) {
                is TurnOutcome.Answer -> {
                    val draft = outcome.draft
                    step(
                        if (draft != null) AssistantStep.Drafted(draft, draft.text, false, false)
                        else AssistantStep.Answer(button.label, outcome.text))
                }

                is TurnOutcome.Failed -> {
                    // A turn the server admitted is retried under a fresh id so it counts as a new
                    // turn; one it never admitted keeps its id.
                    again = { ask(button, note, if (outcome.admitted) newId() else clientTurnId) }
                    step(AssistantStep.Problem(button.label, outcome.problem))
                }
            }
        }
    }

    fun save() {
        val drafted = step() as? AssistantStep.Drafted ?: return
        // Ignores a second tap while a save is running, a draft already saved, and blank text.
        if (drafted.saving || drafted.saved || drafted.text.isBlank()) return
        step(drafted.copy(saving = true))
        job = viewModelScope.launch {
            when (val outcome = repo.save(drafted.draft, drafted.text)) {
                SaveOutcome.Saved -> step(drafted.copy(saving = false, saved = true))

                is SaveOutcome.Failed -> {
                    // The problem is shown under the label of the logbook-draft button, if offered.
                    val label = offer()?.buttons?.filterIsInstance<QuickButton>()?.firstOrNull { it.id == DRAFT_LOGBOOK }?.label ?: ""
                    // The step is put back to the captured Drafted, with saving still false,
                    // before save() runs, because save() returns at once unless the current step
                    // is a Drafted that is not saving.
                    again = {
                        step(drafted)
                        save()
                    }
                    step(AssistantStep.Problem(label, outcome.problem))
                }
            }
        }
    }

    /** The logbook-draft button asks for a note first; any other button is asked at once. */
    fun tap(button: QuickButton) {
        if (button.id == DRAFT_LOGBOOK) step(AssistantStep.Note("")) else ask(button, null, newId())
    }

    fun note(text: String) {
        if (step() is AssistantStep.Note) step(AssistantStep.Note(text))
    }

    /** Asks the logbook-draft button with the note written. */
    fun sendNote() {
        val note = (step() as? AssistantStep.Note)?.text?.takeIf { it.isNotBlank() } ?: return
        val button = offer()?.buttons?.filterIsInstance<QuickButton>()?.firstOrNull { it.id == DRAFT_LOGBOOK } ?: return
        ask(button, note, newId())
    }

    /** Edits the draft's text while it is neither saving nor saved. */
    fun edit(text: String) {
        val drafted = step() as? AssistantStep.Drafted ?: return
        if (!drafted.saving && !drafted.saved) step(drafted.copy(text = text))
    }

    fun retry() {
        again?.invoke()
    }

    /** Drops what is running and goes back to the buttons. */
    fun back() {
        job?.cancel()
        again = null
        step(AssistantStep.Buttons)
    }

    companion object {
        /** The quick action that drafts a logbook entry from a note. */
        const val DRAFT_LOGBOOK = "draft_logbook"
    }
}
