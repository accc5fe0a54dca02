package com.ralbedor.guard.n1.outbox

/** Thrown for a permanent server refusal of a media step. */
class MediaRejectedException(message: String) : Exception(message)
