/*
 * Returns its argument unchanged, usable wherever a suspending Boolean predicate is expected.
 */
package com.ralbedor.guard.n1.ui

internal suspend fun whileScreenStartedPredicate(it: Boolean): Boolean = it
