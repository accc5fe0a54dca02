package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.timeOfDay

/**
 * Seccion de autorizados del sheet de unidad.
 */
@Composable
internal fun ColumnScope.UnitSheetAuthorized(now: UnitNow) {
  MesonCard(now.authorized) { AuthorizedRow(it) }
}

/**
 * Seccion de pendientes del sheet de unidad: una card por categoria
 * (encomiendas, visitas dentro) con el conteo y el detalle del registro
 * mas reciente.
 */
@Composable
internal fun ColumnScope.UnitSheetPending(now: UnitNow) {
  val parcels = now.parcels
  // An empty list yields null, so no parcel card appears. Otherwise the detail comes from the most
  // recently captured row, with a blank carrier dropped so only the time remains.
  val encomienda = parcels.maxByOrNull { it.capturedAt }?.let { row ->
    Triple(
      Categoria.ENCOMIENDA,
      if (parcels.size == 1) "1 encomienda" else "${parcels.size} encomiendas",
      listOfNotNull(
        row.carrier.takeIf { it.isNotBlank() },
        timeOfDay(row.capturedAt, ChileTime.ZONE),
      ).joinToString(" · "),
    )
  }

  val inside = now.inside
  val visita = inside.maxByOrNull { it.capturedAt }?.let { row ->
    Triple(
      Categoria.VISITA,
      if (inside.size == 1) "1 visita dentro" else "${inside.size} visitas dentro",
      listOfNotNull(
        row.name.takeIf { it.isNotBlank() },
        timeOfDay(row.capturedAt, ChileTime.ZONE),
      ).joinToString(" · "),
    )
  }

  // Empty categories are filtered out, so the card gets zero to two rows, parcels always first.
  MesonCard(listOfNotNull(encomienda, visita)) { (categoria, titulo, detalle) ->
    PendingRow(categoria, titulo, detalle)
  }
}
