/*
 * Holds one shared composable that accepts a RowScope and draws nothing.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.foundation.layout.RowScope

object `ComposableSingletons$TaskHeaderKt` {
  @JvmField
  public val `_lambda$_1111610698`: ComposableLambdaImpl =
      ComposableLambdaImpl(-1111610698, @Composable { _: RowScope -> }, false)


}
