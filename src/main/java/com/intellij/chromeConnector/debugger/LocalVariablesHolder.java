/*
 * Fills the inherited name-to-type map and lookup-item list from the local scope of the current
 * call frame, asynchronously, through the loader the base class gets from getVariablesLoader. When
 * a load starts, the frame is taken from callFrame; if there is no frame or no local scope, the
 * load is rejected as "outdated". Otherwise, under a read action, both collections are cleared and
 * rebuilt with one entry per variable.
 */
package com.intellij.chromeConnector.debugger;

import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.openapi.util.AsyncValueLoader;
import com.intellij.util.Function;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.CallFrame;
import org.jetbrains.debugger.DebuggerViewSupport;
import org.jetbrains.debugger.Scope;
import org.jetbrains.debugger.Variable;
import org.jetbrains.debugger.VariableView;
import org.jetbrains.debugger.values.Value;

class LocalVariablesHolder extends VariablesHolder {
  volatile CallFrame callFrame;

  private final AsyncValueLoader<Boolean> variablesLoader = new AsyncValueLoader<Boolean>() {
    protected void load(@NotNull final AsyncResult<Boolean> callback) {
      // Copied to a local once so the null check and the scope lookup use the same frame even if
      // callFrame is replaced concurrently.
      final CallFrame currentCallFrame = callFrame;
      if (currentCallFrame == null) {
        callback.reject("outdated");
        return;
      }

      Scope localScope = JavaScriptDebuggerConsoleExecuteActionHandler.getLocalScope(currentCallFrame);
      if (localScope == null) {
        callback.reject("outdated");
        return;
      }

      // subResult completes callback with the Boolean this function returns once the variable list
      // has arrived.
      localScope.getVariables().subResult(callback, new Function<List<Variable>, Boolean>() {
        @Override
        public Boolean fun(List<Variable> variables) {
          // With no VM the load still succeeds, and the previous names and lookup items are left
          // untouched.
          if (viewSupport.getVm() == null) {
            return true;
          }

          // The token is finished in finally, so a failure while converting a value cannot leave
          // the read action open.
          AccessToken token = ReadAction.start();
          try {
            nameToPsiTypeName.clear();
            lookupElements.clear();

            nameToPsiTypeName.ensureCapacity(variables.size());
            lookupElements.ensureCapacity(variables.size());
            for (Variable variable : variables) {
              String name = variable.getName();
              // With duplicate names the map keeps the last variable's type name, while the list
              // still gets one item per variable.
              nameToPsiTypeName.put(name, backendTypeNameToPsiTypeName(variable.getValue()));
              LookupItem<String> item = LookupItem.fromString(name);
              Value value = variable.getValue();
              if (value != null) {
                item.setIcon(VariableView.getIcon(value));
              }
              lookupElements.add(item);
            }
          }
          finally {
            token.finish();
          }
          return true;
        }
      });
    }
  };

  public LocalVariablesHolder(@NotNull DebuggerViewSupport viewSupport) {
    super(viewSupport);
  }

  @Override
  protected AsyncValueLoader<?> getVariablesLoader() {
    return variablesLoader;
  }
}
