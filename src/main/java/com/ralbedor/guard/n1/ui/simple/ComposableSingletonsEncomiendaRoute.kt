/*
 * Collects the shared composables for the parcel screens. Two are item renderers: one receives a
 * ParcelServerRow and one receives a ParcelDeskGroup, and each passes its item straight to the
 * matching row composable. The rest are fixed labels and a search icon for the department search
 * and the form fields. Each field is created once with the object and reused.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.res.painterResource
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.parcel.ParcelDeskGroup
import com.ralbedor.guard.n1.parcel.ParcelServerRow

object `ComposableSingletons$EncomiendaRouteKt` {
  /**
   * Item renderer that hands each ParcelServerRow unchanged to ParcelHistoryRow.
   */
  @JvmField
  public val `lambda$34539607`: ComposableLambdaImpl =
      ComposableLambdaImpl(34539607, @Composable { row: ParcelServerRow ->
      ParcelHistoryRow(row = row)
      }, false)


  /**
   * Placeholder text for the department search field.
   */
  @JvmField
  public val `_lambda$_1168516420`: ComposableLambdaImpl =
      ComposableLambdaImpl(-1168516420, @Composable {
      Text(text = "Buscar depto")
      }, false)


  /**
   * Search icon with no content description, so screen readers skip it.
   */
  @JvmField
  public val `lambda$1131148154`: ComposableLambdaImpl =
      ComposableLambdaImpl(1131148154, @Composable {
      Icon(
      painter = painterResource(id = R.drawable.ic_search),
      contentDescription = null
      )
      }, false)


  /**
   * Passes the group together with the fixed positional arguments false and null to DeskGroupRow.
   * Their meaning comes from DeskGroupRow's parameter order, so reordering that signature changes
   * what this renders.
   */
  @JvmField
  public val `_lambda$_1939638571`: ComposableLambdaImpl =
      ComposableLambdaImpl(-1939638571, @Composable { group: ParcelDeskGroup ->
      DeskGroupRow(
      group,
      false,
      null)
      }, false)


  /**
   * Fixed label "RUT" for the recipient identification field.
   */
  @JvmField
  public val `lambda$1858783441`: ComposableLambdaImpl =
      ComposableLambdaImpl(1858783441, @Composable {
      Text(text = "RUT")
      }, false)


  @JvmField
  public val `lambda$1568724346`: ComposableLambdaImpl =
      ComposableLambdaImpl(1568724346, @Composable {
      Text(text = "Nombre")
      }, false)


  /**
   * Fixed label "Observación", with no parameters.
   */
  @JvmField
  public val `_lambda$_88281895`: ComposableLambdaImpl =
      ComposableLambdaImpl(-88281895, @Composable {
      Text(text = "Observación")
      }, false)


  /**
   * Fixed label "Motivo", with no parameters.
   */
  @JvmField
  public val `_lambda$_1696880106`: ComposableLambdaImpl =
      ComposableLambdaImpl(-1696880106, @Composable {
      Text(text = "Motivo")
      }, false)


}
