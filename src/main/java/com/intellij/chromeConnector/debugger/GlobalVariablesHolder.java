/*
 * Collects the property names of the JavaScript global object for console completion. The loader
 * evaluates "this" in the VM and reads its properties. For each property it records a PSI type
 * name in the inherited nameToPsiTypeName map, and for names that had no type name yet it adds a
 * lookup element, with an icon when the value is known. On success the result is always true. It
 * is rejected when no VM is connected or when the evaluation of "this" fails. The inherited holder
 * reaches this loader through getVariablesLoader.
 */
package com.intellij.chromeConnector.debugger;

import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.openapi.util.AsyncValueLoader;
import com.intellij.util.Consumer;
import com.intellij.util.Function;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.DebuggerViewSupport;
import org.jetbrains.debugger.EvaluateContext;
import org.jetbrains.debugger.Variable;
import org.jetbrains.debugger.VariableView;
import org.jetbrains.debugger.Vm;
import org.jetbrains.debugger.values.ObjectValue;
import org.jetbrains.debugger.values.Value;

class GlobalVariablesHolder extends VariablesHolder {
    private final AsyncValueLoader<Boolean> variablesLoader = new AsyncValueLoader<Boolean>() {
        protected boolean isCancelOnReject() {
            return true;
        }

        protected void load(@NotNull final AsyncResult<Boolean> result) {
            Vm vm = GlobalVariablesHolder.this.viewSupport.getVm();
            if (vm == null) {
                result.reject("vm disconnected");
            } else {
                // A value manager named after the console handler class groups the remote objects
                // created by this load, so they can be released together once the result settles.
                final EvaluateContext evaluateContext = vm.getEvaluateContext().withValueManager(JavaScriptDebuggerConsoleExecuteActionHandler.class.getSimpleName());
                evaluateContext.evaluate("this").subResult(new Function<Value, Object>() {
                    public Object fun(Value value) {
                        // If the global "this" is not an object there are no properties to
                        // collect, and the load finishes at once as true.
                        if (!(value instanceof ObjectValue)) {
                            result.setDone(Boolean.valueOf(true));
                        } else {
                            ((ObjectValue) value).getProperties().subResult(result, new Function<List<Variable>, Boolean>() {
                                public Boolean fun(List<Variable> variables) {
                                    // The VM may disconnect while properties load; in that case,
                                    // as with an empty list, nothing is recorded and the result is
                                    // still true.
                                    if (GlobalVariablesHolder.this.viewSupport.getVm() != null && !variables.isEmpty()) {
                                        // Type names and icons are computed under a read action,
                                        // which the finally block ends even if a variable throws.
                                        AccessToken token = ReadAction.start();

                                        try {
                                            for (Variable variable : variables) {
                                                String name = variable.getName();
                                                String psiTypeName = VariablesHolder.backendTypeNameToPsiTypeName(variable.getValue());
                                                // put always overwrites the type name, but a lookup
                                                // element is added only when the map returned no
                                                // previous type name, so repeated loads do not add a
                                                // second entry for the same global.
                                                String existingPsiTypeName = GlobalVariablesHolder.this.nameToPsiTypeName.put(name, psiTypeName);
                                                if (existingPsiTypeName == null) {
                                                    LookupItem lookupItem = LookupItem.fromString(name);
                                                    Value value = variable.getValue();
                                                    if (value != null) {
                                                        lookupItem.setIcon(VariableView.getIcon(value));
                                                    }

                                                    GlobalVariablesHolder.this.lookupElements.add(lookupItem);
                                                }
                                            }

                                            return Boolean.valueOf(true);
                                        } finally {
                                            token.finish();
                                        }
                                    } else {
                                        return Boolean.valueOf(true);
                                    }
                                }
                            });
                        }

                        return null;
                    }
                }).notifyWhenRejected(result);
                // Runs whether the load succeeds or is rejected, freeing the remote objects held
                // by the value manager.
                result.doWhenProcessed(new Consumer<Boolean>() {
                    public void consume(Boolean aBoolean) {
                        evaluateContext.releaseObjects();
                    }
                });
            }
        }
    };

    public GlobalVariablesHolder(@NotNull DebuggerViewSupport viewSupport) {
        super(viewSupport);
    }

    protected AsyncValueLoader<?> getVariablesLoader() {
        return this.variablesLoader;
    }
}
