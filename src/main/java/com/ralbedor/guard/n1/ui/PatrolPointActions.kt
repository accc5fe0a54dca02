package com.ralbedor.guard.n1.ui

/** Callbacks for the actions offered at a patrol point. */
internal data class PatrolPointActions(
    val mark: () -> Unit,
    val skip: () -> Unit,
    val submitReason: (String) -> Unit,
    val dismissReason: () -> Unit,
    val markFar: () -> Unit,
    val dismissFar: () -> Unit,
    val retryClose: () -> Unit,
    val closeAnyway: () -> Unit,
    val keepWalking: () -> Unit,
)
