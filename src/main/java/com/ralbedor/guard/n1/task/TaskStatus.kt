package com.ralbedor.guard.n1.task

/** A task instance's status ("pending", "completed" on the wire). */
enum class TaskStatus { Pending, Completed }
