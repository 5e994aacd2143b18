/*
 * Keeps the scripts the V8 VM has reported, keyed by script id in a concurrent map, and loads
 * missing scripts or their sources on demand through the VM's command processor. addScript is the
 * only place entries are inserted: it filters new scripts through the context filter and type
 * mapping, inserts with putIfAbsent, stores any included source and notifies the debug listener.
 * Lookups such as findScript, findScriptByUrl and forEachScript read only the map, while
 * getOrLoadScript and resolveScripts fall back to a ScriptsMessage request whose reply flows
 * through addScript. setSourceOnRemote sends a live-edit change, and scriptCollected and reset
 * remove entries.
 */
package org.jetbrains.v8;

import com.intellij.openapi.util.AsyncResult;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.PairConsumer;
import com.intellij.util.Processor;
import com.intellij.util.Url;
import com.intellij.util.Urls;
import com.intellij.util.containers.ConcurrentIntObjectMap;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.TIntHashSet;

import java.util.Enumeration;
import java.util.List;

import org.chromium.sdk.internal.v8native.protocol.input.ChangeLiveBody;
import org.chromium.sdk.internal.v8native.protocol.input.CommandResponse;
import org.chromium.sdk.internal.v8native.protocol.input.ScriptHandle;
import org.chromium.sdk.internal.v8native.protocol.input.SomeHandle;
import org.chromium.sdk.internal.v8native.protocol.output.ChangeLiveMessage;
import org.chromium.sdk.internal.v8native.protocol.output.ScriptsMessage;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.CallFrame;
import org.jetbrains.debugger.Script;
import org.jetbrains.debugger.ScriptManagerBase;
import org.jetbrains.debugger.StepAction;
import org.jetbrains.debugger.values.FunctionValue;
import org.jetbrains.rpc.ErrorConsumer;
import org.jetbrains.v8.liveEditProtocol.LiveEditResult;
import org.jetbrains.v8.liveEditProtocol.ScriptLiveChangeResult;
import org.jetbrains.v8.protocol.V8ProtocolUtil;
import org.jetbrains.v8.value.FunctionReference;
import org.jetbrains.v8.value.V8Function;

public class V8ScriptManager extends ScriptManagerBase<V8Script> {
  /**
   * Script id to script; addScript relies on putIfAbsent here to settle concurrent insertions of
   * the same id.
   */
  private final ConcurrentIntObjectMap<V8Script> idToScript = ContainerUtil.createConcurrentIntObjectMap();
  private final V8ContextFilter contextFilter;
  private final V8Vm vm;

  V8ScriptManager(V8ContextFilter contextFilter, @NotNull V8Vm vm) {
    this.contextFilter = contextFilter;
    this.vm = vm;
  }

  @Override
  protected void loadScriptSource(final V8Script script, AsyncResult<String> result) {
    // Requests this one script by id with its source included; the first returned handle supplies
    // the source, and an empty reply fails the request by throwing from the converter.
    vm.getCommandProcessor().send(result, new ScriptsMessage().includeSource(true).types(7).id(script.id), new Function<List<ScriptHandle>, String>() {
      @Override
      public String fun(List<ScriptHandle> scriptWrappers) {
        if (scriptWrappers.isEmpty()) {
          throw new RuntimeException("The script did not arrive (bad id?)");
        }
        return scriptWrappers.get(0).source();
      }
    });
  }

