// Stand-in for the IDE's JSON protocol Request: a message to send, with its method name; the
// command processor gives it a sequence number before it is written.
package org.jetbrains.jsonProtocol;

public interface Request {
  String getMethodName();

  void setSequence(int sequence);

  /**
   * The whole message, as sent.
   */
  CharSequence toJson();
}
