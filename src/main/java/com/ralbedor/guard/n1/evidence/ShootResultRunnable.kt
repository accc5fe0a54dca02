package com.ralbedor.guard.n1.evidence
