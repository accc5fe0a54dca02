/*
 * Stateless send-problem value kept as one shared instance. Any SignInAgain compares equal by type
 * and hashes to the same fixed constant.
 */
package com.ralbedor.guard.n1.ui;

public final class SendProblem$SignInAgain implements SendProblem {
  public static final SendProblem$SignInAgain INSTANCE = new SendProblem$SignInAgain();

  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    return other instanceof SendProblem$SignInAgain;
  }

  public final int hashCode() {
    return -946147728;
  }

  public final String toString() {
    return "SignInAgain";
  }
}
