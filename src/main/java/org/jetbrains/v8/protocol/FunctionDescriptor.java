/*
 * A function's script id, line, column and scopes, read from a reply.
 */
package org.jetbrains.v8.protocol;

import java.util.List;

public interface FunctionDescriptor {
  int scriptId();

  int line();

  int column();

  List<ScopeDescriptor> scopes();
}
