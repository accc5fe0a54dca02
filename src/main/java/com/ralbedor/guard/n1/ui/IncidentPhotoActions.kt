/*
 * Incident photo callbacks. Each one does nothing by default, except removeAll, which defaults to
 * the given remove.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.evidence.CapturedPhoto

data class IncidentPhotoActions(
  val open: () -> Unit = {},
  val captured: (CapturedPhoto) -> Unit = {},
  val close: (String?) -> Unit = {},
  val remove: () -> Unit = {},
  val addMore: () -> Unit = {},
  val removeMore: (Int) -> Unit = {},
  val removeAll: () -> Unit = remove,
)
