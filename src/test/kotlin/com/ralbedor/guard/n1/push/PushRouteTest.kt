/*
 * Checks how PushRoute.of turns a push's data map into a screen and target, and which maps give no
 * route at all.
 */
package com.ralbedor.guard.n1.push

import com.ralbedor.guard.n1.threads.ThreadRef
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PushRouteTest {

    @Test
    fun eachPushTypeOpensItsScreenWithItsTarget() {
        // A thread_message of kind guard opens the central thread and keeps the siteId.
        val central = PushRoute.of(mapOf("type" to "thread_message", "kind" to "guard", "subject" to "me", "siteId" to "s1"))!!
        assertEquals(PushScreen.Central, central.screen)
        assertEquals(ThreadRef.Central, central.thread)
        assertEquals("s1", central.siteId)
        val unit = PushRoute.of(mapOf("type" to "thread_message", "kind" to "unit", "subject" to "u-1"))!!
        assertEquals(PushScreen.PorteriaMessages to ThreadRef.Unit("u-1"), unit.screen to unit.thread)
        // A blank siteId comes back as null.
        val sos = PushRoute.of(mapOf("type" to "sos", "dispatchId" to "d-7", "siteId" to ""))!!
        assertEquals(Triple(PushScreen.DispatchInbox, "d-7", null), Triple(sos.screen, sos.dispatchId, sos.siteId))
        assertEquals(PushScreen.PostOrder, PushRoute.of(mapOf("type" to "post_order_published"))!!.screen)
        assertEquals(PushScreen.Porteria, PushRoute.of(mapOf("type" to "visit_expected"))!!.screen)
        // An unknown type still gets the generic route.
        assertEquals(PushScreen.Home, PushRoute.of(mapOf("type" to "new_thing"))!!.screen)
    }

    @Test
    fun pushesWithoutATypeOrAUsableThreadAreDropped() {
        assertNull(PushRoute.of(emptyMap()))
        assertNull(PushRoute.of(mapOf("type" to " ")))
        // A blank subject gives no unit thread, so the push is dropped.
        assertNull(PushRoute.of(mapOf("type" to "thread_message", "kind" to "unit", "subject" to " ")))
        // Only the kinds guard and unit are shown to give a thread; other is dropped.
        assertNull(PushRoute.of(mapOf("type" to "thread_message", "kind" to "other", "subject" to "x")))
    }
}
