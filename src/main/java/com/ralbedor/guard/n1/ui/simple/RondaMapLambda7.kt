/*
 * Sets the given RoundMapUi's expanded flag. Ids 0 and 1 open it, while every other id closes it.
 */
package com.ralbedor.guard.n1.ui.simple

class RondaMapLambda7(private val `$ui`: RoundMapUi, private val `$id`: Int) : () -> Unit {
    override fun invoke() {
        when (`$id`) {
            0 -> `$ui`.expanded = true
            1 -> `$ui`.expanded = true
            2 -> `$ui`.expanded = false
            3 -> `$ui`.expanded = false
            else -> `$ui`.expanded = false
        }
    }
}
