/*
 * One failure result of a save, pairing an AssistantProblem with a redraft flag; equality, hash
 * and text cover both fields.
 */
package com.ralbedor.guard.n1.assistant;

public final class SaveOutcome$Failed implements SaveOutcome {
    public final AssistantProblem problem;
    public final boolean redraft;

    public SaveOutcome$Failed(AssistantProblem problem, boolean redraft) {
        this.problem = problem;
        this.redraft = redraft;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof SaveOutcome$Failed) {
            SaveOutcome$Failed failed = (SaveOutcome$Failed) obj;
            // problem is compared with ==, so two Failed values are equal only when they hold the
            // very same AssistantProblem object and the same flag.
            if (this.problem == failed.problem && this.redraft == failed.redraft) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        return Boolean.hashCode(this.redraft) + (this.problem.hashCode() * 31);
    }

    public final String toString() {
        return "Failed(problem=" + this.problem + ", redraft=" + this.redraft + ")";
    }
}
