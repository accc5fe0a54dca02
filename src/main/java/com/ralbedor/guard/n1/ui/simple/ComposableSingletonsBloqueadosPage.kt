/*
 * Provides a shared search label and a shared search icon for the blocked list's search field.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.res.painterResource
import cl.safedipro.guardia.R

object `ComposableSingletons$BloqueadosPageKt` {
  /**
   * Shows the fixed label "Buscar". It takes no parameters, so it fits any slot that expects a
   * no-argument composable.
   */
  @JvmField
  public val `_lambda$_22828846`: ComposableLambdaImpl =
      ComposableLambdaImpl(-22828846, @Composable {
      Text(text = "Buscar")
      }, false)


  /**
   * The content description is null, so accessibility services treat the search icon as
   * decorative.
   */
  @JvmField
  public val `_lambda$_1346007792`: ComposableLambdaImpl =
      ComposableLambdaImpl(-1346007792, @Composable {
      Icon(
      painter = painterResource(id = R.drawable.ic_search),
      contentDescription = null
      )
      }, false)


}
