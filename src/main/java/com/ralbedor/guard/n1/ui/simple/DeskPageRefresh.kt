/*
 * Runs the given refresh callback once from a suspending context.
 */
package com.ralbedor.guard.n1.ui.simple

internal suspend fun deskPageRefresh(onRefresh: () -> Unit) {
    onRefresh()
}
