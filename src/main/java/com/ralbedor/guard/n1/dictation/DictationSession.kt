package com.ralbedor.guard.n1.dictation

import java.util.Locale

/** Picks the recognition routes, and a model to download if one is needed, from the
 *  phone and the reported language support. */
fun plan(phone: Phone, support: Support?): Plan {
    // Only a Spanish phone language counts. For example, "es_MX" becomes "es-MX" and leads the
    // list, giving es-MX, es-419, es-US, es-ES, es-CL.
    val phoneSpanish = phone.language
        ?.let(::languageTag)
        ?.takeIf { it.substringBefore('-') == "es" }
    // The phone's own Spanish first, then the general variants, Chile last.
    val candidates = (listOfNotNull(phoneSpanish) + SPANISH_FALLBACKS + "es-CL").distinct()
    val regular = phone.regular
    if (support == null) {
        // Without support information every candidate gets every route the phone has.
        return Plan(
            null,
            candidates.flatMapTo(ArrayList()) {
                listOfNotNull(
                    Route(it, true).takeIf { _ -> phone.onDevice },
                    Route(it, false).takeIf { _ -> regular },
                )
            },
        )
    }
    val installed = candidates.filter { it in support.installed }
    val onDeviceRoutes = installed.map { Route(it, true) }
    // Either every candidate gets a regular route or none does.
    val regularRoutes = candidates.filter { regular }.map { Route(it, false) }
    // With support known, regular routes are tried before on-device ones.
    val routes = ArrayList(regularRoutes + onDeviceRoutes)
    // A model is downloaded only when none is installed and none is already on the way.
    val download = if (installed.isEmpty() && candidates.none { it in support.onTheWay }) {
        // This is the first supported candidate in preference order, or null when none is
        // supported.
        candidates.firstOrNull { it in support.supported }
    } else null
    return Plan(download, routes)
}

/** Spanish variants tried after the phone's own Spanish. */
val SPANISH_FALLBACKS = listOf("es-419", "es-US", "es-ES")

/** Empty segments in a row after which listening ends. */
const val MAX_SILENT_TURNS = 3

/** After [Event.Stop] the recognizer is given this long to deliver what was
 *  already said. */
const val STOP_GRACE_MS = 4_000L

/** Errors that get one retry on the same route. */
val RETRYABLE = setOf(RecognizerError.Busy, RecognizerError.Other)

/** Starts listening on the first route, after requesting the model download if one is planned. */
fun begin(plan: Plan): Step {
    val download = plan.download
    // The download request always comes before Listen or Fail.
    val prologue = listOfNotNull(download?.let { Effect.Download(it) })
    return if (plan.routes.isEmpty()) {
        Step(Session.Ended, prologue + Effect.Fail(DictationFailure.NoRecognizer))
    } else {
        Session.Trying(plan.routes, 0, 1, false, emptyList(), download != null).let { next ->
            Step(next, prologue + Effect.Listen(next.route, 1))
        }
    }
}

/** Ends the session: delivers what was heard, or reports why nothing was. */
fun end(heard: String, event: Event): Step {
    val call = when {
        // Text already heard is delivered whatever ended the session.
        heard.isNotBlank() -> Effect.Deliver(heard)
        event is Event.Failed && event.error != RecognizerError.Silence -> Effect.Fail(
            when (event.error) {
                RecognizerError.LanguageNotSupported, RecognizerError.LanguageUnavailable ->
                    DictationFailure.NoSpanish
                RecognizerError.Network -> DictationFailure.Offline
                RecognizerError.Silence -> DictationFailure.NotHeard
                RecognizerError.Busy, RecognizerError.Other -> DictationFailure.NoAnswer
                RecognizerError.InsufficientPermissions -> DictationFailure.NoPermission
            },
        )
        // The stop grace running out means no answer came. A Cap expiry falls through to NotHeard.
        event is Event.Expired && event.timer == Timer.StopGrace ->
            Effect.Fail(DictationFailure.NoAnswer)
        else -> Effect.Fail(DictationFailure.NotHeard)
    }
    return Step(Session.Ended, listOf(call))
}

/** Joins two pieces of text with a space, skipping blank ones. */
fun joinWords(first: String, second: String): String =
    listOf(first, second).filter { it.isNotBlank() }.joinToString(" ") { it.trim() }

/** Normalises a raw locale string, underscores allowed, to a language tag. */
fun languageTag(raw: String): String =
    Locale.forLanguageTag(raw.trim().replace('_', '-')).toLanguageTag()

