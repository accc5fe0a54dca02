package com.ralbedor.guard.n1.security;

public final class IntegrityClient {
}
