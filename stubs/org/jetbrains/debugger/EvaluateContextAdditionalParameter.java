// Stand-in for the script debugger's marker of values that an evaluation may name.
package org.jetbrains.debugger;

public interface EvaluateContextAdditionalParameter {
}
