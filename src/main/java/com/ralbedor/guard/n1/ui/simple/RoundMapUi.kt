package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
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
    // neverEqualPolicy notifies readers on every assignment, even when the same layer or expanded
    // value is written again.
    public var layer: MapLayer by mutableStateOf(layer, neverEqualPolicy())
    public var expanded: Boolean by mutableStateOf(expanded, neverEqualPolicy())
  }
