/*
 * Tracks the scripts the page reports and serves lookups over them. Each Debugger.scriptParsed
 * event becomes a WipScript keyed by its scriptId and is announced to the debug listener. An
 * inline source map is decoded and passed along with that announcement. An external source map is
 * fetched on another thread after it, with sourceMapLoaded completed once the fetch ends. WipVm
 * calls clear when the main frame navigates, and script text is fetched on demand through
 * Debugger.getScriptSource.
 */
package org.jetbrains.wip;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Function;
import com.intellij.util.Processor;
import com.intellij.util.Url;
import com.intellij.util.Urls;

import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.CallFrame;
import org.jetbrains.debugger.Script;
import org.jetbrains.debugger.ScriptManagerBase;
import org.jetbrains.wip.protocol.debugger.GetScriptSource;
import org.jetbrains.wip.protocol.debugger.GetScriptSourceResult;
import org.jetbrains.wip.protocol.debugger.ScriptParsedEventData;

/**
 * The scripts of the page, from Debugger.scriptParsed, by script id.
 */
public class WipScriptManager extends ScriptManagerBase<WipScript> {
  private final WipVm vm;
  /**
   * Keyed by scriptId. A repeated id replaces the earlier entry, and clear empties the map.
   */
  private final Map<String, WipScript> idToScript = new ConcurrentHashMap<String, WipScript>();

  WipScriptManager(@NotNull WipVm vm) {
    this.vm = vm;
    vm.getCommandProcessor().getEventMap().add(ScriptParsedEventData.TYPE, new EventHandler<ScriptParsedEventData>() {
      @Override
      public void consume(ScriptParsedEventData data, WipVm vm) {
        addScript(data);
      }
    });
  }

  private void addScript(@NotNull ScriptParsedEventData data) {
    // A script with an empty URL, such as eval code, is given a "vm" URI built from its id so it
    // still has a URL.
    Url url = StringUtil.isEmpty(data.url()) ? null : Urls.parseEncoded(data.url());
    WipScript script = new WipScript(data.scriptId(), url == null ? Urls.newUri("vm", data.scriptId()) : url, data.startLine(), data.startColumn(), data.endLine());
    idToScript.put(script.id, script);
    // An inline map's sources are relative to the script, as scriptLoaded takes them.
    String sourceMapUrl = data.sourceMapURL();
    // Only a "data:" URL counts as inline. Null or empty means no map, and anything else is
    // fetched.
    boolean inline = sourceMapUrl != null && sourceMapUrl.startsWith("data:");
    if (!inline && !StringUtil.isEmpty(sourceMapUrl)) {
      // The callback is set before scriptLoaded runs, so getScriptSourceMapLoadCallback returns it
      // rather than null from then on. Scripts with no external map keep null.
      script.sourceMapLoaded = new ActionCallback();
    }
    vm.getDebugListener().scriptLoaded(script, inline ? decodeDataUrl(sourceMapUrl) : null);
    // The fetch starts only after scriptLoaded, so the listener learns of the script before
    // sourceMapFound can arrive for it.
    if (script.sourceMapLoaded != null) {
      loadSourceMap(script, sourceMapUrl);
    }
  }

  /**
   * Reads the map, its URL resolved against the script's, off the reading thread, and hands it to
   * the listener's sourceMapFound.
   */
  private void loadSourceMap(@NotNull final WipScript script, @NotNull final String sourceMapUrl) {
    CompletableFuture.runAsync(new Runnable() {
      @Override
      public void run() {
        // Starts as the raw URL so the error message still names something if resolving it throws.
        String url = sourceMapUrl;
        try {
          url = URI.create(script.getUrl().toExternalForm()).resolve(sourceMapUrl).toString();
          String data = FileUtil.loadTextAndClose(new InputStreamReader(URI.create(url).toURL().openStream(), StandardCharsets.UTF_8));
          Url mapUrl = Urls.newFromEncoded(url);
          // The base for the map's sources is the script URL when the VM asks for it, otherwise
          // the resolved map URL.
          vm.getDebugListener().sourceMapFound(script, vm.isUseScriptUrlAsSourceMapUrlBase() ? script.getUrl() : mapUrl, data);
        }
        catch (Exception e) {
          vm.getDebugListener().errorOccurred("Cannot load source map " + url + ": " + e.getMessage());
        }
        finally {
          // Done whether the load succeeded or failed, so code waiting on the callback is released
          // either way.
          script.sourceMapLoaded.setDone();
        }
      }
    });
  }

