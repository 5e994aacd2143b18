// Stand-in for the Chromium SDK's V8 protocol input: a message from the VM, a response or an
// event ({"seq","type",...}).
package org.chromium.sdk.internal.v8native.protocol.input;

public interface IncomingMessage {
  MessageType type();

  CommandResponse asResponse();

  EventNotification asEventNotification();
}
