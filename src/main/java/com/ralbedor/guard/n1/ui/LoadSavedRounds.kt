/*
 * Reads a site's saved rounds, turning any thrown failure into null.
 */
package com.ralbedor.guard.n1.ui

suspend fun loadSavedRounds(model: DutyViewModel, account: String, siteId: String) =
  runCatching { model.siteRounds.read(account, siteId) }.getOrNull()
