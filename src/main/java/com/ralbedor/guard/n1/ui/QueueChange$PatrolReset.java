/*
 * Stateless queue-change event kept as one shared instance. Equality is by type, so any
 * PatrolReset equals INSTANCE and hashes to the same fixed constant.
 */
package com.ralbedor.guard.n1.ui;

public final class QueueChange$PatrolReset implements QueueChange {
  public static final QueueChange$PatrolReset INSTANCE = new QueueChange$PatrolReset();

  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    return other instanceof QueueChange$PatrolReset;
  }

  public final int hashCode() {
    return -553812161;
  }

  public final String toString() {
    return "PatrolReset";
  }
}
