/*
 * Value type for a queue-change event that carries a queue kind and a count. Equality and hashing
 * use both fields, so two events with the same kind and count compare equal.
 */
package com.ralbedor.guard.n1.ui;

/**
 * A count observed for one kind of queue.
 */
public final class QueueChange$Observed implements QueueChange {
  public final int count;
  public final QueueKind kind;

  public QueueChange$Observed(QueueKind kind, int count) {
    this.kind = kind;
    this.count = count;
  }

  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof QueueChange$Observed)) {
      return false;
    }
    QueueChange$Observed observed = (QueueChange$Observed) other;
    return this.kind == observed.kind && this.count == observed.count;
  }

  public final int hashCode() {
    // This is the hash of kind times 31, plus the hash of count. A null kind makes this throw
    // NullPointerException.
    return Integer.hashCode(this.count) + (this.kind.hashCode() * 31);
  }

  public final String toString() {
    return "Observed(kind=" + this.kind + ", count=" + this.count + ")";
  }
}
