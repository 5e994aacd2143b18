// Stand-in for the script debugger's VariableContextBase.
package org.jetbrains.debugger;

public abstract class VariableContextBase implements VariableContext {
}
