/*
 * Represents one paused frame built from the browser's call frame data. Its scopes are computed
 * lazily from the scope chain, and each scope loads its variables as the properties of its scope
 * object through the value manager. reinit swaps the data, value manager and lazy scopes together,
 * so a frame kept across pauses uses fresh object ids. Expressions are evaluated with
 * Debugger.evaluateOnCallFrame, sending the frame id held at request time.
 */
package org.jetbrains.wip;

import com.intellij.openapi.util.AsyncResult;
import com.intellij.openapi.util.NotNullLazyValue;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.CallFrameBase;
import org.jetbrains.debugger.DeclarativeScope;
import org.jetbrains.debugger.EvaluateContext;
import org.jetbrains.debugger.Scope;
import org.jetbrains.debugger.Script;
import org.jetbrains.debugger.Variable;
import org.jetbrains.debugger.values.ObjectValue;
import org.jetbrains.wip.protocol.WipRequest;
import org.jetbrains.wip.protocol.debugger.CallFrameValue;
import org.jetbrains.wip.protocol.debugger.EvaluateOnCallFrame;
import org.jetbrains.wip.protocol.debugger.ScopeValue;
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue;

final class WipCallFrame extends CallFrameBase {
  /**
   * Volatile because reinit may replace it while other threads read the script id or build
   * requests.
   */
  private volatile CallFrameValue data;
  private volatile WipValueManager valueManager;
  private final EvaluateContext evaluateContext;

  WipCallFrame(@NotNull WipValueManager valueManager, @NotNull CallFrameValue data) {
    super(data.functionName(), data.location().lineNumber(), data.location().columnNumber());
    reinit(data, valueManager);
    evaluateContext = new WipGlobalEvaluateContext(valueManager) {
      @NotNull
      @Override
      protected WipRequest createRequest(@NotNull String expression) {
        // This reads the field rather than the constructor's argument, so after reinit the new
        // frame id is sent. The context keeps the value manager given at construction.
        return new EvaluateOnCallFrame(WipCallFrame.this.data.callFrameId(), expression);
      }
    };
  }

  /**
   * Takes the frame's new data (the same position, new object ids).
   */
  void reinit(@NotNull final CallFrameValue data, @NotNull final WipValueManager manager) {
    this.data = data;
    valueManager = manager;
    // A fresh lazy value drops any scopes computed from the old data. The closure captures the
    // method's data and manager, not the fields.
    scopes = new NotNullLazyValue<List<Scope>>() {
      @NotNull
      @Override
      protected List<Scope> compute() {
        List<Scope> result = new ArrayList<Scope>();
        for (ScopeValue scopeValue : data.scopeChain()) {
          final RemoteObjectValue object = scopeValue.object();
          result.add(new DeclarativeScope<WipValueManager>(scopeType(scopeValue.type()), object.className(), manager) {
            @Override
            protected void loadVariables(@NotNull AsyncResult<List<? extends Variable>> result) {
              loadScopeObjectProperties((ObjectValue)manager.createValue(object), result);
            }
          });
        }
        return result;
      }
    };
  }

  @NotNull
  private static Scope.Type scopeType(@NotNull String type) {
    // Matches the protocol type against enum names ignoring case, so "local" matches a constant
    // named LOCAL. A type with no such constant gives UNKNOWN.
    for (Scope.Type value : Scope.Type.values()) {
      if (value.name().equalsIgnoreCase(type)) {
        return value;
      }
    }
    return Scope.Type.UNKNOWN;
  }

  @NotNull
  List<ScopeValue> getScopesData() {
    return data.scopeChain();
  }

  @NotNull
  String getScriptId() {
    return data.location().scriptId();
  }

  @NotNull
  @Override
  public EvaluateContext getEvaluateContext() {
    return evaluateContext;
  }

  @Nullable
  @Override
  public Script getScript() {
    // Null when the script manager has no script with this id.
    return valueManager.getVm().getScriptManager().findScript(getScriptId());
  }

  @Override
  public Object getEqualityObject() {
    // For example, script "42" and function "foo" give "42#foo". The line is left out, so frames
    // of the same function compare equal at different positions.
    return getScriptId() + '#' + getFunctionName();
  }
}
