/*
 * Holds one shared composable that shows the fixed label "Nombre" for the parcel recipient field.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.material3.Text

object `ComposableSingletons$EncomiendaRecipientKt` {
  @JvmField
  public val `lambda$191413137`: ComposableLambdaImpl =
      ComposableLambdaImpl(191413137, @Composable {
      Text(text = "Nombre")
      }, false)


}
