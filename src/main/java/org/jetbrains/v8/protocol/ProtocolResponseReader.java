/*
 * Turns a response body into a typed result, chosen by the name of the request that produced it.
 * readResult compares that name with the strings the request classes return from getMethodName. It
 * then calls the matching abstract parser, each marked @JsonParseMethod, which a concrete subclass
 * must implement. Results can be read only for requests whose names appear in readResult; any
 * other name fails.
 */
package org.jetbrains.v8.protocol;

import org.jetbrains.io.JsonReaderEx;
import org.jetbrains.jsonProtocol.JsonParseMethod;
import org.jetbrains.jsonProtocol.ResponseResultReader;

public abstract class ProtocolResponseReader implements ResponseResultReader {
  @JsonParseMethod
  public abstract EvaluateResult readEvaluateResult(JsonReaderEx reader);

  @JsonParseMethod
  public abstract GetFrameReceiverResult readGetFrameReceiverResult(JsonReaderEx reader);

  @JsonParseMethod
  public abstract GetFramesResult readGetFramesResult(JsonReaderEx reader);

  @JsonParseMethod
  public abstract GetFunctionResult readGetFunctionResult(JsonReaderEx reader);

  @JsonParseMethod
  public abstract GetIndexedPropertiesResult readGetIndexedPropertiesResult(JsonReaderEx reader);

  @JsonParseMethod
  public abstract GetObjectsResult readGetObjectsResult(JsonReaderEx reader);

  @JsonParseMethod
  public abstract GetPropertiesResult readGetPropertiesResult(JsonReaderEx reader);

  @JsonParseMethod
  public abstract GetScopeObjectResult readGetScopeObjectResult(JsonReaderEx reader);

  @JsonParseMethod
  public abstract ListBreakpointsResult readListBreakpointsResult(JsonReaderEx reader);

  @JsonParseMethod
  public abstract SetBreakpointResult readSetBreakpointResult(JsonReaderEx reader);

  @JsonParseMethod
  public abstract VersionResult readVersionResult(JsonReaderEx reader);

  /**
   * Matching uses case-sensitive equals, so names must be exact. "listbreakpoints" and
   * "setbreakpoint" are all lowercase, while the others are camelCase. For example, "getFrames"
   * calls readGetFramesResult, but "GetFrames" throws. A null methodName throws
   * NullPointerException at the first comparison.
   */
  public Object readResult(String methodName, JsonReaderEx reader) {
    if (methodName.equals("evaluate")) {
      return readEvaluateResult(reader);
    } else if (methodName.equals("getFrameReceiver")) {
      return readGetFrameReceiverResult(reader);
    } else if (methodName.equals("getFrames")) {
      return readGetFramesResult(reader);
    } else if (methodName.equals("getFunction")) {
      return readGetFunctionResult(reader);
    } else if (methodName.equals("getIndexedProperties")) {
      return readGetIndexedPropertiesResult(reader);
    } else if (methodName.equals("getObjects")) {
      return readGetObjectsResult(reader);
    } else if (methodName.equals("getProperties")) {
      return readGetPropertiesResult(reader);
    } else if (methodName.equals("getScopeObject")) {
      return readGetScopeObjectResult(reader);
    } else if (methodName.equals("listbreakpoints")) {
      return readListBreakpointsResult(reader);
    } else if (methodName.equals("setbreakpoint")) {
      return readSetBreakpointResult(reader);
    } else if (methodName.equals("version")) {
      return readVersionResult(reader);
    } else {
      // Reached for names that have no parser, such as "clearbreakpoint", "disconnect" or
      // "suspend"; the exception message is the unmatched name.
      throw new IllegalArgumentException(methodName);
    }
  }
}
