package com.ralbedor.guard.n1.outbox

/** The photo step succeeded; mediaId identifies the uploaded media. */
data class Done(val mediaId: String) : PhotoStep
