package com.ralbedor.guard.n1.outbox

/** The photo's source file no longer exists. */
data object FileGone : PhotoStep
