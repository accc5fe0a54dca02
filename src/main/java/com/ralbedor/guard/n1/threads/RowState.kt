package com.ralbedor.guard.n1.threads

/** Delivery state of a stored message row, kept by name in `thread_messages.state`. */
enum class RowState { QUEUED, SENDING, SENT, REFUSED }
