/*
 * Holds one shared composable that shows the fixed validation message "No válido".
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.material3.Text

object `ComposableSingletons$ResidenteEditarKt` {
  @JvmField
  public val `lambda$1790000474`: ComposableLambdaImpl =
      ComposableLambdaImpl(1790000474, @Composable {
      Text(text = "No válido")
      }, false)


}
