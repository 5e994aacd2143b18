package org.jetbrains.wip;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.util.Url;
import com.intellij.util.Urls;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.DebugEventListener;
import org.jetbrains.debugger.ExceptionCatchMode;
import org.jetbrains.debugger.SuspendContextManager;
import org.jetbrains.debugger.VmBase;
import org.jetbrains.rpc.MessageWriter;
import org.jetbrains.wip.protocol.WipRequest;
import org.jetbrains.wip.protocol.debugger.SetPauseOnExceptions;
import org.jetbrains.wip.protocol.page.FrameNavigatedEventData;

/**
 * A page debugged through Chrome's remote debugging protocol. Subclasses carry the messages: the
 * constructor sends nothing, so their writer may be ready only after it.
 */
public abstract class WipVm extends VmBase {
  /**
   * Protected, so subclasses can feed it incoming messages.
   */
  protected final WipCommandProcessor commandProcessor;
  private final WipScriptManager scriptManager;
  private final WipBreakpointManager breakpointManager;
  private final WipSuspendContextManager suspendContextManager;
  private final WipNetworkManager networkManager;
  private final WipGlobalEvaluateContext evaluateContext;

  /**
   * Volatile, as the navigation handler writes it while other threads read it.
   */
  protected volatile Url currentUrl;
  private volatile String frameId;

  protected WipVm(@NotNull DebugEventListener debugListener) {
    super(debugListener);

    // Built first, because each manager after it registers its event handlers in the processor's
    // event map in its constructor.
    commandProcessor = new WipCommandProcessor(this);
    scriptManager = new WipScriptManager(this);
    breakpointManager = new WipBreakpointManager(this);
    suspendContextManager = new WipSuspendContextManager(this);
    networkManager = new WipNetworkManager(commandProcessor.getEventMap());
    evaluateContext = new WipGlobalEvaluateContext(new WipValueManager(this));

    commandProcessor.getEventMap().add(FrameNavigatedEventData.TYPE, new EventHandler<FrameNavigatedEventData>() {
      @Override
      public void consume(FrameNavigatedEventData data, WipVm vm) {
        // A new document in the main frame: its scripts replace the old ones.
        if (data.frame().parentId() == null) {
          frameId = data.frame().id();
          currentUrl = Urls.parseEncoded(data.frame().url());
          // The old scripts are cleared before the listener hears of the navigation.
          scriptManager.clear();
          getDebugListener().navigated(data.frame().url());
        }
      }
    });
  }

  @NotNull
  protected abstract MessageWriter getMessageWriter();

  @NotNull
  public WipCommandProcessor getCommandProcessor() {
    return commandProcessor;
  }

  @NotNull
  public WipNetworkManager getNetworkManager() {
    return networkManager;
  }

  @NotNull
  @Override
  public WipScriptManager getScriptManager() {
    return scriptManager;
  }

  @NotNull
  @Override
  public WipBreakpointManager getBreakpointManager() {
    return breakpointManager;
  }

  @NotNull
  @Override
  public SuspendContextManager getSuspendContextManager() {
    return suspendContextManager;
  }

  @NotNull
  @Override
  public WipGlobalEvaluateContext getEvaluateContext() {
    return evaluateContext;
  }

  /**
   * The page's URL: the one connected to, then the main frame's after each navigation.
   */
  @Nullable
  public Url getCurrentUrl() {
    return currentUrl;
  }

  /**
   * The main frame's id, known once the page has navigated with the page domain enabled.
   */
  @Nullable
  public String getFrameId() {
    return frameId;
  }

  /**
   * True to resolve a script's source map sources against the script's URL rather than the map's.
   */
  public boolean isUseScriptUrlAsSourceMapUrlBase() {
    // False by default; subclasses override it.
    return false;
  }

  public ActionCallback enableDebugger() {
    return commandProcessor.send(new WipRequest("Debugger.enable"));
  }

  public ActionCallback enablePage() {
    return commandProcessor.send(new WipRequest("Page.enable"));
  }

  public ActionCallback enableNetwork() {
    return networkManager.enable(commandProcessor);
  }

  /**
   * Today's Chromium tells console calls and errors through Runtime, other messages through Log
   * (see WipCommandProcessor.eventEmitted).
   */
  public ActionCallback enableConsole() {
    // Its result is not awaited. The returned callback follows Log.enable only.
    commandProcessor.send(new WipRequest("Runtime.enable"));
    return commandProcessor.send(new WipRequest("Log.enable"));
  }

  @NotNull
  @Override
  public ActionCallback setBreakOnException(ExceptionCatchMode catchMode) {
    // Any other mode, null included, sends none.
    return commandProcessor.send(new SetPauseOnExceptions(catchMode == ExceptionCatchMode.ALL ? "all" : catchMode == ExceptionCatchMode.UNCAUGHT ? "uncaught" : "none"));
  }

  /**
   * Requests pending and sent later are rejected; subclasses end the connection.
   */
  @NotNull
  @Override
  public ActionCallback detach() {
    // Returns DONE at once, without waiting for the connection to end.
    commandProcessor.closed();
    return ActionCallback.DONE;
  }
}
