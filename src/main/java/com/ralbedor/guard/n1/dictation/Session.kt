package com.ralbedor.guard.n1.dictation

/**
 * Where the hold stands:
 *
 * - [Probing]: waiting for the phone's answer;
 * - [Trying]: recognition is running on [Trying.route], the plan's route at [Trying.index];
 * - [Locked]: recognition pinned to one route, one segment at a time;
 * - [Ended]: sealed.
 */
sealed interface Session {
    data class Probing(val phone: Phone) : Session

    data class Trying(
        val routes: List<Route>,
        val index: Int,
        val segment: Int,
        val busyRetried: Boolean,
        val tried: List<Route>,
        val downloading: Boolean,
    ) : Session {
        /**
         * Computed on each read; throws IndexOutOfBoundsException unless 0 <= index < routes.size.
         */
        val route: Route get() = routes[index]
    }

    data class Locked(
        val route: Route,
        /** The segment being heard. */
        val segment: Int,
        val said: String = "",
        val current: String = "",
        val silent: Int = 0,
        val stopping: Boolean = false,
        val retried: Boolean = false,
    ) : Session {
        /**
         * Recomputed from said and current on every read, so copies never carry a stale value.
         */
        val heard: String get() = joinWords(said, current)
    }

    data object Ended : Session
}
