/*
 * Delegates the dispatch inbox fetch to the view model's api client.
 */
package com.ralbedor.guard.n1.ui

internal suspend fun DutyViewModel.getDispatchInbox() = api.getDispatchInbox()
