/*
 * An empty final class with no fields or methods.
 */
package com.ralbedor.guard.n1.security;

public final class AppCheckTokens$$ExternalSyntheticLambda0 {
}
