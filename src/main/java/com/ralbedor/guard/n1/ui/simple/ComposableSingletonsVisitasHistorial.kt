/*
 * Holds the shared composables for the visit history. One renders each day row through DayRow, and
 * two others wrap prebuilt `EncomiendaRouteKt$PadIcon$2` instances.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambdaImpl
import com.ralbedor.guard.n1.porter.PorterDayRow

object `ComposableSingletons$VisitasHistorialKt` {
  /**
   * Calls DayRow with only the row, so it uses DayRow's default modifier and has none of the
   * porter screen's padding.
   */
  @JvmField
  public val `lambda$506956120`: ComposableLambdaImpl =
      ComposableLambdaImpl(506956120, @Composable { row: PorterDayRow ->
      DayRow(row = row)
      }, false)


  /**
   * Its body is `INSTANCE$2` of `EncomiendaRouteKt$PadIcon$2`.
   */
  @JvmField
  public val `_lambda$_1533121890`: ComposableLambdaImpl =
      ComposableLambdaImpl(-1533121890, `EncomiendaRouteKt$PadIcon$2`.`INSTANCE$2`, false)


  /**
   * Its body is `INSTANCE$3` of `EncomiendaRouteKt$PadIcon$2`.
   */
  @JvmField
  public val `lambda$1945798176`: ComposableLambdaImpl =
      ComposableLambdaImpl(1945798176, `EncomiendaRouteKt$PadIcon$2`.`INSTANCE$3`, false)


}
