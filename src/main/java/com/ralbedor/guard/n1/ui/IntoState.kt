package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.flow.Flow

/**
 * Collects this flow into the state of [model], folding each value in with [fold].
 */
suspend fun <S, T> Flow<T>.intoState(
    model: DutyViewModel,
    fold: (S, T) -> S,
) {
    // Each value folds into the state in emission order, and this suspends until the flow ends.
    collect { value -> model.foldState(value, fold) }
}
