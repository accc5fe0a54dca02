package com.ralbedor.guard.n1.threads

/** Whether a thread push shows a notification. */
enum class ThreadPushOutcome { Silent, Notify }
