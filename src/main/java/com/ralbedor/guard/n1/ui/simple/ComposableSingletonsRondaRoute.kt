/*
 * Holds the shared composables for the round screen. One fills a row slot with AyudaTap. The other
 * fills a column slot with a route icon above the title "Recuperando ronda".
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.ui.GuardSize

object `ComposableSingletons$RondaRouteKt` {
  /**
   * Ignores the RowScope and calls AyudaTap with all three arguments null.
   */
  @JvmField
  public val `_lambda$_797035040`: ComposableLambdaImpl =
      ComposableLambdaImpl(-797035040, @Composable { _: RowScope ->
      AyudaTap(null, null, null)
      }, false)


  /**
   * The icon is sized to GuardSize.iconButton and tinted with the primary colour. The Text below
   * it stacks underneath in the column.
   */
  @JvmField
  public val `_lambda$_92239508`: ComposableLambdaImpl =
      ComposableLambdaImpl(-92239508, @Composable { _: ColumnScope ->
      Icon(
      painter = painterResource(id = R.drawable.ic_route),
      contentDescription = null,
      modifier = Modifier.size(size = GuardSize.iconButton),
      tint = MaterialTheme.colorScheme.primary
      )
      // The text is centred so it lines up under the icon. It uses headlineSmall.
      Text(
      text = "Recuperando ronda",
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.headlineSmall
      )
      }, false)


}
