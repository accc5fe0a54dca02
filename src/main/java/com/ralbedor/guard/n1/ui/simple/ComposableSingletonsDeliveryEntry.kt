/*
 * Holds one shared composable that shows the fixed question "¿Cuál app?" as text.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.material3.Text

object `ComposableSingletons$DeliveryEntryKt` {
  @JvmField
  public val `_lambda$_1254225202`: ComposableLambdaImpl =
      ComposableLambdaImpl(-1254225202, @Composable {
      Text(text = "¿Cuál app?")
      }, false)


}
