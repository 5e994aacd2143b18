/*
 * Connects a debugger front end to a V8 VM by building the script, breakpoint and suspend-context
 * managers and a command processor whose outgoing messages go through the subclass's write method.
 * startCommunication may first evaluate a support script inside the VM. It completes the
 * connection result whether or not that evaluation succeeds. Once jbDebuggerSupportInstalled is
 * processed, it requests the script list and, if the VM reports it is stopped with no context yet,
 * fetches the top frame to build a suspend context. The version passed to setVmVersion decides
 * whether value modification and regexp breakpoints are offered.
 */
package org.jetbrains.v8;

import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.commons.codec.Charsets;
import org.chromium.sdk.internal.v8native.protocol.input.FrameInfo;
import org.chromium.sdk.internal.v8native.protocol.input.ScriptHandle;
import org.chromium.sdk.internal.v8native.protocol.input.SomeHandle;
import org.chromium.sdk.internal.v8native.protocol.output.FrameMessage;
import org.chromium.sdk.internal.v8native.protocol.output.ScriptsMessage;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.DebugEventListener;
import org.jetbrains.debugger.ExceptionCatchMode;
import org.jetbrains.debugger.ValueModifier;
import org.jetbrains.debugger.Vm;
import org.jetbrains.debugger.VmBase;
import org.jetbrains.rpc.MessageManager;
import org.jetbrains.rpc.MessageWriter;
import org.jetbrains.v8.protocol.GetFrames;
import org.jetbrains.v8.protocol.GetFramesResult;

