/*
 * Builds one protocol request per evaluation and reads back an EvaluateResult. When no exception
 * is reported, the value is created through the value manager. Otherwise the result is rejected
 * with the description of the thrown value. Without extra values, createRequest supplies the
 * request; with them, the expression is wrapped in a function and sent as Runtime.callFunctionOn.
 */
package org.jetbrains.wip;

import com.intellij.openapi.util.AsyncResult;
import com.intellij.util.PairConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.EvaluateContextAdditionalParameter;
import org.jetbrains.debugger.EvaluateContextBase;
import org.jetbrains.debugger.values.Value;
import org.jetbrains.wip.protocol.WipRequest;
import org.jetbrains.wip.protocol.runtime.CallFunctionOn;
import org.jetbrains.wip.protocol.runtime.Evaluate;
import org.jetbrains.wip.protocol.runtime.EvaluateResult;

/**
 * Evaluates in the page's global scope; a call frame's context overrides createRequest. With
 * additional values the expression runs in a function whose parameters they are (and its this,
 * for "this"), called on an object among them.
 */
public class WipGlobalEvaluateContext extends EvaluateContextBase<WipValueManager> {
  public WipGlobalEvaluateContext(@NotNull WipValueManager valueManager) {
    super(valueManager);
  }

  @NotNull
  protected WipRequest createRequest(@NotNull String expression) {
    return new Evaluate(expression);
  }

  @NotNull
  @Override
  public AsyncResult<Value> evaluate(@NotNull String expression, @Nullable Map<String, EvaluateContextAdditionalParameter> additionalContext) {
    WipRequest request;
    // Both a null map and an empty one take the plain request.
    if (additionalContext == null || additionalContext.isEmpty()) {
      request = createRequest(expression);
    }
    else {
      // An explicit "this" entry wins. Otherwise the first object value met in the map's iteration
      // order is used.
      EvaluateContextAdditionalParameter thisObject = additionalContext.get("this");
      StringBuilder parameters = new StringBuilder();
      List<String> arguments = new ArrayList<String>();
      for (Map.Entry<String, EvaluateContextAdditionalParameter> entry : additionalContext.entrySet()) {
        if (thisObject == null && entry.getValue() instanceof WipObjectValue) {
          thisObject = entry.getValue();
        }
        // The "this" entry is not a parameter. The other entries become parameters and arguments
        // in the same iteration order, so they line up by position.
        if (!entry.getKey().equals("this")) {
          parameters.append(parameters.length() == 0 ? "" : ", ").append(entry.getKey());
          arguments.add(WipValueManager.toCallArgument(entry.getValue()));
        }
      }
      // This also rejects when the "this" entry is not an object value.
      if (!(thisObject instanceof WipObjectValue)) {
        return AsyncResult.rejected("No object to evaluate on");
      }
      // For example, {a: 1, obj: o} with "a + 1" sends "function(a, obj) { return (a + 1\n); }" on
      // o. The newline keeps a trailing // comment in the expression from swallowing the closing
      // parenthesis.
      request = new CallFunctionOn(((WipObjectValue)thisObject).getObjectId(), "function(" + parameters + ") { return (" + expression + "\n); }", arguments);
    }

    return getValueManager().getVm().getCommandProcessor().send(request, new PairConsumer<EvaluateResult, AsyncResult<Value>>() {
      @Override
      public void consume(EvaluateResult result, AsyncResult<Value> value) {
        if (result.exceptionDetails() == null) {
          value.setDone(getValueManager().createValue(result.result()));
        }
        else {
          // The rejection text is the description of the thrown value.
          value.reject(result.result().description());
        }
      }
    });
  }
}
