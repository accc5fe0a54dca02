package com.ralbedor.guard.n1.task

/** Whether a task's completion still waits in the outbox or the server has it. */
enum class TaskSyncState { PendingSend, Confirmed }
