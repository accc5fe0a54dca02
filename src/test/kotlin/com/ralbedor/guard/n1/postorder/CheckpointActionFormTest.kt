/*
 * Checks how a checkpoint's checklist form is encoded to answer JSON, and how
 * PostOrderLogic.reconcile marks an order acknowledged from queued acks. The checkpoint has a
 * required item a and an optional item b, so checking a alone is enough for ok.
 */
package com.ralbedor.guard.n1.postorder

import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.outbox.PostOrderAckOutboxItem
import com.ralbedor.guard.n1.patrol.ChecklistItemStub
import com.ralbedor.guard.n1.patrol.Checkpoint
import com.ralbedor.guard.n1.patrol.ConfirmMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CheckpointActionFormTest {
    private val checkpoint = Checkpoint(
        "cp-1", "Portón", 1, "qr", null, null, null,
        listOf(ChecklistItemStub("a", "Candado", true), ChecklistItemStub("b", "Luz", false)), ConfirmMode.QrNfc, null,
    )

    @Test
    fun answersAreOkOnlyWhenEveryRequiredItemIsChecked() {
        // A fresh form has nothing checked and no photo, so ok is false and no evidence hash is
        // written.
        val form = CheckpointActionFormLogic.fromCheckpoint(checkpoint)
        val fresh = Json.parseToJsonElement(CheckpointActionFormLogic.encodeAnswersJson(form)).jsonObject
        assertFalse(fresh.getValue("ok").jsonPrimitive.boolean)
        assertNull(fresh["evidenceSha256"])

        val done = form.copy(
            items = form.items.map { if (it.itemId == "a") it.copy(checked = true, note = "ok") else it },
            photo = CapturedPhoto("/p.jpg", "abc", 7L, 1L),
        )
        val sent = Json.parseToJsonElement(CheckpointActionFormLogic.encodeAnswersJson(done)).jsonObject
        assertTrue(sent.getValue("ok").jsonPrimitive.boolean)
        assertEquals("ok", sent.getValue("a").jsonObject.getValue("note").jsonPrimitive.content)
        // An item with no note gets no note key.
        assertNull(sent.getValue("b").jsonObject["note"])
        assertEquals("abc", sent.getValue("evidenceSha256").jsonPrimitive.content)
    }

    @Test
    fun anOrderIsAckedOnlyByAConfirmedAckOfThatOrder() {
        // The event id joins the order and confirmedAt, so each ack built here has a distinct id.
        // A null confirmedAt means the ack is not yet confirmed.
        fun ack(order: String, confirmedAt: String?) =
            PostOrderAckOutboxItem("e-$order$confirmedAt", order, "duty-1", 1L, "acc", "LOCAL", 0, null, confirmedAt, null)
        val order = PostOrder("po-1", "site-1", 3, "Consigna", "texto")
        // Neither an unconfirmed ack of po-1 nor a confirmed ack of po-2 acknowledges po-1, so the
        // order comes back unchanged.
        assertEquals(order, PostOrderLogic.reconcile(order, listOf(ack("po-1", null), ack("po-2", "T2"))))
        val acked = PostOrderLogic.reconcile(order, listOf(ack("po-1", null), ack("po-1", "T1"), ack("po-1", "T9")))!!
        assertTrue(acked.acked)
        // With confirmed acks T1 and T9, ackedAt comes out as T1, and the session is taken from
        // the ack.
        assertEquals("T1", acked.ackedAt)
        assertEquals("duty-1", acked.ackedSessionId)
    }
}
