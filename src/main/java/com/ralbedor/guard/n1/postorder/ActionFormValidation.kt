package com.ralbedor.guard.n1.postorder

/** The outcome of checking a checkpoint's action form before it is confirmed. */
sealed class ActionFormValidation {
    /** Any Ok equals any other. */
    data object Ok : ActionFormValidation()

    /**
     * Result listing the labels of required fields left empty. Equality and hash use the label
     * list, so the same labels in another order count as different.
     */
    data class MissingRequired(val labels: List<String>) : ActionFormValidation()
}