  /**
   * data:[<type>][;base64],<data>
   */
  @NotNull
  private static String decodeDataUrl(@NotNull String url) {
    // The header is everything before the first comma, and the payload is everything after it.
    int comma = url.indexOf(',');
    String data = url.substring(comma + 1);
    // For "data:application/json;base64,<payload>" the header ends in ";base64", so the payload is
    // Base64-decoded and read as UTF-8. Any other header means the payload is percent-decoded, and
    // URLDecoder also turns '+' into a space.
    if (url.substring(0, comma).endsWith(";base64")) {
      return new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
    }
    return URLDecoder.decode(data, StandardCharsets.UTF_8);
  }

  /**
   * Forgets all scripts: the main frame has a new document.
   */
  void clear() {
    // Scripts are dropped before the listener hears scriptsCleared, so it sees an empty manager.
    idToScript.clear();
    vm.getDebugListener().scriptsCleared();
  }

  @Override
  protected void loadScriptSource(WipScript script, AsyncResult<String> result) {
    // The mapping function reduces the protocol reply to its source text, which completes result.
    vm.getCommandProcessor().send(result, new GetScriptSource(script.id), new Function<GetScriptSourceResult, String>() {
      @Override
      public String fun(GetScriptSourceResult result) {
        return result.scriptSource();
      }
    });
  }

  @Nullable
  public Script findScript(@NotNull String scriptId) {
    return idToScript.get(scriptId);
  }

  @Nullable
  @Override
  public Script getScript(@Nullable CallFrame frame) {
    // Frames passed in must be WipCallFrame, because the cast fails for any other kind.
    return frame == null ? null : ((WipCallFrame)frame).getScript();
  }

  @Nullable
  @Override
  public Script findScriptByUrl(@NotNull String rawUrl) {
    Url url = Urls.parseEncoded(rawUrl);
    // A URL that does not parse iterates an empty list and yields null.
    for (WipScript script : url == null ? Collections.<WipScript>emptyList() : idToScript.values()) {
      // The first match wins, and ConcurrentHashMap iteration has no set order, so with duplicates
      // any one of them may be returned.
      if (url.equalsIgnoreParameters(script.getUrl())) {
        return script;
      }
    }
    return null;
  }

  @Override
  public void forEachScript(@NotNull Processor<Script> scriptProcessor) {
    for (WipScript script : idToScript.values()) {
      // A false from the processor stops the walk early.
      if (!scriptProcessor.process(script)) {
        return;
      }
    }
  }

  /**
   * The scripts of a document, as its inline scripts, in the order they appear in it.
   */
  @NotNull
  public List<Script> findAndSortDocumentScriptsByUrl(@NotNull Url documentUrl) {
    List<Script> result = new ArrayList<Script>();
    for (WipScript script : idToScript.values()) {
      if (documentUrl.equalsIgnoreParameters(script.getUrl())) {
        result.add(script);
      }
    }
    Collections.sort(result, new Comparator<Script>() {
      @Override
      public int compare(Script o1, Script o2) {
        // Sorted by start line, then by start column. For example, (3,10), (3,20) and (5,0) come
        // out in that order.
        return o1.getLine() != o2.getLine() ? Integer.compare(o1.getLine(), o2.getLine()) : Integer.compare(o1.getColumn(), o2.getColumn());
      }
    });
    return result;
  }

  @Nullable
  @Override
  public ActionCallback getScriptSourceMapLoadCallback(@NotNull Script script) {
    return ((WipScript)script).sourceMapLoaded;
  }
}
