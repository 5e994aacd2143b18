// Part of the stand-in JSON protocol framework: the one generic reader of protocol types. A
// protocol value, result or event type is an interface; this implements any of them over the
// parsed JSON with a proxy. A method reads the key named by its @JsonField, else its own name,
// else that name in snake_case. Strings, numbers, booleans, enums (matched to the protocol's
// strings ignoring case and underscores), lists, maps, Object (plain Java values), JsonReaderEx
// (a reader of the value's text) and nested protocol types are read. A missing key reads as the
// @JsonField default when one is given, else null, false, or -1 for numbers. A method asX() with
// no such key reads the same object as the type it returns.
package org.jetbrains.jsonProtocol;

import com.google.gson.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.JsonReaderEx;

import java.lang.reflect.*;
import java.util.ArrayList;
import java.util.List;

public final class JsonReaders {
  private static final Gson GSON = new Gson();

  private JsonReaders() {
  }

  /**
   * Reads the reader's next value as type.
   */
  @Nullable
  public static <T> T read(@NotNull Class<T> type, @NotNull JsonReaderEx reader) {
    //noinspection unchecked
    return (T)convert(type, JsonParser.parseReader(reader));
  }

  @NotNull
  public static <T> T create(@NotNull final Class<T> type, @NotNull final JsonObject object) {
    //noinspection unchecked
    return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, new InvocationHandler() {
      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.isDefault()) {
          return InvocationHandler.invokeDefault(proxy, method, args);
        }
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class) {
          if (name.equals("equals")) {
            return proxy == args[0];
          }
          return name.equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName() + object;
        }
        JsonField field = method.getAnnotation(JsonField.class);
        String key = field == null || field.name().isEmpty() ? name : field.name();
        JsonElement value = object.get(key);
        if (value == null && field == null) {
          value = object.get(toSnakeCase(name));
          if (value == null && name.startsWith("as") && method.getReturnType().isInterface() && method.getReturnType() != List.class) {
            return create(method.getReturnType(), object);
          }
        }
        if ((value == null || value.isJsonNull()) && field != null && !field.defaultValue().isEmpty()) {
          value = new JsonPrimitive(field.defaultValue());
        }
        return convert(method.getGenericReturnType(), value);
      }
    });
  }

  @NotNull
  private static String toSnakeCase(@NotNull String name) {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (Character.isUpperCase(c)) {
        builder.append('_').append(Character.toLowerCase(c));
      }
      else {
        builder.append(c);
      }
    }
    return builder.toString();
  }

  @Nullable
  public static Object convert(@NotNull Type type, @Nullable JsonElement value) {
    Class<?> rawType = type instanceof ParameterizedType ? (Class<?>)((ParameterizedType)type).getRawType() : (Class<?>)type;
    if (value == null || value.isJsonNull()) {
      if (rawType == boolean.class) {
        return false;
      }
      if (rawType == int.class) {
        return -1;
      }
      if (rawType == long.class) {
        return -1L;
      }
      if (rawType == double.class) {
        return -1d;
      }
      return null;
    }
    if (rawType == JsonReaderEx.class) {
      return new JsonReaderEx(value.toString());
    }
    if (rawType.isEnum()) {
      String text = value.getAsString().replace("_", "").replace("-", "");
      Object unknown = null;
      for (Object constant : rawType.getEnumConstants()) {
        String constantName = ((Enum<?>)constant).name();
        if (constantName.replace("_", "").equalsIgnoreCase(text)) {
          return constant;
        }
        if (constantName.equals("NO_ENUM_CONST")) {
          unknown = constant;
        }
      }
      return unknown;
    }
    if (rawType == List.class && value.isJsonArray()) {
      Type elementType = ((ParameterizedType)type).getActualTypeArguments()[0];
      List<Object> list = new ArrayList<Object>();
      for (JsonElement element : value.getAsJsonArray()) {
        list.add(convert(elementType, element));
      }
      return list;
    }
    if (rawType.isInterface() && value.isJsonObject() && !rawType.getName().startsWith("java.")) {
      return create(rawType, value.getAsJsonObject());
    }
    if (rawType == String.class && !value.isJsonPrimitive()) {
      return value.toString();
    }
    return GSON.fromJson(value, type);
  }
}
