package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/** `{ ticket, expiresAt }`: ticket para el canal de eventos. */
@Serializable
data class EventsTicketDto(
  val ticket: String,
  val expiresAt: String? = null,
)
