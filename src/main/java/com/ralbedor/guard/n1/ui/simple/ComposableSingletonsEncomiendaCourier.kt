/*
 * Keeps the shared composables for the courier step of a parcel entry. Three of them are plain
 * field labels: "Empresa", "RUT" and "Nombre". The fourth is a full row for a courier who would
 * not identify themselves. Every field is built once when the object loads, and the same instance
 * is reused on every composition.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace

object `ComposableSingletons$EncomiendaCourierKt` {
  /**
   * Fixed label "Empresa", with no parameters.
   */
  @JvmField
  public val `lambda$531654791`: ComposableLambdaImpl =
      ComposableLambdaImpl(531654791, @Composable {
      Text(text = "Empresa")
      }, false)


  @JvmField
  public val `lambda$239268966`: ComposableLambdaImpl =
      ComposableLambdaImpl(239268966, @Composable {
      Text(text = "RUT")
      }, false)


  @JvmField
  public val `lambda$2106684175`: ComposableLambdaImpl =
      ComposableLambdaImpl(2106684175, @Composable {
      Text(text = "Nombre")
      }, false)


  /**
   * Draws a warning icon followed by the title "No quiso identificarse" in one horizontal row.
   */
  @JvmField
  public val `_lambda$_1815401317`: ComposableLambdaImpl =
      ComposableLambdaImpl(-1815401317, @Composable {
      // The row fills the width and is at least GuardSize.touch tall, so it stays a full touch
      // target. It has GuardSpace.md padding on both sides and a GuardSpace.sm gap between icon
      // and text.
      Row(
      modifier = Modifier.fillMaxWidth().heightIn(min = GuardSize.touch).padding(horizontal = GuardSpace.md),
      horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
      verticalAlignment = Alignment.CenterVertically
      ) {
      // The padding of 0.dp adds no space, so the row's spacing alone sets the icon's position.
      Icon(
      painter = painterResource(id = R.drawable.ic_warning_filled),
      contentDescription = null,
      modifier = Modifier.padding(0.dp)
      )
      // titleMedium is used so the text matches the weight of other row titles.
      Text(
      text = "No quiso identificarse",
      style = MaterialTheme.typography.titleMedium
      )
      }
      }, false)


}
