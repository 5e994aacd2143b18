/*
 * Static helpers with no shared state that bridge V8 native protocol handles and the debugger
 * model. They filter scripts by the data of their context, map script type codes to Script.Type,
 * and make property items from refs.
 */
package org.jetbrains.v8.protocol;

import org.chromium.sdk.internal.v8native.protocol.input.ObjectValueHandle;
import org.chromium.sdk.internal.v8native.protocol.input.ScriptHandle;
import org.chromium.sdk.internal.v8native.protocol.input.SomeHandle;
import org.chromium.sdk.internal.v8native.protocol.input.SomeRef;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.Script;
import org.jetbrains.v8.V8ContextFilter;
import org.jetbrains.v8.value.PropertyItem;

import java.util.ArrayList;
import java.util.List;

public final class V8ProtocolUtil {
  private V8ProtocolUtil() {
  }

  /**
   * The script, or null when the filter rejects its context (whose data is looked up in refs).
   */
  @Nullable
  public static ScriptHandle validScript(@NotNull ScriptHandle script, @Nullable List<SomeHandle> refs, @NotNull V8ContextFilter contextFilter) {
    // Every handle is checked, with no early exit, so when several share the context's ref the
    // last one's data wins; with no context or no refs, the filter gets null.
    SomeRef context = script.context();
    String contextData = null;
    if (context != null && refs != null) {
      for (SomeHandle handle : refs) {
        if (handle.handle() == context.ref()) {
          contextData = handle.data();
        }
      }
    }
    return contextFilter.isContextOurs(contextData) ? script : null;
  }

  /**
   * V8's script type codes: 0 native, 1 extension, 2 normal; null for others.
   */
  @Nullable
  public static Script.Type getScriptType(int code) {
    // A code indexes Script.Type's constants in declaration order, so 2 gives the third one;
    // negative or too large codes give null.
    return code >= 0 && code < Script.Type.values().length ? Script.Type.values()[code] : null;
  }

  @Nullable
  public static PropertyItem createPropertyItem(@Nullable SomeRef ref, @NotNull PropertyNameGetter nameGetter) {
    // A null ref, or a ref of -1, yields null instead of an item.
    return ref == null || ref.ref() == -1 ? null : new PropertyItem(nameGetter.name, ref.ref());
  }

  @NotNull
  public static List<PropertyItem> extractObjectProperties(@NotNull ObjectValueHandle handle) {
    List<PropertyItem> items = new ArrayList<PropertyItem>();
    // A handle without properties gives an empty list that can still be added to.
    if (handle.properties() != null) {
      for (ObjectValueHandle.Property property : handle.properties()) {
        items.add(new PropertyItem(property.name(), property.ref()));
      }
    }
    return items;
  }
}
