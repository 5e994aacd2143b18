// Stand-in for the script debugger's StringValue: a string the VM may have sent truncated.
package org.jetbrains.debugger.values;

import com.intellij.openapi.util.ActionCallback;

public interface StringValue extends Value {
  boolean isTruncated();

  int getLength();

  /**
   * Loads the whole string; getValueString gives it once this is done.
   */
  ActionCallback getFullString();
}