  @NotNull
  public AsyncResult<ScriptLiveChangeResult> setSourceOnRemote(@NotNull final Script script, @NotNull CharSequence newSource, final boolean preview) {
    // Sends a live-edit change for the script's id; when preview is false the cached source is
    // cleared with setSource(null) and listeners get scriptContentChanged.
    AsyncResult<ScriptLiveChangeResult> asyncResult = vm.getCommandProcessor().send(new ChangeLiveMessage(((V8Script)script).id, newSource, preview), new Function<ChangeLiveBody, ScriptLiveChangeResult>() {
      @Override
      public ScriptLiveChangeResult fun(ChangeLiveBody body) {
        LiveEditResult description = body.getResultDescription();
        if (!preview) {
          setSource((V8Script)script, null);
          vm.getDebugListener().scriptContentChanged(script);
        }
        // Copied into a final local so the returned result's doRecommended can read it after this
        // callback ends.
        final boolean stepInRecommended = body.stepin_recommended();
        assert description != null;
        return new ScriptLiveChangeResult(description) {
          @Override
          public void doRecommended() {
            // If the VM recommends stepping in, the VM is continued with StepAction.IN only while
            // a suspend context exists; otherwise a modified stack triggers a rebuild of the
            // current suspend context, and if neither holds nothing happens.
            if (stepInRecommended) {
              if (vm.getSuspendContextManager().getContext() != null) {
                vm.getSuspendContextManager().continueVm(StepAction.IN, 0);
              }
            }
            else if (description.stack_modified()) {
              vm.getSuspendContextManager().startRebuildCurrentContext();
            }
          }
        };
      }
    }, new ErrorConsumer<AsyncResult<ScriptLiveChangeResult>, CommandResponse.Error.ErrorDetails>() {
      @Override
      public void consume(String message, @Nullable CommandResponse.Error.ErrorDetails errorDetails, AsyncResult<ScriptLiveChangeResult> callback) {
        // Errors without details reject the callback with the message text; errors that carry
        // details throw UnsupportedOperationException from this consumer.
        if (errorDetails == null) {
          callback.reject(message);
        }
        else {
          throw new UnsupportedOperationException();
        }
      }
    });
    assert asyncResult != null;
    return asyncResult;
  }

  @Override
  public void forEachScript(@NotNull Processor<Script> scriptProcessor) {
    // Walks the concurrent map's elements; a false return from the processor stops the walk early.
    Enumeration<V8Script> elements = idToScript.elements();
    while(elements.hasMoreElements()) {
      V8Script script = elements.nextElement();
      if (!scriptProcessor.process(script)) {
        return;
      }
    }
  }

  /**
   * Fetches all listed ids in one ScriptsMessage and adds each returned script; mainResult is not
   * completed here but passed to consumer once the scripts are added.
   */
  public <T> void resolveScripts(@NotNull TIntHashSet unresolvedScriptIds, @NotNull final AsyncResult<T> mainResult, @NotNull final Consumer<AsyncResult<T>> consumer) {
    vm.getCommandProcessor().send(mainResult, new ScriptsMessage().ids(unresolvedScriptIds), new PairConsumer<List<ScriptHandle>, AsyncResult<T>>() {
          @Override
          public void consume(List<ScriptHandle> scripts, AsyncResult<T> mainResult) {
            for (ScriptHandle script : scripts) {
              // The refs are read from the command processor's last successful response at the
              // time this callback runs.
              addScript(script, vm.getCommandProcessor().lastSuccessResponse().refs());
            }
            consumer.consume(mainResult);
          }
        });
  }

  @NotNull
  public AsyncResult<Script> getScript(@NotNull FunctionValue function) {
    // A FunctionReference is resolved first, and the resolved function is cast to
    // FunctionReference again to read its script id; a rejected resolve rejects mainResult. Any
    // other FunctionValue is cast to V8Function.
    if (function instanceof FunctionReference) {
      final AsyncResult<Script> mainResult = new AsyncResult<Script>();
      function.resolve().doWhenDone(new Consumer<FunctionValue>() {
        @Override
        public void consume(FunctionValue resolvedFunction) {
          getOrLoadScript(((FunctionReference)resolvedFunction).getScriptId(), mainResult);
        }
      }).notifyWhenRejected(mainResult);
      assert mainResult != null;
      return mainResult;
    }
    else {
      AsyncResult<Script> result = getOrLoadScript(((V8Function)function).getScriptId());
      assert result != null;
      return result;
    }
  }

  @NotNull
  public AsyncResult<Script> getOrLoadScript(int scriptId) {
    AsyncResult<Script> result = new AsyncResult<Script>();
    getOrLoadScript(scriptId, result);
    assert result != null;
    return result;
  }

