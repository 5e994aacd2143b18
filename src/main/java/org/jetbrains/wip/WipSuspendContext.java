/*
 * Paused debugger state built from a paused event. It holds the event's call frames, an optional
 * exception value and a value manager created for this pause. setFrames builds frame objects and
 * seeds the frames loader, so getCallFrames returns them without a round trip. reloadFrames marks
 * the loader dirty, releases the remote scope objects of the current frames and refetches the
 * backtrace; frame objects are reused by index. Value caches are cleared once all of this
 * completes.
 */
package org.jetbrains.wip;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.openapi.util.AsyncValueLoader;
import com.intellij.util.Function;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.Breakpoint;
import org.jetbrains.debugger.CallFrame;
import org.jetbrains.debugger.ExceptionData;
import org.jetbrains.debugger.Script;
import org.jetbrains.debugger.SuspendContextBase;
import org.jetbrains.wip.protocol.debugger.CallFrameValue;
import org.jetbrains.wip.protocol.debugger.GetBacktrace;
import org.jetbrains.wip.protocol.debugger.GetBacktraceResult;
import org.jetbrains.wip.protocol.debugger.PausedEventData;
import org.jetbrains.wip.protocol.debugger.ScopeValue;
import org.jetbrains.wip.protocol.runtime.ReleaseObject;

class WipSuspendContext extends SuspendContextBase {
  static final Logger LOG = Logger.getInstance(WipCallFrame.class);
  /**
   * Volatile because setFrames and the backtrace callback write these fields while getters read
   * them.
   */
  private volatile WipCallFrame topFrame;
  private volatile WipCallFrame[] frames;
  private final WipValueManager valueManager;

  /**
   * Holds the call frames. The value stored by set is returned by get until markDirty, after which
   * get runs load again to fetch a new backtrace.
   */
  private final AsyncValueLoader<CallFrame[]> framesLoader = new AsyncValueLoader<CallFrame[]>() {
    @Override
    protected void load(@NotNull AsyncResult<CallFrame[]> result) {
      valueManager.getVm().getCommandProcessor().send(result, new GetBacktrace(), new Function<GetBacktraceResult, CallFrame[]>() {
        @Override
        public CallFrame[] fun(@NotNull GetBacktraceResult result) {
          List<CallFrameValue> framesInfo = result.callFrames();
          WipCallFrame[] existingFrames = frames;
          // setFrames in the constructor always assigns frames, so a backtrace reply never finds
          // it null.
          LOG.assertTrue(existingFrames != null);
          // Frames are reused by index; a stack of another depth gets a new array that keeps the
          // frames both stacks have.
          if (framesInfo.size() != existingFrames.length) {
            WipCallFrame[] newFrames = createFrames(framesInfo);
            // With 3 existing frames and 5 new ones, slots 0 to 2 keep the old objects and slots 3
            // to 4 hold fresh ones. With 5 existing and 3 new ones, only the first 3 old objects
            // are kept.
            System.arraycopy(existingFrames, 0, newFrames, 0, Math.min(existingFrames.length, newFrames.length));
            frames = existingFrames = newFrames;
          }
          for (int i = 0; i < framesInfo.size(); i++) {
            // Every slot, reused or fresh, is reinitialized with the new frame data and this
            // context's value manager.
            existingFrames[i].reinit(framesInfo.get(i), WipSuspendContext.this.valueManager);
          }
          return existingFrames;
        }
      });
    }
  };

  public WipSuspendContext(@NotNull WipVm vm, @NotNull PausedEventData data, boolean explicitPaused) {
    super(explicitPaused);

    valueManager = new WipValueManager(vm);
    PausedEventData.Data additionalData = data.data();
    // Exception data is built only for an EXCEPTION pause that carries extra data; any other pause
    // has none.
    if (data.reason() == PausedEventData.Reason.EXCEPTION && additionalData != null) {
      exceptionData = new WipExceptionData(valueManager.createValue(WipReaderService.get().parseRemoteObjectValue(additionalData.getDeferredReader())));
    }
    else {
      exceptionData = null;
    }

    // This must run after valueManager is assigned, because createFrames hands getValueManager()
    // to each new frame.
    setFrames(data.callFrames());
  }

  @Override
  @Nullable
  public Script getScript() {
    return getVm().getScriptManager().getScript(topFrame);
  }

  @Override
  @Nullable
  public WipCallFrame getTopFrame() {
    return topFrame;
  }

  public void setFrames(@NotNull List<CallFrameValue> frameDataList) {
    WipCallFrame[] frames = createFrames(frameDataList);
    // An empty frame list leaves topFrame unchanged, so it stays null when that happens in the
    // constructor.
    if (frames.length > 0) {
      topFrame = frames[0];
    }
    this.frames = frames;
    // Seeds the loader so the first getCallFrames needs no GetBacktrace request.
    framesLoader.set(frames);
  }

  private WipCallFrame[] createFrames(@NotNull List<CallFrameValue> frameDataList) {
    WipCallFrame[] newFrames = new WipCallFrame[frameDataList.size()];
    for (int i = 0; i < frameDataList.size(); i++) {
      newFrames[i] = new WipCallFrame(getValueManager(), frameDataList.get(i));
    }
    return newFrames;
  }

  @Override
  public ExceptionData getExceptionData() {
    return exceptionData;
  }

  @Override
  @NotNull
  public List<Breakpoint> getBreakpointsHit() {
    // Reads the volatile field once, so the null check and the lookup see the same frame.
    WipCallFrame topFrame = getTopFrame();
    //noinspection ConstantConditions
    return topFrame == null ? Collections.<Breakpoint>emptyList() : valueManager.getVm().getBreakpointManager().findRelatedBreakpoints(topFrame);
  }

  @NotNull
  public AsyncResult<CallFrame[]> getCallFrames() {
    //noinspection ConstantConditions
    return framesLoader.get();
  }

  @Override
  @NotNull
  public WipValueManager getValueManager() {
    //noinspection ConstantConditions
    return valueManager;
  }

  @Override
  @NotNull
  public WipVm getVm() {
    //noinspection ConstantConditions
    return valueManager.getVm();
  }

  @NotNull
  public ActionCallback reloadFrames() {
    // Marked dirty first so that framesLoader.get() below issues a fresh GetBacktrace instead of
    // returning the cached array.
    framesLoader.markDirty();
    ActionCallback.Chunk chunk = new ActionCallback.Chunk();
    // Iterates the frames held before the reload, releasing each scope object they reference.
    for (WipCallFrame frame : frames) {
      for (ScopeValue scopeValue : frame.getScopesData()) {
        chunk.add(getVm().getCommandProcessor().send(new ReleaseObject(scopeValue.object().objectId())));
      }
    }
    chunk.add(framesLoader.get());

    // The combined callback completes after every release command and the backtrace reload
    // complete; only then are the value caches cleared.
    ActionCallback callback = chunk.create();
    callback.doWhenDone(new Runnable() {
      @Override
      public void run() {
        valueManager.clearCaches();
      }
    });
    //noinspection ConstantConditions
    return callback;
  }
}
