/*
 * Holds two composable lambdas as fields of one object, so each is built once when the object
 * loads and the same instance is reused wherever it is passed.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.foundation.layout.ColumnScope
import cl.safedipro.guardia.R

object `ComposableSingletons$AvisosPageKt` {
  /**
   * Renders a notice text as a NoticeRow with the bell icon.
   */
  @JvmField
  public val `lambda$1684491889`: ComposableLambdaImpl =
      ComposableLambdaImpl(1684491889, @Composable { text: String ->
      NoticeRow(iconRes = R.drawable.ic_bell, text = text)
      }, false)


  /**
   * Accepts a ColumnScope and draws nothing.
   */
  @JvmField
  public val `lambda$1191676645`: ComposableLambdaImpl =
      ComposableLambdaImpl(1191676645, @Composable { _: ColumnScope -> }, false)


}
