package org.jetbrains.wip;

import com.google.gson.JsonPrimitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.EvaluateContextAdditionalParameter;
import org.jetbrains.debugger.ValueManager;
import org.jetbrains.debugger.values.PrimitiveValue;
import org.jetbrains.debugger.values.Value;
import org.jetbrains.debugger.values.ValueType;
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue;

/**
 * The values of a suspend context, or the VM's global ones.
 */
public class WipValueManager extends ValueManager {
  private final WipVm vm;

  public WipValueManager(@NotNull WipVm vm) {
    this.vm = vm;
  }

  @NotNull
  public WipVm getVm() {
    return vm;
  }

  /**
   * A value with an object id is an object (a function, an array...), anything else a primitive.
   */
  @NotNull
  public Value createValue(@NotNull RemoteObjectValue value) {
    String type = value.type();
    // The presence of an object id decides: with one, the value is an object; without one, a
    // primitive.
    if (value.objectId() != null) {
      if (type.equals("function")) {
        return new WipObjectValue.Function(value, this);
      }
      // Subtypes other than array and node are plain objects.
      return new WipObjectValue("array".equals(value.subtype()) ? ValueType.ARRAY : "node".equals(value.subtype()) ? ValueType.NODE : ValueType.OBJECT, value, this);
    }

    // bigint counts as a number. Type object without an id is null. Any other type, such as
    // undefined, becomes UNDEFINED.
    ValueType valueType = type.equals("string") ? ValueType.STRING : type.equals("number") || type.equals("bigint") ? ValueType.NUMBER :
                          type.equals("boolean") ? ValueType.BOOLEAN : type.equals("object") ? ValueType.NULL : ValueType.UNDEFINED;
    String text = value.description();
    if (text == null) {
      // With no description, the value's text is used, or else the lowercase type name, such as
      // "undefined".
      text = value.value() == null ? valueType.name().toLowerCase() : value.value().toString();
    }
    return new PrimitiveValue(valueType, text);
  }

  /**
   * The JSON of the protocol's call argument that passes value to a function.
   */
  @NotNull
  static String toCallArgument(@NotNull EvaluateContextAdditionalParameter value) {
    if (value instanceof WipObjectValue) {
      // JsonPrimitive quotes and escapes the id.
      return "{\"objectId\":" + new JsonPrimitive(((WipObjectValue)value).getObjectId()) + "}";
    }
    Value primitive = (Value)value;
    String text = primitive.getValueString();
    switch (primitive.getType()) {
      case STRING:
        return "{\"value\":" + new JsonPrimitive(text) + "}";
      case NUMBER:
        // NaN, Infinity, -0 and bigints are no JSON numbers
        return text.matches("-?[0-9.]+(e[+-]?[0-9]+)?") && !text.equals("-0") ? "{\"value\":" + text + "}" : "{\"unserializableValue\":" + new JsonPrimitive(text) + "}";
      case BOOLEAN:
      case NULL:
        // Written raw, so the text must already be true, false or null.
        return "{\"value\":" + text + "}";
      default:
        // Anything else, such as undefined, passes an argument with no value.
        return "{}";
    }
  }
}
