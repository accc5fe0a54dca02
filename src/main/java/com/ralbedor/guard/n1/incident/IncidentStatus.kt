package com.ralbedor.guard.n1.incident

enum class IncidentStatus { Open }
