package com.ralbedor.guard.n1.ui.simple

import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import kotlin.collections.emptyMap

// Tres hijos: fila de volver, título y acciones. Volver y acciones conservan su ancho;
// el título cede y, si no cabe entre ambos, pasa a una línea propia debajo.
internal val TaskHeaderMeasurePolicy = MeasurePolicy { measurables, constraints ->
        val backTap = measurables[0]
        val center = measurables[1]
        val trailing = measurables[2]
        // Zero minimums so a fillMaxWidth minimum coming from the parent does not stretch each
        // child to the full header width.
        val freeConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        val backPlaceable = backTap.measure(freeConstraints)
        val trailingLimit = (constraints.maxWidth - backPlaceable.width).coerceAtLeast(0)
        // Actions are measured before the title, so they keep their width and the title gets what
        // is left.
        val trailingPlaceable = trailing.measure(freeConstraints.copy(maxWidth = trailingLimit))
        // For example, with maxWidth 360, back 48 and actions 96, the title gap is 216.
        val centerLimit = (constraints.maxWidth - backPlaceable.width - trailingPlaceable.width)
            .coerceAtLeast(0)
        val centerIntrinsic = center.minIntrinsicWidth(Constraints.Infinity)
        // Si el título cabe en el hueco se mide con ese límite; si no, toma el ancho completo debajo.
        val centerSameLine = centerIntrinsic <= centerLimit
        val centerPlaceable = center.measure(
            freeConstraints.copy(maxWidth = if (centerSameLine) centerLimit else constraints.maxWidth),
        )
        // The top line's height leaves out a title that has dropped below.
        val measuredHeight = maxOf(
            backPlaceable.height,
            trailingPlaceable.height,
            if (centerSameLine) centerPlaceable.height else 0,
        )
        val fatherWidth = constraints.maxWidth
        val father = if (centerSameLine) {
            measuredHeight
        } else {
            measuredHeight + centerPlaceable.height
        }
        layout(fatherWidth, father, emptyMap()) {
            backPlaceable.placeRelative(0, (measuredHeight - backPlaceable.height) / 2)
            // placeRelative mirrors these positions in right-to-left layouts.
            trailingPlaceable.placeRelative(
                fatherWidth - trailingPlaceable.width,
                (measuredHeight - trailingPlaceable.height) / 2,
            )
            if (centerSameLine) {
                centerPlaceable.placeRelative(
                    backPlaceable.width,
                    (measuredHeight - centerPlaceable.height) / 2,
                )
            } else {
                centerPlaceable.placeRelative(0, measuredHeight)
            }
        }
    }