public abstract class V8Vm extends VmBase implements Vm {
  /**
   * Read once, on first use, from the debuggerSupport.js resource beside this class, decoded as
   * UTF-8; an IOException is rethrown unchecked.
   */
  private static final NotNullLazyValue<String> SCRIPT_DEBUGGER_SUPPORT_SOURCE = new NotNullLazyValue<String>() {
    @Override
    @NotNull
    protected String compute() {
      try {
        //noinspection ConstantConditions
        return FileUtil.loadTextAndClose(new InputStreamReader(V8Vm.class.getResourceAsStream("debuggerSupport.js"), Charsets.UTF_8));
      }
      catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  };

  private final V8ScriptManager scriptManager;
  private final V8CommandProcessor commandProcessor;
  private final V8SuspendContextManager suspendContextManager;
  private final V8BreakpointManager breakpointManager;

  /**
   * Stays null until setVmVersion is called, so version checks that run earlier see null.
   */
  private volatile String vmVersion;
  volatile boolean regExpBreakpointSupported;
  private boolean valueModificationSupported;

  private volatile boolean hasJbDebuggerSupport;
  /**
   * Completed when the support script evaluation finishes, either way, or at once when no script
   * is used; the script listing in startCommunication waits on it.
   */
  final ActionCallback jbDebuggerSupportInstalled = new ActionCallback();

  public V8Vm(@NotNull DebugEventListener debugEventListener, @NotNull V8ContextFilter contextFilter) {
    super(debugEventListener);

    scriptManager = new V8ScriptManager(contextFilter, this);
    breakpointManager = new V8BreakpointManager(this);

    // Each outgoing message is forwarded to the abstract write, so the subclass alone decides the
    // transport.
    commandProcessor = new V8CommandProcessor(new MessageWriter() {
      @Override
      protected boolean write(@NotNull CharSequence content) {
        return V8Vm.this.write(content);
      }
    }, new EventMap(this));

    suspendContextManager = new V8SuspendContextManager(this);
  }

  /**
   * The boolean the subclass returns is passed straight back to the command processor's writer.
   */
  protected abstract boolean write(@NotNull CharSequence content);

  @Override
  @NotNull
  public V8ScriptManager getScriptManager() {
    V8ScriptManager scriptManager = this.scriptManager;
    if (scriptManager == null) {
      throw new IllegalStateException();
    }
    return scriptManager;
  }

  public V8CommandProcessor getCommandProcessor() {
    return commandProcessor;
  }

  public String getVmVersion() {
    return vmVersion;
  }

  void setVmVersion(String vmVersion) {
    this.vmVersion = vmVersion;

    // Example: "3.16.5" compares at or above "3.16", so modification is enabled; "3.15.2" compares
    // below, and checkValueModifier then returns null.
    valueModificationSupported = StringUtil.compareVersionNumbers(vmVersion, "3.16") >= 0;
    regExpBreakpointSupported = V8VersionFeatures.isRegExpBreakpointSupported(vmVersion);
  }

  @Override
  @NotNull
  public V8BreakpointManager getBreakpointManager() {
    V8BreakpointManager breakpointManager = this.breakpointManager;
    if (breakpointManager == null) {
      throw new IllegalStateException();
    }
    return breakpointManager;
  }

  @Override
  @NotNull
  public V8SuspendContextManager getSuspendContextManager() {
    V8SuspendContextManager suspendContextManager = this.suspendContextManager;
    if (suspendContextManager == null) {
      throw new IllegalStateException();
    }
    return suspendContextManager;
  }

  @NotNull
  public ActionCallback enableBreakpoints(boolean enabled) {
    // A null callback from the breakpoint manager becomes IllegalStateException so the @NotNull
    // contract of this method holds.
    ActionCallback callback = getBreakpointManager().enableBreakpoints(enabled);
    if (callback == null) {
      throw new IllegalStateException();
    }
    return callback;
  }

  @Override
  @NotNull
  public ActionCallback setBreakOnException(ExceptionCatchMode catchMode) {
    ActionCallback callback = getBreakpointManager().setBreakOnException(catchMode);
    if (callback == null) {
      throw new IllegalStateException();
    }
    return callback;
  }

  /**
   * connectionResult is completed with this VM whether the support install succeeds or not, so a
   * failed install only leaves hasJbDebuggerSupport false.
   */
  protected void startCommunication(final AsyncResult<Vm> connectionResult) {
    String v8NativeSupport = null;
    // The nodejs.debugger.use.jb.support property defaults to true; setting it to false skips the
    // script and takes the else branch below.
    if (SystemProperties.getBooleanProperty("nodejs.debugger.use.jb.support", true)) {
      // Loaded from a jar, the bundled resource is used; otherwise the script is read from the
      // preinstalled plugins path and wrapped so a failure is rethrown as an Error carrying the
      // original stack.
      if ("jar".equals(V8Vm.class.getResource("").getProtocol())) {
        v8NativeSupport = SCRIPT_DEBUGGER_SUPPORT_SOURCE.getValue();
      }
      else {
        try {
          v8NativeSupport = FileUtil.loadFile(new File(PathManager.getPreInstalledPluginsPath(), FileUtil.toSystemDependentName("JavaScriptDebugger/sdk/v8/backend/src/org/jetbrains/v8/debuggerSupport.js")));
          v8NativeSupport = "try {" + v8NativeSupport + "} catch (e) {throw new Error(e.stack)}";
        }
        catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    }

    if (v8NativeSupport != null) {
      // A rejection is only logged; success sets the support flag; either outcome completes the
      // connection, and notify passes the outcome on to jbDebuggerSupportInstalled.
      getEvaluateContext().evaluate(v8NativeSupport)
        .doWhenRejected(new Consumer<String>() {
          @Override
          public void consume(String errorMessage) {
            MessageManager.LOG.info("Cannot install our debugger support: " + errorMessage);
          }
        })
        .doWhenDone(new Runnable() {
          @Override
          public void run() {
            hasJbDebuggerSupport = true;
          }
        }).doWhenProcessed(new Runnable() {
          @Override
          public void run() {
            connectionResult.setDone(V8Vm.this);
          }
        }).notify(jbDebuggerSupportInstalled);
    }
    else {
      // Without a script, both callbacks finish here, so the script listing below starts
      // immediately.
      connectionResult.setDone(this);
      jbDebuggerSupportInstalled.setDone();
    }

    // doWhenProcessed fires on both done and rejected, so scripts are listed even when the support
    // script failed to install.
    jbDebuggerSupportInstalled.doWhenProcessed(new Runnable() {
      @Override
      public void run() {
        commandProcessor.send(new ScriptsMessage(), new Function<List<ScriptHandle>, Void>() {
          @Override
          public Void fun(List<ScriptHandle> scriptHandles) {
            // The refs of the response that carried the script list are passed with each handle,
            // so the script manager can resolve what the handles point to.
            List<SomeHandle> refs = getCommandProcessor().lastSuccessResponse().refs();
            for (ScriptHandle handle : scriptHandles) {
              getScriptManager().addScript(handle, refs);
            }

            // Only for versions where isRunningAccurate says the running flag can be trusted: the
            // VM not running and no context yet means it is already paused, so the top frame (from
            // 0 to 1) is fetched.
            if (V8VersionFeatures.isRunningAccurate(vmVersion) && !commandProcessor.lastSuccessResponse().running() && suspendContextManager.getContext() == null) {
              // With the support script installed, the GetFrames command is used; otherwise the
              // plain FrameMessage.
              if (hasJbDebuggerSupport()) {
                getCommandProcessor().send(new GetFrames().from(0).to(1), new Function<GetFramesResult, Void>() {
                  @Override
                  public Void fun(GetFramesResult result) {
                    // Checked again because a context may have been set between sending the
                    // request and receiving its reply.
                    if (suspendContextManager.getContext() == null) {
                      suspendContextManager.createAndSetContextIfNotExists(result, false);
                    }
                    return null;
                  }
                });
              }
              else {
                getCommandProcessor().send(new FrameMessage(), new Function<FrameInfo, Void>() {
                  @Override
                  public Void fun(FrameInfo frameInfo) {
                    if (suspendContextManager.getContext() == null) {
                      suspendContextManager.createAndSetContextIfNotExists(frameInfo, false);
                    }
                    return null;
                  }
                });
              }
            }
            return null;
          }
        });
      }
    });
  }

  @Nullable
  public ValueModifier checkValueModifier(@NotNull ValueModifier valueModifier) {
    // valueModificationSupported is false until setVmVersion is called, so a modifier is refused
    // while the version is unknown.
    return valueModificationSupported ? valueModifier : null;
  }

  public boolean hasJbDebuggerSupport() {
    return hasJbDebuggerSupport;
  }
}
