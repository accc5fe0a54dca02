/*
 * Stateless send-problem value kept as one shared instance. Any PhotoNotReady compares equal by
 * type and hashes to the same fixed constant.
 */
package com.ralbedor.guard.n1.ui;

public final class SendProblem$PhotoNotReady implements SendProblem {
  public static final SendProblem$PhotoNotReady INSTANCE = new SendProblem$PhotoNotReady();

  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    return other instanceof SendProblem$PhotoNotReady;
  }

  public final int hashCode() {
    return 1995949076;
  }

  public final String toString() {
    return "PhotoNotReady";
  }
}
