/*
 * True only when visible, with a profile, and onboarding done.
 */
package com.ralbedor.guard.n1.ui

internal fun isSosReady(
    screenVisible: Boolean,
    sessionProfile: String?,
    onboardingDone: Boolean,
): Boolean = screenVisible && sessionProfile != null && onboardingDone
