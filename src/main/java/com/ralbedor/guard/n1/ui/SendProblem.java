package com.ralbedor.guard.n1.ui;

/**
 * Why a send did not go through.
 */
public interface SendProblem {
}
