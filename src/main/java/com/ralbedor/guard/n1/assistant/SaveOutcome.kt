package com.ralbedor.guard.n1.assistant

/** How confirming a drafted logbook entry ended. */
sealed interface SaveOutcome {
    data object Saved : SaveOutcome

    /** Not saved: the [problem] to show, and whether the draft is gone and must be redrafted. */
    data class Failed(val problem: AssistantProblem, val redraft: Boolean) : SaveOutcome
}
