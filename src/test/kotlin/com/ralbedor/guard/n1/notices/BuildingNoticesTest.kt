package com.ralbedor.guard.n1.notices

import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.threads.StubSession
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.Seed

@RunWith(RobolectricTestRunner::class)
class BuildingNoticesTest {
    private val s = StubSession(ApplicationProvider.getApplicationContext())
    private val dir: File = Files.createTempDirectory("notices").toFile()

    @Before fun start() { s.start() }

    @After fun stop() = s.stop()

    private fun notices(site: () -> String?, feed: () -> GuardApiClient) =
        BuildingNotices(feed, NoticeStore(dir), site, System::currentTimeMillis)

    private fun BuildingNotices.shown() = state.value.let { it.offline to it.notices.map { n -> n.title } }

    /** When the server can't be asked, the site's cached notices show, marked offline, and no other site's. */
    @Test fun aFailedRefreshShowsTheSitesCachedNotices() = runBlocking {
        var site = Seed.SITE_ID
        notices({ site }, s::api).refresh()
        // After a restart, signed out of the server: the notices come from the cache.
        val restarted = notices({ site }) { GuardApiClient(ApiEndpoints.base, "") }
        restarted.refresh()
        assertEquals(true to listOf("Corte de agua"), restarted.shown())
        // Another site has nothing cached.
        site = Seed.OTHER_SITE_ID
        restarted.refresh()
        assertEquals(true to emptyList<String>(), restarted.shown())
    }
}
