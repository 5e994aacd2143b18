// Stand-in for the Chromium SDK's V8 protocol input: the "type" of a message from the VM.
package org.chromium.sdk.internal.v8native.protocol.input;

public enum MessageType {
  RESPONSE, EVENT
}
