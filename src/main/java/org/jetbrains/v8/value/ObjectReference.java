/*
 * Turns the property descriptors of a VM object into debugger Variables. loadProperties either
 * uses the descriptors delivered with the object or sends GetProperties; both paths end in
 * createVariables. That method builds a plain variable, or a V8Property with getter and setter
 * function values, for each descriptor whose objects the value manager already knows. It gathers
 * the ids of unknown objects, fetches them with one GetObjects request, stores them and fills the
 * remaining slots in a second pass. getIndexedProperties asks for an index window and feeds
 * ranges, primitive values or built variables to a consumer. Every VM round trip checks whether
 * the value manager has become obsolete.
 */
package org.jetbrains.v8.value;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.util.Consumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PairConsumer;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.TIntArrayList;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.chromium.sdk.internal.v8native.protocol.input.CommandResponse;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.Variable;
import org.jetbrains.debugger.VariableImpl;
import org.jetbrains.debugger.values.FunctionValue;
import org.jetbrains.debugger.values.IndexedVariablesConsumer;
import org.jetbrains.debugger.values.PrimitiveValue;
import org.jetbrains.debugger.values.Value;
import org.jetbrains.debugger.values.ValueType;
import org.jetbrains.rpc.ErrorConsumer;
import org.jetbrains.v8.protocol.GetIndexedProperties;
import org.jetbrains.v8.protocol.GetIndexedPropertiesResult;
import org.jetbrains.v8.protocol.GetObjects;
import org.jetbrains.v8.protocol.GetObjectsResult;
import org.jetbrains.v8.protocol.GetProperties;
import org.jetbrains.v8.protocol.GetPropertiesResult;
import org.jetbrains.v8.protocol.ObjectDescriptor;
import org.jetbrains.v8.protocol.PropertyDescriptor;

/**
 * An object value of the debugged V8 VM, referenced by its handle id.
 * Property descriptors delivered together with the object are used once before the properties are requested from the VM.
 */
public class ObjectReference extends V8Object {
  protected final int id;
  private final String className;
  private final String description;

  // cache
  private volatile List<PropertyDescriptor> preloadedPropertyDescriptors;

  public ObjectReference(@NotNull ValueType type, @NotNull ObjectDescriptor descriptor, @NotNull V8ValueManager valueManager) {
    super(type, null, valueManager);

    id = descriptor.id();
    className = descriptor.className();
    // When the descriptor has no description, the class name is shown instead.
    description = ObjectUtils.chooseNotNull(descriptor.description(), className);
    // nullize turns an empty list into null, so an object delivered with no properties goes to the
    // VM when they are loaded.
    preloadedPropertyDescriptors = ContainerUtil.nullize(descriptor.properties());
  }

  @Override
  public int getRef() {
    return id;
  }

  @Override
  @Nullable
  public String getClassName() {
    return className;
  }

  @Override
  @Nullable
  public String getValueString() {
    return description;
  }

  @Override
  protected void loadProperties(@NotNull final AsyncResult<List<Variable>> result) {
    List<PropertyDescriptor> list = this.preloadedPropertyDescriptors;
    if (list == null) {
      // An obsolete value manager rejects the result and no command is sent.
      if (valueManager.rejectIfObsolete(result)) {
        return;
      }

      ((V8ValueManager)valueManager).getVm().getCommandProcessor().send(result, new GetProperties(id), new PairConsumer<GetPropertiesResult, AsyncResult<List<Variable>>>() {
        @Override
        public void consume(GetPropertiesResult response, AsyncResult<List<Variable>> mainResult) {
          // Checked again because the value manager can become obsolete while the command is in
          // flight.
          if (valueManager.rejectIfObsolete(mainResult)) {
            return;
          }

          ((V8ValueManager)valueManager).store(response.objects());
          createVariables(response.properties(), mainResult, true);
        }
      });
      return;
    }

    // Cleared so the preloaded list is used only once; the next load asks the VM.
    preloadedPropertyDescriptors = null;
    createVariables(list, result, true);
  }

