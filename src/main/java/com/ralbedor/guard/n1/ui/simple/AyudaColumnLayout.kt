/*
 * Stacks the placeables from top to bottom at x 0, with spacing pixels between them.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.ui.layout.Placeable

internal class AyudaColumnLayout(
  private val spacing: Int,
  private val placeables: ArrayList<Placeable>,
) : (Placeable.PlacementScope) -> Unit {
  override fun invoke(scope: Placeable.PlacementScope) {
    var y = 0
    placeables.forEach { p ->
      with(scope) { p.placeRelative(x = 0, y = y) }
      // With heights 40 and 30 and spacing 8, the second child is placed at y 48.
      y += p.height + spacing
    }
  }
}
