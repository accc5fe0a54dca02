package com.ralbedor.guard.n1.ui

import androidx.compose.ui.graphics.Color

/**
 * Per-domain status colors for the guard app.
 *
 * The guard status severity palette (ok / warn / late / sos, with container +
 * onContainer pairs) is a domain concept, not an M3 role. The `on*` suffix
 * matches Material convention (`onPrimary`, ...): the color of content drawn
 * on the matching fill.
 */
data class GuardStatusColors(
    val ok: Color,
    val okContainer: Color,
    val onOkContainer: Color,
    val warn: Color,
    val warnContainer: Color,
    val onWarnContainer: Color,
    val late: Color,
    val lateContainer: Color,
    val infoContainer: Color,
    val onInfoContainer: Color,
    /** SOS fill. */
    val sos: Color,
    /** Content on the [sos] fill. */
    val onSos: Color,
    /** "Live" indicator. */
    val live: Color,
    val accent: Color,
    /** Content on [accent]. */
    val onAccent: Color,
    /** Parcel tint backgrounds. */
    val parcel: Color,
    val onParcel: Color,
    val parcelStrong: Color,
    /** Content on [parcelStrong]. */
    val onParcelStrong: Color,
    /** AI agent bubble. */
    val agent: Color,
    val agentBg: Color,
    val agentLine: Color,
    val tiles: CategoryTiles,
    /** Secondary text and glyphs on the page body. */
    val onBodyVariant: Color,
)
