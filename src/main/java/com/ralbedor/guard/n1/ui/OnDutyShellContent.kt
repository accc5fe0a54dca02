/*
 * Lays out the on-duty screen as one column: an optional duty band and busy bar, then a weighted
 * body, then a bottom nav bar. The body shows either the SOS view or the current place's page,
 * with an optional dock under it and the clock-out overlay on top. Which parts appear is worked
 * out on every recomposition from the keyboard state, the SOS flag, the clock-out flag and the
 * dock's actions.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import com.ralbedor.guard.n1.ui.simple.Dock
import com.ralbedor.guard.n1.ui.simple.DockHost
import com.ralbedor.guard.n1.ui.simple.GuardNavBar
import com.ralbedor.guard.n1.ui.simple.NavBarHost
import com.ralbedor.guard.n1.ui.simple.NavDestination
import com.ralbedor.guard.n1.ui.simple.RondaToast
import com.ralbedor.guard.n1.ui.simple.SosHoldButton
import java.time.OffsetDateTime

/** The nav tab a place belongs to. Seven places share MAS, so MAS shows as selected for any of them. */
internal fun DutyPlace.tab(): NavDestination = when (this) {
    DutyPlace.Porteria -> NavDestination.PORTERIA
    DutyPlace.More, DutyPlace.Patrol, DutyPlace.Messages, DutyPlace.Turno, DutyPlace.Tasks,
    DutyPlace.AccessPoints, DutyPlace.PorEnviar,
    -> NavDestination.MAS
    DutyPlace.Parcel -> NavDestination.ENCOMIENDA
    DutyPlace.Logbook -> NavDestination.LIBRO
}

/** The place a nav tab opens. */
internal fun NavDestination.place(): DutyPlace = when (this) {
    NavDestination.PORTERIA -> DutyPlace.Porteria
    NavDestination.ENCOMIENDA -> DutyPlace.Parcel
    NavDestination.LIBRO -> DutyPlace.Logbook
    NavDestination.MAS -> DutyPlace.More
}

/**
 * The on-duty shell's frame. [page] draws the current place; [sosPage] replaces it while
 * [sosOpen]; [clockOut] covers the whole body (content and dock) while [showClockOut].
 * [badges] are the nav tabs' counts; a tapped tab goes straight to [goTo] with its place.
 */
@Composable
internal fun OnDutyShellContent(
    keyboardCoversScreen: Boolean,
    state: DutyUiState,
    now: OffsetDateTime,
    network: NetworkState,
    place: MutableState<DutyPlace>,
    sosControls: SosControls,
    showClockOut: Boolean,
    navBarHost: NavBarHost,
    goTo: (DutyPlace) -> Unit,
    sosOpen: Boolean,
    dockHost: DockHost,
    pageStates: SaveableStateHolder,
    badges: Map<NavDestination, String>,
    onQueue: (() -> Unit)?,
    sosPage: @Composable () -> Unit,
    clockOut: @Composable BoxScope.() -> Unit,
    page: @Composable (DutyPlace) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        if (!keyboardCoversScreen) {
            // The band is dropped while typing on a short screen to free height, and the SOS hold
            // button further down stands in for it.
            DutyBand(state, now, null, network, onQueue, sosControls)
        }
        if (state.busy) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // The IME counts as visible when its bottom inset is greater than zero pixels. An in-app
        // keypad registered in navBarHost.keypads also counts, so an IME inset of 0 with one keypad
        // still hides the nav bar.
        val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
        val keyboardUp = imeVisible || navBarHost.keypads > 0
        // The nav bar hides while SOS, the clock-out sheet or a keyboard is up.
        val showNavBar = !sosOpen && !showClockOut && !keyboardUp
        // Nav-bar padding applies here only while the app's own nav bar shows. Otherwise the body
        // reaches the screen bottom and the inner inset padding handles it.
        Box(Modifier.weight(1f).then(if (showNavBar) Modifier.navigationBarsPadding() else Modifier)) {
            Column(Modifier.fillMaxSize()) {
                // Bottom insets are left to the dock while it shows.
                val sides = if (dockHost.actions.isEmpty()) {
                    WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom
                } else {
                    WindowInsetsSides.Horizontal
                }
                Box(Modifier.weight(1f).windowInsetsPadding(WindowInsets.safeDrawing.only(sides))) {
                    if (sosOpen) {
                        // A fixed key keeps the SOS screen's saved state separate from every place.
                        pageStates.SaveableStateProvider("sos") { sosPage() }
                    } else {
                        // Keying by the enum name gives each place its own saved state, so
                        // returning to a place brings back its drafts.
                        val current = place.value
                        pageStates.SaveableStateProvider(current.name) { page(current) }
                    }
                    RondaToast(state)
                }
                // The dock sits under the content box and takes the bottom insets that the content
                // box left out.
                if (dockHost.actions.isNotEmpty()) {
                    Dock(dockHost)
                }
            }
            // The sheet matches the size of the whole body and is drawn after the content column,
            // so it covers both the content and the dock.
            if (showClockOut) {
                Box(
                    Modifier
                        .matchParentSize()
                        .windowInsetsPadding(
                            WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom),
                        ),
                ) {
                    clockOut()
                }
            }
            // With the band hidden while typing on a short screen, this button keeps SOS reachable
            // in the body's top-end corner.
            if (keyboardCoversScreen) {
                SosHoldButton(
                    sosControls.onHeld,
                    sosControls.onTap,
                    sosControls.onOpen,
                    Modifier.align(Alignment.TopEnd).padding(GuardSpace.sm),
                )
            }
        }
        if (showNavBar) {
            GuardNavBar(place.value.tab(), badges, { tab -> goTo(tab.place()) })
        }
    }
}
