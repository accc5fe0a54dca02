/*
 * Records one acknowledged post order by id, title and time.
 */
package com.ralbedor.guard.n1.postorder

data class DarPostOrderAck(val orderId: String, val title: String, val ackedAt: String)
