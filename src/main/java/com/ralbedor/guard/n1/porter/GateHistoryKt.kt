@file:JvmName("GateHistoryKt")

package com.ralbedor.guard.n1.porter

import java.time.format.DateTimeFormatter

/** Day/month format for timestamps. */
val DD_MM: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM")