  /**
   * variables[i] always matches propertyDescriptors.get(i), and null slots mark properties whose
   * objects are still unknown. mainResult completes with the whole list, either right away or
   * after one GetObjects request; updateCacheStamp decides whether the cache stamp is refreshed
   * when it completes.
   */
  protected final void createVariables(@NotNull final List<PropertyDescriptor> propertyDescriptors, @NotNull final AsyncResult<List<Variable>> mainResult, final boolean updateCacheStamp) {
    final Variable[] variables = new Variable[propertyDescriptors.size()];

    TIntArrayList unresolvedObjects = null;
    for (int i = 0; i < propertyDescriptors.size(); i++) {
      PropertyDescriptor propertyDescriptor = propertyDescriptors.get(i);
      // A getter and setter both equal to -1 mark a plain data property; any other value is an
      // accessor pair.
      if (propertyDescriptor.getter() == -1 && propertyDescriptor.setter() == -1) {
        Value value = ((V8ValueManager)valueManager).createValue(propertyDescriptor);
        // A null value means the referenced object is not yet known, so its id is queued and the
        // slot stays null.
        if (value == null) {
          if (unresolvedObjects == null) {
            unresolvedObjects = new TIntArrayList();
          }

          int objectId = propertyDescriptor.objectId();
          assert objectId >= 0;
          unresolvedObjects.add(objectId);
        }
        else {
          variables[i] = new VariableImpl(propertyDescriptor.name(), value, this);
        }
      }
      else {
        FunctionValue getter;
        if (propertyDescriptor.getter() == -1) {
          getter = null;
        }
        else {
          Value value = ((V8ValueManager)valueManager).getValue(propertyDescriptor.getter());
          if (value == null) {
            if (unresolvedObjects == null) {
              unresolvedObjects = new TIntArrayList();
            }
            unresolvedObjects.add(propertyDescriptor.getter());
            // The second pass needs the setter too.
            if (propertyDescriptor.setter() != -1 && ((V8ValueManager)valueManager).getValue(propertyDescriptor.setter()) == null) {
              unresolvedObjects.add(propertyDescriptor.setter());
            }
            // Skipping leaves the slot null; the second pass rebuilds the whole property once
            // getter and setter are both stored.
            continue;
          }
          else {
            getter = (FunctionValue)value;
          }
        }

        FunctionValue setter;
        if (propertyDescriptor.setter() == -1) {
          setter = null;
        }
        else {
          Value value = ((V8ValueManager)valueManager).getValue(propertyDescriptor.setter());
          if (value == null) {
            if (unresolvedObjects == null) {
              unresolvedObjects = new TIntArrayList();
            }
            unresolvedObjects.add(propertyDescriptor.setter());
            // Reached when the getter is known or absent but the setter is not.
            continue;
          }
          else {
            setter = (FunctionValue)value;
          }
        }

        variables[i] = new V8Property(propertyDescriptor.name(), getter, setter, this);
      }
    }

    // When every object was known, the list completes synchronously with no request.
    if (unresolvedObjects == null) {
      if (updateCacheStamp) {
        updateCacheStamp();
      }
      mainResult.setDone(Arrays.asList(variables));
    }
    else {
      // Obsolete managers reject here, before the request that would fetch the unresolved objects.
      if (valueManager.rejectIfObsolete(mainResult)) {
        return;
      }

      ((V8ValueManager)valueManager).getVm().getCommandProcessor().send(mainResult, new GetObjects(unresolvedObjects), new PairConsumer<GetObjectsResult, AsyncResult<List<Variable>>>() {
        @Override
        public void consume(GetObjectsResult response, AsyncResult<List<Variable>> mainResult) {
          if (valueManager.rejectIfObsolete(mainResult)){
            return;
          }

          ((V8ValueManager)valueManager).store(response.objects());
          // Only null slots are rebuilt. For example, descriptors [a: known data, b: unknown
          // getter 7] give variables [a, null] and unresolved [7]; after object 7 is stored, slot
          // 1 becomes a V8Property.
          for (int i = 0, length = variables.length; i < length; i++) {
            if (variables[i] == null) {
              PropertyDescriptor propertyDescriptor = propertyDescriptors.get(i);
              if (propertyDescriptor.getter() == -1 && propertyDescriptor.setter() == -1) {
                Value value = ((V8ValueManager)valueManager).createValue(propertyDescriptor);
                if (value == null) {
                  // An object still unknown after the fetch gets a placeholder string value, so
                  // the list never has a null slot.
                  value = new PrimitiveValue(ValueType.STRING, "Internal error, please create issue at http://issues.example/dashboard#newissue=yes");
                }
                variables[i] = new VariableImpl(propertyDescriptor.name(), value, ObjectReference.this);
              }
              else {
                Value value = ((V8ValueManager)valueManager).getValue(propertyDescriptor.getter());
                // A getter id that still does not resolve to a function value throws
                // IllegalStateException.
                if (propertyDescriptor.getter() != -1 && !(value instanceof FunctionValue)) {
                  throw new IllegalStateException();
                }
                FunctionValue getter = propertyDescriptor.getter() == -1 ? null : (FunctionValue)value;

                value = ((V8ValueManager)valueManager).getValue(propertyDescriptor.setter());
                if (propertyDescriptor.setter() != -1 && !(value instanceof FunctionValue)) {
                  throw new IllegalStateException();
                }
                FunctionValue setter = propertyDescriptor.setter() == -1 ? null : (FunctionValue)value;

                variables[i] = new V8Property(propertyDescriptor.name(), getter, setter, ObjectReference.this);
              }
            }
          }

          if (updateCacheStamp) {
            updateCacheStamp();
          }
          mainResult.setDone(Arrays.asList(variables));
        }
      }, new ErrorConsumer<AsyncResult<List<Variable>>, CommandResponse.Error.ErrorDetails>() {
        @Override
        public void consume(String message, @Nullable CommandResponse.Error.ErrorDetails errorDetails, AsyncResult<List<Variable>> mainResult) {
          // lets return properties names at least
          for (int i = 0, length = variables.length; i < length; i++) {
            if (variables[i] == null) {
              variables[i] = new VariableImpl(propertyDescriptors.get(i).name(), new PrimitiveValue(ValueType.STRING, "internal error: cannot get object"));
            }
          }

          mainResult.setDone(Arrays.asList(variables));
        }
      });
    }
  }

