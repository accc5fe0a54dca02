/*
 * Calls tap() on the captured dictation controller; both lambdaId values run the same call, so the
 * id doesn't change the behavior.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.dictation.DictationController

// Two merged lambdas that both toggle dictation.
class ThreadPanelKtExternalSyntheticLambda11(
    @JvmField val controller: DictationController,
    @JvmField val lambdaId: Int
) : () -> Unit {
    override fun invoke() {
        when (lambdaId) {
            0 -> controller.tap()
            else -> controller.tap()
        }
    }
}
