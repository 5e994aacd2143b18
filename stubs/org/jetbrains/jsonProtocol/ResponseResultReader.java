// Stand-in for the IDE's JSON protocol reader of results by method name.
package org.jetbrains.jsonProtocol;

import org.jetbrains.io.JsonReaderEx;

public interface ResponseResultReader {
  Object readResult(String methodName, JsonReaderEx reader);
}
