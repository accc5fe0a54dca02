/*
 * Holds the shared composables for the settings sheet: a logout confirmation title and an empty
 * slot.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.material3.Text

object `ComposableSingletons$SettingsSheetKt` {
  /**
   * Confirmation question shown before logging out.
   */
  @JvmField
  public val `_lambda$_1585101680`: ComposableLambdaImpl =
      ComposableLambdaImpl(-1585101680, @Composable {
      Text(text = "¿Cerrar sesión?")
      }, false)


  /**
   * Takes no parameters and draws nothing.
   */
  @JvmField
  public val `_lambda$_522620609`: ComposableLambdaImpl =
      ComposableLambdaImpl(-522620609, @Composable { }, false)


}
