package com.ralbedor.guard.n1.porter

import java.util.regex.Pattern

/**
 * Recognised forms of an invitation QR token: the prefixed payload, a bare
 * token, or a /pase/ page link carrying the token in its fragment.
 */
abstract class InvitationQr private constructor() {
    companion object {
        /**
         * Each form captures the same 43-character URL-safe token as group 1.
         */
        @JvmField
        val PAYLOAD = "^${Pattern.quote("scg-inv:v1:")}([A-Za-z0-9_-]{43})$".toRegex()

        @JvmField
        val BARE = "^([A-Za-z0-9_-]{43})$".toRegex()

        /**
         * Text after an & in the fragment is allowed and not captured.
         */
        @JvmField
        val PAGE_LINK =
            "^https?://[^/?#]+/pase/?#([A-Za-z0-9_-]{43})(&.*)?$".toRegex()
    }
}
