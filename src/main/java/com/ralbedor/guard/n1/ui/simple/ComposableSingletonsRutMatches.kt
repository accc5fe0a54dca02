/*
 * Holds one shared composable that draws a trailing chevron in a row slot.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.res.painterResource
import cl.safedipro.guardia.R

object `ComposableSingletons$RutMatchesKt` {
  /**
   * Ignores the RowScope and draws the chevron-right icon. The icon is tinted onSurfaceVariant and
   * has no content description, so it is decorative.
   */
  @JvmField
  public val `lambda$21190554`: ComposableLambdaImpl =
      ComposableLambdaImpl(21190554, @Composable { _: RowScope ->
      Icon(
      painter = painterResource(id = R.drawable.ic_chevron_right),
      contentDescription = null,
      tint = MaterialTheme.colorScheme.onSurfaceVariant
      )
      }, false)


}
