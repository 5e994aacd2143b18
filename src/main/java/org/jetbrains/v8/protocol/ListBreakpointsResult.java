/*
 * Reply of a breakpoint listing; it declares no members to read.
 */
package org.jetbrains.v8.protocol;

public interface ListBreakpointsResult {
}
