/*
 * Supplies the shared composables for the residents page: the search placeholder, the search icon,
 * and two item renderers that both draw a MesonRow. One renders authorized visits and the other
 * renders summary triples. Each row gets a test tag, so UI tests can find it by id or by category.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.porter.AuthorizedVisit
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.timeOfDay

object `ComposableSingletons$ResidentesPageKt` {
  /**
   * Placeholder text for searching by department, name or licence plate ("patente").
   */
  @JvmField
  public val `_lambda$_1211337408`: ComposableLambdaImpl =
      ComposableLambdaImpl(-1211337408, @Composable {
      Text(text = "Depto, nombre o patente")
      }, false)


  /**
   * Decorative search icon with no content description.
   */
  @JvmField
  public val `_lambda$_1367317950`: ComposableLambdaImpl =
      ComposableLambdaImpl(-1367317950, @Composable {
      Icon(
      painter = painterResource(id = R.drawable.ic_search),
      contentDescription = null
      )
      }, false)


  /**
   * Renders an authorized visit as a frequent-category MesonRow titled with the visitor's name.
   */
  @JvmField
  public val `lambda$893263015`: ComposableLambdaImpl =
      ComposableLambdaImpl(893263015, @Composable { visit: AuthorizedVisit ->
      val hasta = visit.validUntil.timeOfDay(zone = ChileTime.ZONE)
      // When timeOfDay yields "18:00", the subtitle is "Invitación · hasta 18:00". When it yields
      // null, the null is dropped and the subtitle is just "Invitación".
      val subtitle = listOfNotNull("Invitación", hasta?.let { "hasta $it" }).joinToString(" · ")
      // The tag embeds the visit id, so an id of 42 gives "ficha-autorizado-42".
      MesonRow(
      category = Categoria.FRECUENTE,
      nombre = visit.visitorName,
      subtitle = subtitle,
      modifier = Modifier.testTag(tag = "ficha-autorizado-${visit.id}"))
      }, false)


  /**
   * The triple holds category, name and subtitle in that order. The tag depends only on the
   * category: ENCOMIENDA gives "ficha-ahora-encomiendas" and any other category gives
   * "ficha-ahora-dentro".
   */
  @JvmField
  public val `lambda$1740877665`: ComposableLambdaImpl =
      ComposableLambdaImpl(1740877665, @Composable { row: Triple<Categoria, String, String> ->
      MesonRow(
      category = row.first,
      nombre = row.second,
      subtitle = row.third,
      modifier = Modifier.testTag(
      tag = if (row.first ==
      Categoria.ENCOMIENDA)
      "ficha-ahora-encomiendas"
      else
      "ficha-ahora-dentro"))
      }, false)


}
