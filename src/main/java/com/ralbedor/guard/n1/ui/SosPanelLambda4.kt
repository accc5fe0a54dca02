/*
 * Holds the arguments of one of two composable calls so that Compose can replay them when it
 * restarts that scope. On restart it receives the current composer and calls the composable again
 * with the values captured at construction.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import com.ralbedor.guard.n1.ui.simple.ConsignaReadButton

// Restarts SosNote (classId 0) or ConsignaReadButton (otherwise) on recomposition.
class SosPanelLambda4(
  private val active: Boolean,
  private val onDone: Any?,
  private val changed: Int,
  private val classId: Int,
) : Function2<Any?, Any?, Any?> {
  override fun invoke(p1: Any?, p2: Any?): Any? {
    val composer = p1 as ComposerImpl
    // The restart passes its own flags in p2, but the replayed call is built from the stored
    // changed value instead.
    p2 as Int
    when (classId) {
              0 -> {
                SosNote(
                  active,
                  onDone as String,
                  composer,
                  updateChangedFlags(changed or 1),
                )
                return Unit
              }
              else -> {
                ConsignaReadButton(
                  active,
                  onDone as () -> Unit,
                  composer,
                  updateChangedFlags(changed or 1),
                )
                return Unit
              }
            }
  }
}
