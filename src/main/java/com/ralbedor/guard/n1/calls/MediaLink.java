/*
 * A marker interface with no members, so implementing it adds only this shared type.
 */
package com.ralbedor.guard.n1.calls;

public interface MediaLink {
}
