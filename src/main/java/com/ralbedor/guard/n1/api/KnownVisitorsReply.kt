package com.ralbedor.guard.n1.api

/** Known-visitors list (may be null) together with its ETag. */
data class KnownVisitorsReply(
  val list: KnownVisitorsResponse?,
  val etag: String?,
)
