/*
 * Models a message's delivery states; Sent, Received and Read carry a sequence number, while
 * Refused carries an optional reason.
 */
package com.ralbedor.guard.n1.threads

/** The delivery state of a message. */
sealed interface MessageStatus {
    data object Queued : MessageStatus
    data object Sending : MessageStatus
    data class Sent(val seq: Long) : MessageStatus
    data class Refused(val reason: String?) : MessageStatus
    data class Received(val seq: Long) : MessageStatus
    data class Read(val seq: Long) : MessageStatus
}