  private void getOrLoadScript(final int scriptId, @NotNull final AsyncResult<Script> result) {
    // A cached script completes the result at once; otherwise the script is requested, each
    // returned handle goes through addScript, and the result is whatever the map then holds, which
    // is null if the filter or type check dropped it.
    Script script = findScript(scriptId);
    if (script != null) {
      result.setDone(script);
    }
    else {
      vm.getCommandProcessor().send(result, new ScriptsMessage(scriptId).types(7), new Function<List<ScriptHandle>, Script>() {
        @Override
        public Script fun(List<ScriptHandle> scripts) {
          for (ScriptHandle script : scripts) {
            addScript(script, vm.getCommandProcessor().lastSuccessResponse().refs());
          }
          return findScript(scriptId);
        }
      });
    }
  }

  @Override
  @Nullable
  public Script getScript(@NotNull CallFrame frame) {
    return ((V8CallFrame)frame).getScript();
  }

  /** Add a script received asynchronously or synchronously*/
  public void addScript(ScriptHandle scriptBody, List<SomeHandle> refs) {
    V8Script script = idToScript.get(scriptBody.id());
    // createScript returns null for scripts rejected by V8ProtocolUtil.validScript with the
    // context filter or having no mapped type, and such scripts are dropped without notifying
    // anyone.
    boolean scriptCreated = script == null;
    if (scriptCreated) {
      script = createScript(scriptBody, refs, contextFilter);
      if (script == null) {
        return;
      }

      // double check, and break processing if race happens
      if (idToScript.putIfAbsent(script.id, script) != null) {
        return;
      }
    }

    // This also runs for already known ids, so a repeated handle with source replaces the stored
    // source, and scriptLoaded fires on every call that gets this far, repeats included.
    if (scriptBody.source() != null) {
      setSourceCode(scriptBody, script);
    }
    vm.getDebugListener().scriptLoaded(script, null);
  }

  public void scriptCollected(int scriptId) {
    // Unknown ids are ignored, so the listener hears only about scripts that were in the map.
    V8Script script = idToScript.remove(scriptId);
    if (script == null) {
      return;
    }

    vm.getDebugListener().scriptCollected(script);
  }

  private void setSourceCode(ScriptHandle body, V8Script script) {
    String sourceCodeStr = body.source();
    if (sourceCodeStr == null || script == null) {
      return;
    }
    setSource(script, sourceCodeStr);
  }

  public boolean containsScript(Script script) {
    // Membership is checked by id, so any V8Script with a stored id counts, not only the stored
    // instance.
    return script instanceof V8Script && idToScript.containsKey(((V8Script)script).id);
  }

  @Nullable
  public V8Script findScript(int id) {
    return idToScript.get(id);
  }

  /**
   * Drops every script without sending any listener notification.
   */
  public void reset() {
    idToScript.clear();
  }

  public V8ContextFilter getContextFilter() {
    return contextFilter;
  }

  @Nullable
  private static V8Script createScript(ScriptHandle scriptHandle, List<SomeHandle> refs, V8ContextFilter contextFilter) {
    scriptHandle = V8ProtocolUtil.validScript(scriptHandle, refs, contextFilter);
    if (scriptHandle == null) {
      return null;
    }

    int scriptType = scriptHandle.scriptType();
    Script.Type type = V8ProtocolUtil.getScriptType(scriptType);
    if (type == null) {
      return null;
    }

    int id = scriptHandle.id();
    // An id of -1 is treated as missing and aborts with an exception instead of storing a script.
    if (id == -1) {
      throw new RuntimeException("Null scriptHandle id");
    }
    return new V8Script(id, type, scriptHandle.name(), scriptHandle.lineOffset(), scriptHandle.columnOffset(), scriptHandle.lineCount());
  }

  @Override
  @Nullable
  public Script findScriptByUrl(@NotNull String rawUrl) {
    // The raw string is turned into a local file URL and compared with each script's URL ignoring
    // parameters; the scan returns the first match, or null when none matches.
    Url url = Urls.newLocalFileUrl(rawUrl);
    Enumeration<V8Script> elements = idToScript.elements();
    while (elements.hasMoreElements()) {
      V8Script script = elements.nextElement();
      if (url.equalsIgnoreParameters(script.getUrl())) {
        return script;
      }
    }
    return null;
  }
}
