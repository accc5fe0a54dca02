/*
 * Holds one shared composable that shows the fixed label "Nota de entrega".
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.material3.Text

object `ComposableSingletons$InicioRouteKt` {
  @JvmField
  public val `lambda$2034944529`: ComposableLambdaImpl =
      ComposableLambdaImpl(2034944529, @Composable {
      Text(text = "Nota de entrega")
      }, false)


}
