/*
 * Wraps a page object by its remote object id. Properties load with one Runtime.getProperties
 * request. Each returned descriptor becomes a WipProperty whose value, getter and setter are made
 * through the value manager, with this object as its owner. The Function subclass marks function
 * objects: they report no source position (-1), have no scopes and resolve to themselves.
 */
package org.jetbrains.wip;

import com.intellij.openapi.util.AsyncResult;
import com.intellij.util.ThreeState;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.Scope;
import org.jetbrains.debugger.ValueModifier;
import org.jetbrains.debugger.Variable;
import org.jetbrains.debugger.values.FunctionValue;
import org.jetbrains.debugger.values.ObjectValueBase;
import org.jetbrains.debugger.values.Value;
import org.jetbrains.debugger.values.ValueType;
import org.jetbrains.wip.protocol.runtime.GetProperties;
import org.jetbrains.wip.protocol.runtime.GetPropertiesResult;
import org.jetbrains.wip.protocol.runtime.PropertyDescriptor;
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue;

/**
 * An object of the page. It changes and reads its properties for them, by evaluations where it is
 * named "host".
 */
class WipObjectValue extends ObjectValueBase<WipValueManager> implements ValueModifier {
  private final RemoteObjectValue remote;

  WipObjectValue(@NotNull ValueType type, @NotNull RemoteObjectValue remote, @NotNull WipValueManager valueManager) {
    super(type, valueManager);
    this.remote = remote;
  }

  @NotNull
  String getObjectId() {
    //noinspection ConstantConditions
    return remote.objectId();
  }

  @Nullable
  @Override
  public String getValueString() {
    return remote.description();
  }

  @Nullable
  @Override
  public String getClassName() {
    return remote.className();
  }

  @Override
  protected void loadProperties(@NotNull AsyncResult<List<Variable>> result) {
    // If the value manager marks the result obsolete, it rejects the result and nothing is sent.
    if (valueManager.rejectIfObsolete(result)) {
      return;
    }
    final WipValueManager manager = (WipValueManager)valueManager;
    // send completes the given result with the list built below, or rejects it when the request
    // fails.
    manager.getVm().getCommandProcessor().send(result, new GetProperties(getObjectId(), true, false), new com.intellij.util.Function<GetPropertiesResult, List<Variable>>() {
      @Override
      public List<Variable> fun(GetPropertiesResult properties) {
        List<Variable> variables = new ArrayList<Variable>();
        for (PropertyDescriptor descriptor : properties.result()) {
          RemoteObjectValue value = descriptor.value();
          // A descriptor without a value, such as an accessor property, gets a null value.
          variables.add(new WipProperty(descriptor.name(), value == null ? null : manager.createValue(value), descriptor,
                                        toFunction(descriptor.get()), toFunction(descriptor.set()), WipObjectValue.this));
        }
        return variables;
      }
    });
  }

  /**
   * Null for no accessor: absent, or sent as undefined.
   */
  @Nullable
  private FunctionValue toFunction(@Nullable RemoteObjectValue accessor) {
    Value value = accessor == null ? null : ((WipValueManager)valueManager).createValue(accessor);
    // An accessor that the value manager does not turn into a function value, such as undefined,
    // gives null.
    return value instanceof FunctionValue ? (FunctionValue)value : null;
  }

  static final class Function extends WipObjectValue implements FunctionValue {
    Function(@NotNull RemoteObjectValue remote, @NotNull WipValueManager valueManager) {
      super(ValueType.FUNCTION, remote, valueManager);
    }

    @NotNull
    @Override
    public AsyncResult<FunctionValue> resolve() {
      // Already resolved, so a done result holding itself is returned.
      return AsyncResult.<FunctionValue>done(this);
    }

    @Override
    public int getOpenParenLine() {
      // -1 means no known position; the column below uses the same value.
      return -1;
    }

    @Override
    public int getOpenParenColumn() {
      return -1;
    }

    @Nullable
    @Override
    public Scope[] getScopes() {
      // No scopes are known, which matches hasScopes returning NO.
      return null;
    }

    @NotNull
    @Override
    public ThreeState hasScopes() {
      return ThreeState.NO;
    }
  }
}
