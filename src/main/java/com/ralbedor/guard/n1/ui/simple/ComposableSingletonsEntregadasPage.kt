/*
 * Holds the empty-state content for the delivered list. It shows a left tile beside the text "Sin
 * entregas" inside a column slot.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import com.ralbedor.guard.n1.ui.GuardSpace

object `ComposableSingletons$EntregadasPageKt` {
  /**
   * Ignores the ColumnScope and lays out a single row that is centred vertically, with
   * GuardSpace.md between its children.
   */
  @JvmField
  public val `lambda$1437883310`: ComposableLambdaImpl =
      ComposableLambdaImpl(1437883310, @Composable { _: ColumnScope ->
      Row(
      horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
      verticalAlignment = Alignment.CenterVertically
      ) {
      // LeftTile comes first, so the tile sits to the left of the message.
      LeftTile()
      Text(
      text = "Sin entregas",
      style = MaterialTheme.typography.titleMedium
      )
      }
      }, false)


}
