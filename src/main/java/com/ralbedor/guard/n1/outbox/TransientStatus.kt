package com.ralbedor.guard.n1.outbox

/** No answer (-1), a timeout, throttling or a server error: the outboxes keep such a row to send again. */
internal fun isTransient(status: Int): Boolean = status == -1 || status == 408 || status == 429 || status in 500..599
