package com.ralbedor.guard.n1.assistant

/** What one turn with the assistant came to. */
sealed interface TurnOutcome {
    /** The assistant answered — `text` is the answer as words, [draft] a proposal or null. */
    data class Answer(val text: String, val draft: LogbookDraft?) : TurnOutcome

    /** The turn ended without an answer. */
    data class Failed(val problem: AssistantProblem, val admitted: Boolean) : TurnOutcome
}
