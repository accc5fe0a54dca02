/*
 * Provides the field labels for the vehicle entry form, plus two slots. The slots take their
 * bodies from instances on `EncomiendaRouteKt$PadIcon$2` instead of inline lambdas. Each field is
 * built once with the object.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.material3.Text

object `ComposableSingletons$VehicleEntryKt` {
  /**
   * Label for the licence plate field.
   */
  @JvmField
  public val `lambda$1069683064`: ComposableLambdaImpl =
      ComposableLambdaImpl(1069683064, @Composable {
      Text(text = "Patente")
      }, false)


  @JvmField
  public val `_lambda$_577428350`: ComposableLambdaImpl =
      ComposableLambdaImpl(-577428350, @Composable {
      Text(text = "Conductor")
      }, false)


  /**
   * The label says "(opcional)", so the RUT field is presented as optional.
   */
  @JvmField
  public val `_lambda$_1465465887`: ComposableLambdaImpl =
      ComposableLambdaImpl(-1465465887, @Composable {
      Text(text = "RUT (opcional)")
      }, false)


  /**
   * Uses the prebuilt `EncomiendaRouteKt$PadIcon$2`.INSTANCE as its body rather than a lambda
   * written here.
   */
  @JvmField
  public val `lambda$1941463872`: ComposableLambdaImpl =
      ComposableLambdaImpl(1941463872, `EncomiendaRouteKt$PadIcon$2`.INSTANCE, false)


  /**
   * Same wrapping as above, but with the separate `INSTANCE$1` object.
   */
  @JvmField
  public val `lambda$793461716`: ComposableLambdaImpl =
      ComposableLambdaImpl(793461716, `EncomiendaRouteKt$PadIcon$2`.`INSTANCE$1`, false)


}
