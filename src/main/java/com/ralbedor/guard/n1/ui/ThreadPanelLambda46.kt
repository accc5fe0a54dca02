package com.ralbedor.guard.n1.ui

// classId 0 and 2 run the action and report it handled; 1 runs it only when present
class ThreadPanelLambda46(val classId: Int, val arg0: Function0<*>?) : Function0<Any?> {

    override fun invoke(): Any? {
        when (classId) {
            // Cases 0 and 2 return true so that this object can serve as a () -> Boolean
            // accessibility action that reports itself handled. Case 1 returns Unit and does
            // nothing when the action is null.
            0 -> { runAction(arg0 as () -> Unit); return true }
            1 -> { runIfPresent(arg0 as (() -> Unit)?); return Unit }
            else -> { runAction(arg0 as () -> Unit); return true }
        }
    }

    private fun runIfPresent(onRetry: (() -> Unit)?) {
        if (onRetry != null) {
            onRetry.invoke()
        }
    }

    private fun runAction(function0: () -> Unit) {
        function0.invoke()
    }

}
