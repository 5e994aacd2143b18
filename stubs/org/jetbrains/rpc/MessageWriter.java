// Stand-in for the IDE's RPC framework: writes a request's text to the transport.
package org.jetbrains.rpc;

import com.intellij.util.BooleanFunction;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.jsonProtocol.Request;

public abstract class MessageWriter implements BooleanFunction<Request> {
  @Override
  public boolean fun(Request message) {
    CharSequence content = message.toJson();
    if (isDebugLoggingEnabled()) {
      MessageManager.LOG.debug("OUT: " + content);
    }
    return write(content);
  }

  protected boolean isDebugLoggingEnabled() {
    return MessageManager.LOG.isDebugEnabled();
  }

  protected abstract boolean write(@NotNull CharSequence content);
}
