/*
 * Holds the shared composables for the report screen: the optional detail label and a slot that
 * shows PreparedSpark.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.material3.Text
import com.ralbedor.guard.n1.ui.PreparedSpark

object `ComposableSingletons$ReportarRouteKt` {
  // Instance is created but not stored.
  init {
      ComposableLambdaImpl(-191905871, @Composable { _: ColumnScope -> }, false)
  }


  /**
   * Label that marks the detail field as optional.
   */
  @JvmField
  public val `_lambda$_583735028`: ComposableLambdaImpl =
      ComposableLambdaImpl(-583735028, @Composable {
      Text(text = "Detalle · opcional")
      }, false)


  /**
   * Renders PreparedSpark with its default arguments, since nothing is passed in.
   */
  @JvmField
  public val `_lambda$_662212386`: ComposableLambdaImpl =
      ComposableLambdaImpl(-662212386, @Composable {
      PreparedSpark()
      }, false)


}