/** Reacts to [event] while a route is listening; events of other segments are ignored. */
fun locked(locked: Session.Locked, event: Event): Step {
    if (event is Event.Partial && event.segment == locked.segment) {
        val text = event.text.trim()
        // A blank partial keeps the empty-segment count, and any text resets it.
        val next = locked.copy(current = text, silent = if (text.isEmpty()) locked.silent else 0)
        return Step(next, listOf(Effect.Heard(next.heard)))
    }
    if (event is Event.Final && event.segment == locked.segment) {
        val text = event.text.trim()
        val next = locked.copy(
            said = joinWords(locked.said, text),
            current = "",
            silent = if (text.isEmpty()) locked.silent + 1 else 0,
        )
        // While stopping, a final result ends the session instead of listening again.
        return if (locked.stopping) end(next.said, event) else relisten(next)
    }
    if (event is Event.Failed && event.segment == locked.segment) {
        if (locked.stopping) {
            return end(locked.heard, event)
        }
        val error = event.error
        if (error == RecognizerError.Silence) {
            // Silence counts as an empty segment and keeps what was heard as said.
            return relisten(locked.copy(said = locked.heard, current = "", silent = locked.silent + 1))
        }
        if (error in RETRYABLE && !locked.retried) {
            // The new segment number makes late events from the failed one ignored. Only one retry
            // is allowed per segment, and relisten clears the flag.
            val next = locked.copy(said = locked.heard, current = "", segment = locked.segment + 1, retried = true)
            return Step(next, listOf(Effect.Listen(locked.route, next.segment)))
        }
        val failure = when (error) {
            RecognizerError.LanguageNotSupported, RecognizerError.LanguageUnavailable ->
                DictationFailure.NoSpanish
            RecognizerError.Network -> DictationFailure.Offline
            RecognizerError.Silence -> DictationFailure.NotHeard
            RecognizerError.Busy, RecognizerError.Other -> DictationFailure.NoAnswer
            RecognizerError.InsufficientPermissions -> DictationFailure.NoPermission
        }
        // Heard is emitted before Fail, carrying the text heard up to the failure.
        return Step(Session.Ended, listOf(Effect.Heard(locked.heard), Effect.Fail(failure)))
    }
    // A repeated Stop does nothing.
    if (event == Event.Stop && !locked.stopping) {
        val next = locked.copy(stopping = true)
        return Step(next, listOf(Effect.StopListening, Effect.Arm(Timer.StopGrace, STOP_GRACE_MS)))
    }
    if (event is Event.Expired && event.timer == Timer.StopGrace && locked.stopping) {
        return end(locked.heard, event)
    }
    if (event is Event.Expired && event.timer == Timer.Cap) {
        return end(locked.heard, event)
    }
    // Stray events, including those of earlier segments, change nothing.
    return Step(locked, emptyList())
}

/** Listens for the next segment on the same route, or ends after too many empty segments. */
fun relisten(locked: Session.Locked): Step {
    // For example, three empty finals or silences in a row end with what was said, or NotHeard
    // when that is blank.
    if (locked.silent >= MAX_SILENT_TURNS) {
        return end(locked.said, Event.Expired(Timer.Cap))
    }
    val next = locked.copy(segment = locked.segment + 1, retried = false)
    return Step(next, listOf(Effect.Heard(next.heard), Effect.Listen(locked.route, next.segment)))
}

/** Moves [session] on by [event]: the one entry point of the dictation machine. */
fun next(session: Session, event: Event): Step =
    when (session) {
        is Session.Probing -> probing(session, event)
        is Session.Trying -> trying(session, event)
        is Session.Locked -> locked(session, event)
        Session.Ended -> Step(Session.Ended, emptyList())
    }

/** Waits for the phone's support answer; without one in time, plans with none. */
fun probing(probing: Session.Probing, event: Event): Step =
    when {
        event is Event.Supported -> begin(plan(probing.phone, event.support))
        event is Event.Expired && event.timer == Timer.Support -> begin(plan(probing.phone, null))
        event == Event.Stop || (event is Event.Expired && event.timer == Timer.Cap) -> end("", event)
        else -> Step(probing, emptyList())
    }

/**
 * Runs the plan's routes in order until one hears something: the first text or silence locks the
 * session onto that route; an error moves on to the next route, after one retry for [RETRYABLE]
 * errors.
 */
fun trying(trying: Session.Trying, event: Event): Step {
    val route = trying.route
    if (event is Event.Partial && event.segment == trying.segment) {
        val text = event.text.trim()
        if (text.isEmpty()) return Step(trying, emptyList())
        val locked = Session.Locked(route, trying.segment, current = text)
        return Step(locked, listOf(Effect.Heard(locked.heard)))
    }
    if (event is Event.Final && event.segment == trying.segment) {
        val text = event.text.trim()
        return relisten(Session.Locked(route, trying.segment, said = text, silent = if (text.isEmpty()) 1 else 0))
    }
    if (event is Event.Failed && event.segment == trying.segment) {
        val error = event.error
        if (error == RecognizerError.Silence) {
            // The route works; it only heard nothing yet.
            return relisten(Session.Locked(route, trying.segment, silent = 1))
        }
        if (error == RecognizerError.InsufficientPermissions) {
            return Step(Session.Ended, listOf(Effect.Fail(DictationFailure.NoPermission)))
        }
        if (error in RETRYABLE && !trying.busyRetried) {
            val next = trying.copy(segment = trying.segment + 1, busyRetried = true)
            return Step(next, listOf(Effect.Listen(route, next.segment)))
        }
        if (trying.index + 1 < trying.routes.size) {
            val next = trying.copy(
                index = trying.index + 1,
                segment = trying.segment + 1,
                busyRetried = false,
                tried = trying.tried + route,
            )
            return Step(next, listOf(Effect.Listen(next.route, next.segment)))
        }
        val failure = when (error) {
            RecognizerError.LanguageNotSupported, RecognizerError.LanguageUnavailable ->
                if (trying.downloading) DictationFailure.Downloading else DictationFailure.NoSpanish
            RecognizerError.Network -> DictationFailure.Offline
            else -> DictationFailure.NoAnswer
        }
        return Step(Session.Ended, listOf(Effect.Fail(failure)))
    }
    if (event == Event.Stop) {
        val stopping = Session.Locked(route, trying.segment, stopping = true)
        return Step(stopping, listOf(Effect.StopListening, Effect.Arm(Timer.StopGrace, STOP_GRACE_MS)))
    }
    if (event is Event.Expired && event.timer == Timer.Cap) {
        return end("", event)
    }
    return Step(trying, emptyList())
}
