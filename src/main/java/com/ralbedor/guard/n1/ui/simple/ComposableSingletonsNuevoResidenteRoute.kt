/*
 * Provides the field labels for the new-resident form. Each label is a no-argument composable,
 * created once and reused.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.material3.Text

object `ComposableSingletons$NuevoResidenteRouteKt` {
  /**
   * Label for the name field.
   */
  @JvmField
  public val `_lambda$_481849683`: ComposableLambdaImpl =
      ComposableLambdaImpl(-481849683, @Composable {
      Text(text = "Nombre")
      }, false)


  /**
   * Label for the email field ("Correo").
   */
  @JvmField
  public val `lambda$785919588`: ComposableLambdaImpl =
      ComposableLambdaImpl(785919588, @Composable {
      Text(text = "Correo")
      }, false)


  /**
   * Label for the department field ("Depto").
   */
  @JvmField
  public val `lambda$1438448827`: ComposableLambdaImpl =
      ComposableLambdaImpl(1438448827, @Composable {
      Text(text = "Depto")
      }, false)


}
