package com.ralbedor.guard.n1.ui

/** Corre mientras la pantalla está STARTED; se reinicia solo al volver. */
internal suspend fun watchScreenStarted(activity: MainActivity) {
    // Suspends while whileScreenStarted runs; the caller cancels it when the screen stops.
    activity.vm.whileScreenStarted()
}
