/*
 * Pairs a face gate state with its list of effects, typed Fx; `out` lets a step with narrower
 * effects stand in for a wider one.
 */
package com.ralbedor.guard.n1.face

internal data class FaceGateStep<out Fx>(val state: FaceGateState, val effects: List<Fx>)
