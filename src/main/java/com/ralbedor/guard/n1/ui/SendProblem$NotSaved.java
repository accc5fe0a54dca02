/*
 * Stateless send-problem value kept as one shared instance. Any NotSaved compares equal by type
 * and hashes to the same fixed constant.
 */
package com.ralbedor.guard.n1.ui;

public final class SendProblem$NotSaved implements SendProblem {
  public static final SendProblem$NotSaved INSTANCE = new SendProblem$NotSaved();

  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    return other instanceof SendProblem$NotSaved;
  }

  public final int hashCode() {
    return 1097449218;
  }

  public final String toString() {
    return "NotSaved";
  }
}
