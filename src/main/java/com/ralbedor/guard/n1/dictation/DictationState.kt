/*
 * Lists the states a dictation can be in; only Listening and Failed carry data, the heard text
 * with a finishing flag, or the failure.
 */
package com.ralbedor.guard.n1.dictation

sealed interface DictationState {
    data object Idle : DictationState
    data object AskingPermission : DictationState
    data class Listening(val heard: String, val finishing: Boolean) : DictationState
    data object Done : DictationState
    data class Failed(val failure: DictationFailure) : DictationState
    data object PermissionDenied : DictationState
    data object Cut : DictationState
}
