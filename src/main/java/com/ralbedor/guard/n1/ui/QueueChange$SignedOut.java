/*
 * Stateless queue-change event kept as one shared instance. Equality is by type, so any SignedOut
 * equals INSTANCE and hashes to the same fixed constant.
 */
package com.ralbedor.guard.n1.ui;

public final class QueueChange$SignedOut implements QueueChange {
  public static final QueueChange$SignedOut INSTANCE = new QueueChange$SignedOut();

  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    return other instanceof QueueChange$SignedOut;
  }

  public final int hashCode() {
    return 916098670;
  }

  public final String toString() {
    return "SignedOut";
  }
}
