package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.NeverEqualPolicy
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.ralbedor.guard.n1.map.MapLayer

/**
 * Estado local del mapa de la ronda: la capa y el flag "expandido".
 */
public class RoundMapUi
  /**
   * Java callers may omit trailing arguments and get the Satellite layer, not expanded.
   */
  @JvmOverloads
  constructor(
    layer: MapLayer = MapLayer.Satellite,
    expanded: Boolean = false,
  ) {
    // NeverEqualPolicy notifies readers on every assignment, even when the same layer or expanded
    // value is written again.
    public var layer: MapLayer by AnchoredGroupPath.mutableStateOf(layer, NeverEqualPolicy.`INSTANCE$3`)
    public var expanded: Boolean by AnchoredGroupPath.mutableStateOf(expanded, NeverEqualPolicy.`INSTANCE$3`)
  }
