package com.ralbedor.guard.n1.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ralbedor.guard.n1.ui.simple.DockHost
import com.ralbedor.guard.n1.ui.simple.NavBarHost
import com.ralbedor.guard.n1.ui.simple.NavDestination
import java.time.OffsetDateTime
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnDutyShellTest {
    @get:Rule(order = 0)
    val host = ComposeHostActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun showsFourTabsAndSwitchesPageOnATap() {
        val place = mutableStateOf(DutyPlace.Porteria)
        val state = DutyUiState(queue = QueueCounts(List(QueueKind.entries.size) { 0 }), queueUnread = emptySet())
        compose.setContent {
            GuardTheme {
                OnDutyShellContent(
                    keyboardCoversScreen = false,
                    state = state,
                    now = OffsetDateTime.now(),
                    network = NetworkState.Online,
                    place = place,
                    sosControls = SosControls({}, {}, {}),
                    showClockOut = false,
                    navBarHost = NavBarHost(),
                    goTo = { place.value = it },
                    sosOpen = false,
                    dockHost = DockHost(),
                    pageStates = rememberSaveableStateHolder(),
                    badges = emptyMap(),
                    onQueue = null,
                    sosPage = {},
                    clockOut = {},
                ) { current -> Text("Página ${current.name}") }
            }
        }
        NavDestination.entries.forEach { compose.onNodeWithTag(it.tag).assertExists() }
        compose.onNodeWithTag(NavDestination.PORTERIA.tag).assertIsSelected()
        compose.onNodeWithText("Página Porteria").assertExists()

        compose.onNodeWithText("Libro").performClick()
        compose.onNodeWithText("Página Logbook").assertExists()
        compose.onNodeWithTag(NavDestination.LIBRO.tag).assertIsSelected()

        compose.onNodeWithText("Más").performClick()
        compose.onNodeWithText("Página More").assertExists()
    }
}
