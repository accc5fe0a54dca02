package com.ralbedor.guard.n1.outbox

/**
 * Sealed, so a when over photo outcomes must handle Done, Failed and FileGone.
 */
sealed interface PhotoStep