  @NotNull
  @Override
  public ActionCallback getIndexedProperties(final int from, int to, int bucketThreshold, @NotNull final IndexedVariablesConsumer consumer, @Nullable final ValueType componentType) {
    // The request covers indexes from..to for this object; bucketThreshold is passed through
    // unchanged.
    final GetIndexedProperties request = new GetIndexedProperties(id, bucketThreshold, from, to);
    if (componentType != null) {
      // The component type travels as its enum ordinal.
      request.componentType(componentType.ordinal());
    }
    AsyncResult<Void> resultCallback = getVm().getCommandProcessor().send(request, new PairConsumer<GetIndexedPropertiesResult, AsyncResult<Void>>() {
      @Override
      public void consume(GetIndexedPropertiesResult response, final AsyncResult<Void> mainResult) {
        ((V8ValueManager)valueManager).store(response.objects());
        if (consumer.isObsolete()) {
          mainResult.setDone();
          return;
        }

        // The response takes one of three shapes, tried in this order: ranges, primitive values,
        // or property descriptors.
        if (response.ranges() != null) {
          consumer.consumeRanges(response.ranges());
          mainResult.setDone();
        }
        else if (response.values() != null) {
          // Primitive values come back only when a component type was given, since each one is
          // wrapped with it.
          assert componentType != null;

          List<String> values = response.values();
          final Variable[] variables = new Variable[values.size()];
          // Names count up from the window's start; from=10 with three values gives "10", "11" and
          // "12".
          for (int i = 0, nameIndex = from; i < values.size(); i++, nameIndex++) {
            variables[i] = new VariableImpl(Integer.toString(nameIndex), new PrimitiveValue(componentType, values.get(i)), ObjectReference.this);
          }
          consumer.consumeVariables(Arrays.asList(variables));
          mainResult.setDone();
        }
        else {
          List<PropertyDescriptor> properties = response.properties();
          // A null or empty property list still calls the consumer, with an empty list.
          if (ContainerUtil.isEmpty(properties)) {
            consumer.consumeVariables(Collections.<Variable>emptyList());
            mainResult.setDone();
          }
          else {
            AsyncResult<List<Variable>> result = new AsyncResult<List<Variable>>();
            // Indexed loads pass false, so they never update the cache stamp.
            createVariables(properties, result, false);
            result
              .doWhenDone(new Consumer<List<Variable>>() {
                @Override
                public void consume(List<Variable> variables) {
                  // The consumer may have become obsolete while unknown objects were fetched;
                  // mainResult completes either way.
                  if (!consumer.isObsolete()) {
                    consumer.consumeVariables(variables);
                  }
                  mainResult.setDone();
                }
              })
              .notifyWhenRejected(mainResult);
          }
        }
      }
    });
    //noinspection ConstantConditions
    return resultCallback;
  }
}
