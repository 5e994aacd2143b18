// Stand-in for the script debugger's ValueType. The order is sent on the wire as a component type
// (ObjectReference.getIndexedProperties) and read back by debuggerSupport.js: keep the two equal.
package org.jetbrains.debugger.values;

public enum ValueType {
  OBJECT, NUMBER, STRING, FUNCTION, BOOLEAN, ARRAY, NODE, UNDEFINED, NULL;

  public boolean isObjectType() {
    return this == OBJECT || this == ARRAY || this == FUNCTION || this == NODE;
  }
}
