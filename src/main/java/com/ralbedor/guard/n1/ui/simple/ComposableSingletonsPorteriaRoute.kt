/*
 * Holds the shared composables for the porter screen: the search placeholder and the renderer for
 * each day-log row.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import com.ralbedor.guard.n1.porter.PorterDayRow
import com.ralbedor.guard.n1.ui.GuardSpace

object `ComposableSingletons$PorteriaRouteKt` {
  // Instance is created but not stored.
  init {
      ComposableLambdaImpl(1694472159, @Composable { _: ColumnScope -> }, false)
  }


  /**
   * Placeholder text for the search field.
   */
  @JvmField
  public val `_lambda$_1808909148`: ComposableLambdaImpl =
      ComposableLambdaImpl(-1808909148, @Composable {
      Text(text = "Buscar nombre, RUT o patente")
      }, false)


  /**
   * Renders each PorterDayRow through DayRow with GuardSpace.lg horizontal and GuardSpace.md
   * vertical padding. The history screen reuses DayRow without this padding.
   */
  @JvmField
  public val `lambda$386013974`: ComposableLambdaImpl =
      ComposableLambdaImpl(386013974, @Composable { row: PorterDayRow ->
      DayRow(
      row = row,
      modifier = Modifier.padding(horizontal = GuardSpace.lg, vertical = GuardSpace.md))
      }, false)


}
