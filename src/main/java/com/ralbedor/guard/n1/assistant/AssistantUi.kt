package com.ralbedor.guard.n1.assistant

/** What is on the screen. */
sealed interface AssistantUi {
    /** Nothing is shown. */
    data object Hidden : AssistantUi

    /** The offer is shown, together with the current step. */
    data class Shown(val offer: AssistantOffer, val step: AssistantStep) : AssistantUi
}
