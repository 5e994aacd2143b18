// Stand-in for the script debugger's ValueModifierUtil.
package org.jetbrains.debugger;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.util.Consumer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.values.Value;

import java.util.Collections;

public final class ValueModifierUtil {
  private ValueModifierUtil() {
  }

  /**
   * Evaluates newValue, then sets the variable to what it gave; the variable then holds it.
   */
  @NotNull
  public static ActionCallback setValue(@NotNull final Variable variable, String newValue, @NotNull final EvaluateContext evaluateContext,
                                        @NotNull final ValueModifier modifier) {
    final ActionCallback callback = new ActionCallback();
    evaluateContext.evaluate(newValue).doWhenDone(new Consumer<Value>() {
      @Override
      public void consume(final Value value) {
        modifier.setValue(variable, value, evaluateContext).doWhenDone(new Runnable() {
          @Override
          public void run() {
            variable.setValue(value);
          }
        }).notify(callback);
      }
    }).notifyWhenRejected(callback);
    return callback;
  }

  /**
   * Evaluates the variable as a member of host, which the expression names hostName.
   */
  @NotNull
  public static AsyncResult<Value> evaluateGet(@NotNull final Variable variable, @NotNull EvaluateContextAdditionalParameter host,
                                               @NotNull EvaluateContext evaluateContext, @NotNull String hostName) {
    StringBuilder expression = new StringBuilder(hostName);
    appendName(expression, variable.getName(), false);
    return evaluateContext.evaluate(expression.toString(), Collections.singletonMap(hostName, host)).doWhenDone(new Consumer<Value>() {
      @Override
      public void consume(Value value) {
        variable.setValue(value);
      }
    });
  }

  /**
   * Appends ".name", or ["name"] where name isn't an identifier (or quoted is set).
   */
  public static void appendName(@NotNull StringBuilder builder, @NotNull String name, boolean quoted) {
    boolean identifier = !quoted && !name.isEmpty() && Character.isJavaIdentifierStart(name.charAt(0));
    for (int i = 1; identifier && i < name.length(); i++) {
      identifier = Character.isJavaIdentifierPart(name.charAt(i));
    }
    if (identifier) {
      builder.append('.').append(name);
    }
    else if (!quoted && !name.isEmpty() && name.chars().allMatch(Character::isDigit)) {
      builder.append('[').append(name).append(']');
    }
    else {
      builder.append("[\"").append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"]");
    }
  }
}
