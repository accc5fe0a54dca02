package com.ralbedor.guard.n1.dictation

/** Why a dictation ended without text. The screens read these in declaration order. */
enum class DictationFailure {
    /** Nothing was heard. */
    NotHeard,

    /** The recognizer needs the network and there is none. */
    Offline,

    /** The phone cannot recognize Spanish. */
    NoSpanish,

    /** The Spanish model is still downloading. */
    Downloading,

    /** The phone has no recognizer at all. */
    NoRecognizer,

    /** The recognizer did not answer. */
    NoAnswer,

    /** The recognizer lacks the microphone permission. */
    NoPermission,
}
