package com.ralbedor.guard.n1.security

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClockInIntegrityTest {
    @Test
    fun withoutPlayTheClockInGoesOnUnproven() = runBlocking {
        val client = IntegrityClient(ApplicationProvider.getApplicationContext<Context>())
        // No Play Store here: the Play Integrity request fails (or never answers), and the
        // clock-in gets Unavailable instead of an exception.
        val proof = ClockInIntegrity.proofWithin(2000L, Dispatchers.IO) { client.proof(2000L) }
        assertTrue(proof.toString(), proof is IntegrityProof.Unavailable)
    }
}
