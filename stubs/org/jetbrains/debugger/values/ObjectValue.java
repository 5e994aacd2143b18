// Stand-in for the script debugger's ObjectValue: an object of the VM and its properties.
package org.jetbrains.debugger.values;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.Variable;

import java.util.List;

public interface ObjectValue extends Value {
  @Nullable
  String getClassName();

  @NotNull
  AsyncResult<List<Variable>> getProperties();

  /**
   * Hands the elements from..to of an array-like object to consumer, as ranges of indexes when
   * there are more than bucketThreshold, else as variables.
   */
  @NotNull
  ActionCallback getIndexedProperties(int from, int to, int bucketThreshold, @NotNull IndexedVariablesConsumer consumer, @Nullable ValueType componentType);
}
