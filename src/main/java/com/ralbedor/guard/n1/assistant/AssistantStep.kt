package com.ralbedor.guard.n1.assistant

/** The assistant's current step on the screen. */
sealed interface AssistantStep {
    /** The user sees the buttons and has chosen nothing. */
    data object Buttons : AssistantStep

    /** A button was chosen and its answer is still pending. */
    data class Asking(val label: String) : AssistantStep

    /** The answer for the chosen button. */
    data class Answer(val label: String, val text: String) : AssistantStep

    /** A note to show to the user. */
    data class Note(val text: String) : AssistantStep

    /** A problem, shown under the chosen button's label. */
    data class Problem(val label: String, val problem: AssistantProblem) : AssistantStep

    /**
     * A logbook draft with its text. [saving] while it is being written down; [saved] once it is
     * written.
     */
    data class Drafted(
        val draft: LogbookDraft,
        val text: String,
        val saving: Boolean,
        val saved: Boolean,
    ) : AssistantStep
}
