/*
 * Holds the shared composables for the shift desk: an item renderer for upcoming shifts and a
 * label.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.material3.Text

object `ComposableSingletons$TurnoMesonKt` {
  /**
   * Passes each ProximoTurno unchanged to ProximoRow.
   */
  @JvmField
  public val `_lambda$_576960579`: ComposableLambdaImpl =
      ComposableLambdaImpl(-576960579, @Composable { t: ProximoTurno -> ProximoRow(turno = t) }, false)

  /**
   * Fixed label "Nota de entrega".
   */
  @JvmField
  public val `lambda$1956991922`: ComposableLambdaImpl =
      ComposableLambdaImpl(1956991922, @Composable {
      Text(text = "Nota de entrega")
      }, false)


}
