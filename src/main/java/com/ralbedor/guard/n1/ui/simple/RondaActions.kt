package com.ralbedor.guard.n1.ui.simple

/**
 * Acciones del overlay de ronda.
 */
data class RondaActions(
  val start: () -> Unit,
  val loadOrder: () -> Unit,
  val scan: (String, String) -> Unit,
  val complete: () -> Unit,
  val toggleQr: (String) -> Unit,
  val toggleFormItem: (String, String) -> Unit,
  val confirmForm: () -> Unit,
  val cancelForm: () -> Unit,
)
