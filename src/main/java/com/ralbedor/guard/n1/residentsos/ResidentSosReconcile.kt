package com.ralbedor.guard.n1.residentsos

/**
 * The changes produced by one reconcile pass.
 */
data class ResidentSosReconcile(
    val inserts: List<ResidentSosAlert>,
    val updates: List<ResidentSosAlert>,
    val removals: List<ResidentSosAlert>,
)
