/*
 * Turns each reply body into a typed result chosen by the request's command name. Bodies that need
 * shaping are parsed into a JSON tree first: a script list, a map of handles, and the two forms of
 * an evaluate reply. The remaining bodies are read straight into their interface types. Names it
 * does not handle are passed up to the parent reader.
 */
package org.jetbrains.v8.protocol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import gnu.trove.TIntObjectHashMap;
import org.chromium.sdk.internal.v8native.protocol.input.*;
import org.jetbrains.io.JsonReaderEx;
import org.jetbrains.jsonProtocol.JsonReaders;

import java.util.List;
import java.util.Map;

/**
 * Reads the messages of V8's debugger protocol, and the result of each reply by the request's
 * command name: the native commands' bodies and the support script's results.
 */
public final class ProtocolService extends ProtocolResponseReader {
  /**
   * The constructor is private, so this shared instance is the only one; it keeps no state.
   */
  public static final ProtocolService PROTOCOL_READER = new ProtocolService();

  private ProtocolService() {
  }

  public IncomingMessage readIncomingMessage(JsonReaderEx reader) {
    return JsonReaders.read(IncomingMessage.class, reader);
  }

  @Override
  public Object readResult(String methodName, JsonReaderEx reader) {
    // Names must match exactly, and a null name throws NullPointerException in the string switch.
    switch (methodName) {
      case "scripts":
        // The body is a JSON array, converted whole through a type token, because a generic list
        // type can't be given as a plain class.
        return JsonReaders.convert(new TypeToken<List<ScriptHandle>>() {}.getType(), JsonParser.parseReader(reader));
      case "frame":
        return JsonReaders.read(FrameInfo.class, reader);
      case "backtrace":
        return JsonReaders.read(BacktraceCommandBody.class, reader);
      case "changelive":
        return JsonReaders.read(ChangeLiveBody.class, reader);
      case "restartframe":
        return JsonReaders.read(RestartFrameBody.class, reader);
      case "scope":
        return JsonReaders.read(ScopeBody.class, reader);
      case "lookup":
        // The lookup body is an object keyed by handle number as text, e.g. {"12":{...}}, so each
        // key is parsed to an int; a non-numeric key throws NumberFormatException.
        TIntObjectHashMap<ValueHandle> handles = new TIntObjectHashMap<ValueHandle>();
        for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
          handles.put(Integer.parseInt(entry.getKey()), JsonReaders.create(ValueHandle.class, entry.getValue().getAsJsonObject()));
        }
        return handles;
      case "evaluate":
        // The support script answers with its result and objects; V8 itself with the value
        JsonObject body = JsonParser.parseReader(reader).getAsJsonObject();
        // A body with either key takes the support script's form; one with neither, e.g.
        // {"handle":5,"type":"number",...}, is made into a value handle.
        Class<?> type = body.has("result") || body.has("objects") ? EvaluateResult.class : ValueHandle.class;
        return JsonReaders.create(type, body);
      default:
        // Any other name is left to ProtocolResponseReader.
        return super.readResult(methodName, reader);
    }
  }

  @Override
  public EvaluateResult readEvaluateResult(JsonReaderEx reader) {
    // This reader and the typed readers below it read the reply body straight into its interface
    // type, with no shaping.
    return JsonReaders.read(EvaluateResult.class, reader);
  }

  @Override
  public GetFrameReceiverResult readGetFrameReceiverResult(JsonReaderEx reader) {
    return JsonReaders.read(GetFrameReceiverResult.class, reader);
  }

  @Override
  public GetFramesResult readGetFramesResult(JsonReaderEx reader) {
    return JsonReaders.read(GetFramesResult.class, reader);
  }

  @Override
  public GetFunctionResult readGetFunctionResult(JsonReaderEx reader) {
    return JsonReaders.read(GetFunctionResult.class, reader);
  }

  @Override
  public GetIndexedPropertiesResult readGetIndexedPropertiesResult(JsonReaderEx reader) {
    return JsonReaders.read(GetIndexedPropertiesResult.class, reader);
  }

  @Override
  public GetObjectsResult readGetObjectsResult(JsonReaderEx reader) {
    return JsonReaders.read(GetObjectsResult.class, reader);
  }

  @Override
  public GetPropertiesResult readGetPropertiesResult(JsonReaderEx reader) {
    return JsonReaders.read(GetPropertiesResult.class, reader);
  }

  @Override
  public GetScopeObjectResult readGetScopeObjectResult(JsonReaderEx reader) {
    return JsonReaders.read(GetScopeObjectResult.class, reader);
  }

  @Override
  public ListBreakpointsResult readListBreakpointsResult(JsonReaderEx reader) {
    return JsonReaders.read(ListBreakpointsResult.class, reader);
  }

  @Override
  public SetBreakpointResult readSetBreakpointResult(JsonReaderEx reader) {
    return JsonReaders.read(SetBreakpointResult.class, reader);
  }

  @Override
  public VersionResult readVersionResult(JsonReaderEx reader) {
    return JsonReaders.read(VersionResult.class, reader);
  }
}
