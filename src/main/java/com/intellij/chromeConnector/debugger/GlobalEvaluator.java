/*
 * Evaluates debugger expressions in the VM's global context, and lets objects printed to the
 * debugger console be inspected again later. printAndStoreValueToInspect prints a value and, for
 * objects, records the console offset range the text occupies in the values list. evaluate checks
 * that list first when the position lies in a light in-memory file. Only when no stored object
 * covers that offset does it fall back to the inherited VM evaluation. Both methods lock the list
 * while they read or write it.
 */
package com.intellij.chromeConnector.debugger;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.util.Pair;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.ObjectUtils;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.jetbrains.javascript.debugger.SegmentList;
import com.jetbrains.javascript.debugger.scripts.VmScriptFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.DebuggerViewSupport;
import org.jetbrains.debugger.EvaluateContext;
import org.jetbrains.debugger.VariableContextBase;
import org.jetbrains.debugger.VariableImpl;
import org.jetbrains.debugger.VariableView;
import org.jetbrains.debugger.values.ObjectValue;
import org.jetbrains.debugger.values.Value;

public final class GlobalEvaluator extends ChromeEvaluator {
    /**
     * Maps console offset ranges to a pair: the printed expression (or the object's description
     * when no expression was given) and the object shown there. Only printAndStoreValueToInspect
     * adds entries.
     */
    final SegmentList.SegmentListWithData<Pair<String, ObjectValue>> values = new SegmentList.SegmentListWithData();

    public GlobalEvaluator(@NotNull DebuggerViewSupport viewSupport) {
       // The evaluate context is fetched from the VM on every call rather than captured once, so
       // it follows whatever VM the view support holds now; values evaluated here are not offered
       // as watch expressions.
       super(new VariableContextBase() {
          @NotNull
          public EvaluateContext getEvaluateContext() {
             return viewSupport.getVm().getEvaluateContext();
          }

          public boolean watchableAsEvaluationExpression() {
             return false;
          }

          @NotNull
          public DebuggerViewSupport getViewSupport() {
             return viewSupport;
          }
       });
    }

    public void printAndStoreValueToInspect(@NotNull Value value, @Nullable String expression, @NotNull ConsoleViewContentType contentType) {
       ConsoleView console = JavaScriptDebuggerViewSupport.getDebugProcess(this.context).getSession().getConsoleView();
       String valueString;
       if(value instanceof ObjectValue) {
          valueString = VariableView.getObjectValueDescription((ObjectValue)value);
          ObjectValue objectValue = (ObjectValue)value;
          synchronized(this.values) {
             // remember the console range of the printed object so it can be inspected later
             int startOffset = console.getContentSize();
             // The range is taken before print, so it starts at the current end of the console;
             // e.g. with 120 characters already shown and a 6-character description, the object is
             // stored for offsets 120 to 126.
             this.values.add(Pair.create(ObjectUtils.chooseNotNull(expression, valueString), objectValue), startOffset, startOffset + valueString.length());
          }
       } else {
          // Primitive values are only printed and nothing is stored, so they cannot be found again
          // by offset.
          valueString = value.getValueString();
       }

       console.print(valueString, contentType);
    }

    public void evaluate(@NotNull String expression, @NotNull XDebuggerEvaluator.XEvaluationCallback callback, @Nullable XSourcePosition expressionPosition) {
       // Only positions inside a LightVirtualFile that is not a VM script file are looked up by
       // offset; any other position goes straight to the normal evaluation below.
       if(expressionPosition != null && expressionPosition.getFile() instanceof LightVirtualFile && !(expressionPosition.getFile() instanceof VmScriptFile)) {
          Value value;
          synchronized(this.values) {
             Pair<String, ObjectValue> expressionAndResult = this.values.getValueByOffset(expressionPosition.getOffset());
             value = expressionAndResult == null?null:expressionAndResult.second;
          }

          if(value != null) {
             // A stored object is handed back directly, named by the requested expression, without
             // asking the VM again.
             callback.evaluated(new VariableView(new VariableImpl(expression, value, null), this.context));
             return;
          }
       }

       super.evaluate(expression, callback, expressionPosition);
    }
}
