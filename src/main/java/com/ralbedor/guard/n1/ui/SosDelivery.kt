package com.ralbedor.guard.n1.ui

/** Where one SOS send stands: on its way, answered, queued on the phone, refused, or not saved. */
enum class SosDelivery { Sending, Received, DeliveredFromQueue, Queued, Refused, NotSaved }
