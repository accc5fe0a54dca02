package com.ralbedor.guard.n1.incident

enum class IncidentSeverity { Low, Medium, High, Sos }
