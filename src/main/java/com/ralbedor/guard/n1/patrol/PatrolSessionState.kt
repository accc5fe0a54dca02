package com.ralbedor.guard.n1.patrol

/** Where a patrol round stands. */
enum class PatrolSessionState { Active, InProgress, Paused, Closing, Completed, Closed, Abandoned }
