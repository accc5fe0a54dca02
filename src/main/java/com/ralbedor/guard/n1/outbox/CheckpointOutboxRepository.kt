package com.ralbedor.guard.n1.outbox

class CheckpointOutboxRepository {
    data class FlushResult(
        val attempted: Int,
        val succeeded: Int,
        val errors: List<Throwable>,
        val retryableFailures: Int
    ) {
        /**
         * Takes errors first. retryableFailures is always 0 through this constructor.
         */
        constructor(errors: List<Throwable>, attempted: Int, succeeded: Int) : this(attempted, succeeded, errors, 0)
    }

}
