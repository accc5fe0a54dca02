package com.ralbedor.guard.n1.porter

/**
 * The online ID-card reader (POST /v1/recognition/id-card). A reading is billed to the duty site,
 * so the site is the reader's token: without one no photo is sent.
 */
class OnlineIdReader(private val dutySiteId: () -> String?) {
    /** The duty site the reading is asked for, or null when off duty. */
    fun accessToken(): String? = dutySiteId()?.takeIf { it.isNotBlank() }
}
