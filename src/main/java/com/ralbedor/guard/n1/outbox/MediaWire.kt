/*
 * Turns an error ApiResult status into an exception: uploaded throws it for an upload step, while
 * failure only returns it for the caller to throw. Unlisted statuses become IllegalStateException.
 */
package com.ralbedor.guard.n1.outbox

import com.ralbedor.guard.n1.api.ApiResult

/** Maps server errors of the media-outbox upload steps to exceptions. */
object MediaWire {
  /** Statuses that mark a failed step as a permanent refusal. */
  val PERMANENT = setOf(400, 404, 413, 422)

  /** Statuses that mark a failed upload as a permanent refusal. */
  val PERMANENT_UPLOAD = setOf(400, 413, 422)

  /**
   * Returns when the result is not an error; otherwise throws [MediaRejectedException] for
   * [PERMANENT_UPLOAD], [MediaUploadLinkRefusedException] for 403/404, else [IllegalStateException].
   */
    fun uploaded(result: ApiResult<*>) {
      if (result !is ApiResult.Err) return
      val s = result.status
      throw when {
        // This branch is checked before the 403/404 one, but 404 is not in PERMANENT_UPLOAD, so an
        // upload 404 reaches the link-refused case.
        s in PERMANENT_UPLOAD -> MediaRejectedException("upload $s")
        s == 403 || s == 404 -> MediaUploadLinkRefusedException("upload $s")
        else -> IllegalStateException("upload $s")
      }
    }

    /** The exception for a failed step: [PERMANENT] or 409 on `complete` = [MediaRejectedException]; else [IllegalStateException]. */
  fun failure(err: ApiResult.Err, op: String): Exception {
      val s = err.status
      return when {
        // 409 counts as permanent only when op equals "complete"; a 409 for any other op becomes
        // IllegalStateException.
        s in PERMANENT || (s == 409 && op == "complete") -> MediaRejectedException("$s ${err.message}")
        else -> IllegalStateException("$s ${err.message}")
      }
    }
}
