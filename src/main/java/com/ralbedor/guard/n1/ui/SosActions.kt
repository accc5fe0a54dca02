package com.ralbedor.guard.n1.ui

/**
 * The answers the SOS panel can ask for, bundled.
 */
data class SosActions(
    /** Runs the countdown; the answer to "start". */
    val start: () -> Unit,
    /** Fires the alert for real; the answer to "send now". */
    val confirm: () -> Unit,
    /** Dismisses the sheet and stands down; the answer to "cancel". */
    val cancel: () -> Unit,
    /** Sends details the guard typed; the answer to "send details". */
    val sendDetails: (String) -> Unit,
    /** Calls Central; the answer to "call". */
    val callCentral: () -> Unit,
)
