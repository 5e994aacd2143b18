/*
 * Uses one shared instance to map each request method name to the class its result is read as,
 * reading with JsonReaders. The command processor calls it for every response. The three
 * evaluation methods share EvaluateResult, so every evaluation context reads its answer the same
 * way. A method missing from the map cannot be read and throws.
 */
package org.jetbrains.wip;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.JsonReaderEx;
import org.jetbrains.jsonProtocol.JsonReaders;
import org.jetbrains.jsonProtocol.ResponseResultReader;
import org.jetbrains.wip.protocol.debugger.GetBacktraceResult;
import org.jetbrains.wip.protocol.debugger.GetScriptSourceResult;
import org.jetbrains.wip.protocol.debugger.SetBreakpointByUrlResult;
import org.jetbrains.wip.protocol.network.LoadResourceForFrontendResult;
import org.jetbrains.wip.protocol.page.AddScriptToEvaluateOnLoadResult;
import org.jetbrains.wip.protocol.runtime.EvaluateResult;
import org.jetbrains.wip.protocol.runtime.GetPropertiesResult;
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue;

/**
 * Reads protocol results by the method of their request.
 */
public final class WipReaderService implements ResponseResultReader {
  private static final WipReaderService INSTANCE = new WipReaderService();

  /**
   * Filled once in the private constructor and only read afterwards.
   */
  private final Map<String, Class<?>> resultTypes = new HashMap<String, Class<?>>();

  private WipReaderService() {
    resultTypes.put("Page.addScriptToEvaluateOnLoad", AddScriptToEvaluateOnLoadResult.class);
    resultTypes.put("Network.loadResourceForFrontend", LoadResourceForFrontendResult.class);
    resultTypes.put("Debugger.getBacktrace", GetBacktraceResult.class);
    resultTypes.put("Debugger.setBreakpointByUrl", SetBreakpointByUrlResult.class);
    resultTypes.put("Debugger.getScriptSource", GetScriptSourceResult.class);
    // Evaluation on a frame, global evaluation and function calls all answer with the same result
    // shape.
    resultTypes.put("Debugger.evaluateOnCallFrame", EvaluateResult.class);
    resultTypes.put("Runtime.evaluate", EvaluateResult.class);
    resultTypes.put("Runtime.callFunctionOn", EvaluateResult.class);
    resultTypes.put("Runtime.getProperties", GetPropertiesResult.class);
  }

  @NotNull
  public static WipReaderService get() {
    return INSTANCE;
  }

  /**
   * A null reader (no result sent) reads as an empty object.
   */
  @Override
  public Object readResult(@NotNull String methodName, @Nullable JsonReaderEx reader) {
    Class<?> type = resultTypes.get(methodName);
    if (type == null) {
      // For example, a response to a request whose method is not listed ends here instead of being
      // read.
      throw new IllegalArgumentException("No result type for " + methodName);
    }
    // A null reader means the response carried no result, so an instance is created from an empty
    // JSON object.
    return reader == null ? JsonReaders.create(type, new JsonObject()) : JsonReaders.read(type, reader);
  }

  public RemoteObjectValue parseRemoteObjectValue(@NotNull JsonReaderEx reader) {
    // Reads a single remote object without going through the method map.
    return JsonReaders.read(RemoteObjectValue.class, reader);
  }
}
