/*
 * Base for holders that keep completion lookup items and a map from variable name to a type name,
 * with the values coming from a loader that each subclass supplies. getTypeByName only reads
 * nameToPsiTypeName, so it returns null for a name until something has put an entry there. update
 * reloads through the subclass loader.
 */
package com.intellij.chromeConnector.debugger;

import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.openapi.util.AsyncValueLoader;

import gnu.trove.THashMap;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.DebuggerViewSupport;
import org.jetbrains.debugger.VariableView;
import org.jetbrains.debugger.values.ObjectValue;
import org.jetbrains.debugger.values.Value;

abstract class VariablesHolder {
  protected final DebuggerViewSupport viewSupport;

  protected VariablesHolder(@NotNull DebuggerViewSupport viewSupport) {
    this.viewSupport = viewSupport;
  }

  protected final ArrayList<LookupItem> lookupElements = new ArrayList<LookupItem>();
  protected final THashMap<String, String> nameToPsiTypeName = new THashMap<String, String>();

  /**
   * Turns a debugger value into a type name for completion. A missing value gives the wildcard
   * "*". Any ObjectValue gets its class name from VariableView before the switch is reached. Other
   * values map by their value type: for example NUMBER gives "number", and both OBJECT and NODE
   * give "Object". A type not listed falls through to null.
   */
  @Nullable
  protected static String backendTypeNameToPsiTypeName(@Nullable Value value) {
    if (value == null) {
      return "*";
    }
    else if (value instanceof ObjectValue) {
      return VariableView.getClassName((ObjectValue)value);
    }

    switch (value.getType()) {
      case OBJECT:
        return "Object";

      case NODE:
        return "Object";

      case NUMBER:
        return "number";

      case STRING:
        return "string";

      case FUNCTION:
        return "function";

      case BOOLEAN:
        return "boolean";

      case ARRAY:
        return "Array";

      case UNDEFINED:
        return "undefined";

      case NULL:
        return "null";
    }
    return null;
  }

  @Nullable
  public String getTypeByName(@NotNull String variableName) {
    return nameToPsiTypeName.get(variableName);
  }

  protected abstract AsyncValueLoader<?> getVariablesLoader();

  /**
   * Update variables and completion info
   */
  public void update() {
    // The loader is marked dirty first so that the following get() does not just hand back the
    // previous value.
    getVariablesLoader().markDirty();
    getVariablesLoader().get();
  }
}
