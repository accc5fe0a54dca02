package com.ralbedor.guard.n1.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import com.ralbedor.guard.n1.launchMain
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

/** J6 through MainActivity against the server stand-in: clock in at the site. */
@RunWith(RobolectricTestRunner::class)
class DutyJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()

    @Before fun start() = prepareDevice(server)

    @After fun stop() = server.stop()

    @Test fun clockInAtTheSiteOpensTheShellWithItsFourTabs() = launchMain {
        compose.clockIn()
        listOf("nav-porteria", "nav-encomienda", "nav-libro", "nav-mas").forEach { compose.onNodeWithTag(it).assertExists() }
    }
}
