/*
 * Composable content lambda whose first argument is ignored, switching on classId. Id 0 renders
 * one chip for each ContextChip, and any other id renders a MesonCard over the whole chip list
 * with a fixed content lambda. Both branches skip to the group end when the changed-flag test
 * matches and the composer is skipping, so nothing is emitted on those passes.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.ComposerImpl

import com.ralbedor.guard.n1.ui.simple.`ComposableSingletons$TurnoMesonKt`
import com.ralbedor.guard.n1.ui.simple.MesonCard
import com.ralbedor.guard.n1.ui.simple.StatusChip as SimpleStatusChip

import java.util.ArrayList

/**
 * The chips list is read again on each recomposition, so changes to it show up only when this
 * lambda runs again.
 */
class DutyBandChipsLambda(
    private val classId: Int,
    private val chips: ArrayList<ContextChip>,
) : (Any, ComposerImpl, Int) -> Unit {
    override fun invoke(
        p1: Any,
        composer: ComposerImpl,
        changed: Int,
    ) {
        when (classId) {
            0 -> {
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // An empty list emits nothing. Each chip opens its own replace group, with one
                    // key for chips with an icon and another for chips without one, so a chip
                    // gaining or losing its icon gets a fresh group instead of reusing the other
                    // shape.
                    for (c in chips) {
                        val ic = c.icon
                        when {
                            ic != null -> {
                                composer.startReplaceGroup(-1249329652)
                                // The imported StatusChip takes the icon, while the branch below
                                // uses this package's StatusChip, which has no icon parameter.
                                SimpleStatusChip(
                                    c.text,
                                    ic,
                                    c.tone,
                                    null,
                                    composer,
                                    0,
                                    8,
                                )
                            }

                            else -> {
                                composer.startReplaceGroup(-1249328250)
                                StatusChip(
                                    c.text,
                                    c.tone,
                                    null,
                                    composer,
                                    0,
                                    4,
                                )
                            }
                        }

                        // A single close inside the loop matches whichever group the branch
                        // opened; moving it into one branch would leave the groups unbalanced.
                        composer.endReplaceGroup()
                    }
                }
                Unit
            }
            else -> {
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    MesonCard(
                        chips,
                        null,
                        `ComposableSingletons$TurnoMesonKt`.`_lambda$_576960579`,
                        composer,
                        384,
                        2,
                    )
                }
                Unit
            }
        }
    }
}
