package com.ralbedor.guard.n1.dictation

/** A recognizer error, as [ListenCallback] reads it from the platform's error code. */
enum class RecognizerError {
    LanguageNotSupported,
    LanguageUnavailable,
    Network,
    Silence,
    Busy,
    Other,
    InsufficientPermissions,
}
