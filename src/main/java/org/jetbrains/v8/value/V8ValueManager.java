package org.jetbrains.v8.value;

import com.intellij.openapi.util.AsyncResult;
import com.intellij.util.Function;
import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;
import org.chromium.sdk.internal.v8native.protocol.input.SomeHandle;
import org.chromium.sdk.internal.v8native.protocol.input.ValueHandle;
import org.chromium.sdk.internal.v8native.protocol.output.LookupMessage;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.ValueManager;
import org.jetbrains.debugger.values.PrimitiveValue;
import org.jetbrains.debugger.values.Value;
import org.jetbrains.debugger.values.ValueType;
import org.jetbrains.v8.V8Vm;
import org.jetbrains.v8.protocol.GetObjects;
import org.jetbrains.v8.protocol.GetObjectsResult;
import org.jetbrains.v8.protocol.ObjectDescriptor;
import org.jetbrains.v8.protocol.PropertyDescriptor;

import java.util.List;
import java.util.Locale;

/**
 * The values of one pause (or of the running VM). V8 itself names values by handle: the handles
 * seen are kept, others are looked up. The support script names objects by id: the objects it
 * sent are kept (store), others are asked for.
 */
public class V8ValueManager extends ValueManager {
  /**
   * V8's own default.
   */
  private static final int MAX_STRING_LENGTH = 80;

  private final V8Vm vm;
  /**
   * handles holds V8 handles by number; objects holds support script descriptors by id; values
   * holds what was made from objects, so one id yields one Value.
   */
  private final TIntObjectHashMap<ValueHandle> handles = new TIntObjectHashMap<ValueHandle>();
  private final TIntObjectHashMap<ObjectDescriptor> objects = new TIntObjectHashMap<ObjectDescriptor>();
  private final TIntObjectHashMap<Value> values = new TIntObjectHashMap<Value>();

  public V8ValueManager(@NotNull V8Vm vm) {
    this.vm = vm;
  }

  @NotNull
  public V8Vm getVm() {
    return vm;
  }

  @Override
  public synchronized void clearCaches() {
    super.clearCaches();
    handles.clear();
    objects.clear();
    values.clear();
  }

  public synchronized void store(@Nullable List<ObjectDescriptor> descriptors) {
    if (descriptors != null) {
      for (ObjectDescriptor descriptor : descriptors) {
        // A later descriptor with the same id replaces the earlier one, but a value already made
        // from it stays in values.
        objects.put(descriptor.id(), descriptor);
      }
    }
  }

  /**
   * The object of this id, null when none was stored.
   */
  @Nullable
  public synchronized Value getValue(int id) {
    Value value = values.get(id);
    ObjectDescriptor descriptor = objects.get(id);
    if (value == null && descriptor != null) {
      // A descriptor without a type is taken as a plain object.
      ValueType type = descriptor.type() == null ? ValueType.OBJECT : descriptor.type();
      if (type == ValueType.FUNCTION) {
        value = new FunctionReference(descriptor, this);
      }
      else if (type == ValueType.STRING) {
        //noinspection ConstantConditions
        value = new LoadableString(this, id, descriptor.description(), descriptor.length());
      }
      else {
        value = new ObjectReference(type, descriptor, this);
      }
      // Cached, so later calls for this id return the same instance.
      values.put(id, value);
    }
    return value;
  }

  /**
   * Done with the object of this id, asked for when not stored; with null when the VM has none.
   */
  @NotNull
  public AsyncResult<Value> getOrLoadValue(final int id) {
    Value value = getValue(id);
    if (value != null) {
      return AsyncResult.done(value);
    }
    // The request is sent outside the lock; the reply's objects are stored before the id is read
    // again.
    return vm.getCommandProcessor().send(new GetObjects(id), new Function<GetObjectsResult, Value>() {
      @Override
      public Value fun(GetObjectsResult result) {
        store(result.objects());
        // Null when the reply did not include this id.
        return getValue(id);
      }
    });
  }

  /**
   * A primitive made from the descriptor, else the stored object (null when not stored).
   */
  @Nullable
  public Value createValue(@NotNull PropertyDescriptor descriptor) {
    if (descriptor.objectId() != -1) {
      return getValue(descriptor.objectId());
    }
    String value = descriptor.value();
    // A primitive without value text shows its type name, e.g. UNDEFINED gives "undefined";
    // Locale.ENGLISH keeps the lower-casing independent of the default locale.
    return new PrimitiveValue(descriptor.type(), value == null ? descriptor.type().name().toLowerCase(Locale.ENGLISH) : value);
  }

  @NotNull
  public Value addHandleFromRefs(@NotNull SomeHandle handle) {
    return createValue(handle.asValueHandle());
  }

  /**
   * The value of the handle, which is kept.
   */
  @NotNull
  public Value createValue(@NotNull ValueHandle handle) {
    synchronized (this) {
      // The handle is kept so that later ref lookups find it without asking the VM.
      handles.put(handle.handle(), handle);
    }
    String type = handle.type();
    switch (type) {
      case "undefined":
      case "null":
      case "boolean":
      case "number":
        // The type string maps to the enum constant by upper-casing, e.g. "number" to NUMBER; the
        // handle's text is the value.
        return new PrimitiveValue(ValueType.valueOf(type.toUpperCase(Locale.ENGLISH)), handle.text());
      case "string":
        String value = handle.value();
        // A length greater than the sent value means the text was cut, e.g. 200 characters with 80
        // sent, so the string is made loadable.
        return handle.length() > value.length() ? new LoadableString(this, handle.handle(), value, handle.length()) : new PrimitiveValue(ValueType.STRING, value);
      case "function":
        return new V8Function(handle, this);
      default:
        // Any other type is an object; the class name Array marks an array.
        return new V8Object("Array".equals(handle.className()) ? ValueType.ARRAY : ValueType.OBJECT, handle, this);
    }
  }

  /**
   * Done with the values of the items, in their order; the handles not seen yet are looked up.
   */
  @NotNull
  public AsyncResult<Value[]> getOrLoadValueFromRefs(@NotNull final List<PropertyItem> items) {
    TIntArrayList unknown = new TIntArrayList();
    // Only the collecting of unknown refs runs under the lock; the lookup is sent outside it.
    synchronized (this) {
      for (PropertyItem item : items) {
        if (!handles.containsKey(item.ref)) {
          unknown.add(item.ref);
        }
      }
    }
    if (unknown.isEmpty()) {
      // All refs known: done at once, without a request.
      return AsyncResult.done(createValues(items, null));
    }
    // Strings in the reply are cut at MAX_STRING_LENGTH characters; longer ones become loadable
    // strings.
    return vm.getCommandProcessor().send(new LookupMessage(unknown.toNativeArray(), false, MAX_STRING_LENGTH), new Function<TIntObjectHashMap<ValueHandle>, Value[]>() {
      @Override
      public Value[] fun(TIntObjectHashMap<ValueHandle> found) {
        return createValues(items, found);
      }
    });
  }

  @NotNull
  private Value[] createValues(@NotNull List<PropertyItem> items, @Nullable TIntObjectHashMap<ValueHandle> found) {
    Value[] result = new Value[items.size()];
    for (int i = 0; i < result.length; i++) {
      int ref = items.get(i).ref;
      // A handle from the reply is used before a kept one.
      ValueHandle handle = found == null ? null : found.get(ref);
      if (handle == null) {
        synchronized (this) {
          handle = handles.get(ref);
        }
      }
      // createValue keeps each handle, so a ref seen here is found without a request next time.
      result[i] = createValue(handle);
    }
    return result;
  }
}
