package com.ralbedor.guard.n1.ui

/** Shared provider for the activity's view models: [kind] selects factory, store or creation extras. */
class MainActivityViewModelDefaults(private val activity: MainActivity, private val kind: Int) : () -> Any {
    /**
     * Kinds 0, 3, 6 give the factory and 1, 4, 7 the store; every other value, out-of-range ones
     * included, gives creation extras.
     */
    override fun invoke(): Any = when (kind) {
        0, 3, 6 -> activity.defaultViewModelProviderFactory
        1, 4, 7 -> activity.viewModelStore
        else -> activity.defaultViewModelCreationExtras
    }
}
