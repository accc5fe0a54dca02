/*
 * Send-problem value that holds an integer status. Two Refused instances are equal only when their
 * statuses match, and the hash is the status's own hash, so equal values hash alike.
 */
package com.ralbedor.guard.n1.ui;

/** Refused, with the status code that came back. */
public final class SendProblem$Refused implements SendProblem {
  public final int status;

  public SendProblem$Refused(int status) {
    this.status = status;
  }

  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    return other instanceof SendProblem$Refused && this.status == ((SendProblem$Refused) other).status;
  }

  public final int hashCode() {
    return Integer.hashCode(this.status);
  }

  public final String toString() {
    return "Refused(status=" + this.status + ")";
  }
}
