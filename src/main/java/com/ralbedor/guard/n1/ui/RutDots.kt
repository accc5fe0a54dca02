package com.ralbedor.guard.n1.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

import com.ralbedor.guard.n1.outbox.MediaOutboxEntity
import com.ralbedor.guard.n1.porter.Rut

import androidx.compose.ui.text.input.OffsetMapping

/** Shows the RUT grouped as it is typed. */
object RutDots : VisualTransformation {

    /** The report state after the server answered with [status]; null means it was accepted. */
    @JvmStatic
    fun answered(id: String, status: Int?, photo: ReportPhoto): ReportSend {
        // A null status means the server accepted the report, so it is confirmed along with its
        // photo state.
        if (status == null) return ReportSend.Confirmed(id, photo)
        // 401 is checked before the retry rule, so an expired sign-in is neither retried nor
        // counted as refused.
        if (status == 401) return ReportSend.NeedsAttention(id, SendProblem.SignInAgain)
        // No answer, timeouts, throttling and server errors are retried; anything else is refused.
        if (status != -1 && status != 408 && status != 429 && status !in 500..599) {
            return ReportSend.NeedsAttention(id, SendProblem.Refused(status))
        }
        return ReportSend.FailedRetrying(id)
    }

    @JvmStatic
    fun buttonLabel(send: ReportSend): String =
        if (inFlight(send)) "Enviando\u2026" else "Guardar"

    /**
     * && binds tighter than ||, so a Draft counts as in flight only while saving. Queued and
     * Sending always count.
     */
    @JvmStatic
    fun inFlight(send: ReportSend): Boolean =
        send is ReportSend.Draft && send.saving || send is ReportSend.Queued || send is ReportSend.Sending

    /** The report's photo state from its outbox rows. */
    @JvmStatic
    fun photoOf(rows: List<MediaOutboxEntity>): ReportPhoto {
        if (rows.isEmpty()) return ReportPhoto.None
        // One row that is neither linked nor in attention keeps the whole photo pending. Once
        // every row is settled, a single linked row makes it attached.
        if (rows.any { it.state != "linked" && it.state != "attention" }) return ReportPhoto.Pending
        if (rows.any { it.state == "linked" }) return ReportPhoto.Attached
        return ReportPhoto.Missing
    }

    override fun filter(text: AnnotatedString): TransformedText {
        // Grouping can make the shown text longer than the raw text, so the cursor mapping cannot
        // be the identity.
        val shown = Rut.asYouType(text.text)
        return TransformedText(
            text = AnnotatedString(shown),
            offsetMapping = RutDotsMapping(text.text, shown),
        )
    }
}

/** Maps cursor offsets between the raw RUT and its grouped form by counting the digits and K before them. */
private class RutDotsMapping(private val raw: String, private val shown: String) : OffsetMapping {
    override fun originalToTransformed(offset: Int): Int =
        after(shown, Rut.digitsAndK(raw.take(offset)).length)

    override fun transformedToOriginal(offset: Int): Int =
        after(raw, Rut.digitsAndK(shown.take(offset)).length)

    /** The offset in [text] just past its [count]-th digit or K (the end when it has fewer). */
    private fun after(text: String, count: Int): Int {
        if (count == 0) return 0
        var seen = 0
        text.forEachIndexed { i, c ->
            if (c.isDigit() || c.uppercaseChar() == 'K') {
                seen++
                if (seen == count) return i + 1
            }
        }
        return text.length
    }
}
