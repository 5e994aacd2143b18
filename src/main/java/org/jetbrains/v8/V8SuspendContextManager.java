/*
 * Manages how a V8 VM pauses and resumes under the debugger: it builds the suspend context with
 * its top frame, loads the rest of the call stack on demand, and restarts frames. A suspend sends
 * Suspend and then, if no context has been installed by then, asks for the top frame and builds
 * one. The other frames come from one static loader keyed by context, which uses the JB GetFrames
 * protocol when the VM supports it and the plain V8 backtrace otherwise. Frames whose scripts are
 * unknown are resolved in one batch before the array completes. The createAndSet and load-script
 * paths install a context only while none is set, so the first to arrive wins.
 */
package org.jetbrains.v8;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.openapi.util.AsyncValueLoaderManager;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.PairConsumer;
import com.intellij.util.containers.ConcurrentIntObjectMap;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.TIntHashSet;

import java.util.Collections;
import java.util.List;

import org.chromium.sdk.internal.v8native.protocol.input.BacktraceCommandBody;
import org.chromium.sdk.internal.v8native.protocol.input.FrameInfo;
import org.chromium.sdk.internal.v8native.protocol.input.RestartFrameBody;
import org.chromium.sdk.internal.v8native.protocol.input.SomeHandle;
import org.chromium.sdk.internal.v8native.protocol.output.BacktraceMessage;
import org.chromium.sdk.internal.v8native.protocol.output.FrameMessage;
import org.chromium.sdk.internal.v8native.protocol.output.RestartFrameMessage;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.CallFrame;
import org.jetbrains.debugger.Script;
import org.jetbrains.debugger.StepAction;
import org.jetbrains.debugger.SuspendContextManagerBase;
import org.jetbrains.v8.protocol.ContinueMessage;
import org.jetbrains.v8.protocol.FrameDescriptor;
import org.jetbrains.v8.protocol.GetFrames;
import org.jetbrains.v8.protocol.GetFramesResult;
import org.jetbrains.v8.protocol.Suspend;
import org.jetbrains.v8.value.V8ValueManager;

public final class V8SuspendContextManager extends SuspendContextManagerBase<V8SuspendContext, V8CallFrame> {
  private final V8Vm vm;

  public V8SuspendContextManager(@NotNull V8Vm vm) {
    this.vm = vm;
  }

  /**
   * Completes the caller's callback after the context is set up, not merely after Suspend is
   * acknowledged. If a context already exists, for example because a break event arrived first, it
   * finishes at once.
   */
  protected ActionCallback doSuspend(final ActionCallback callback) {
    return vm.getCommandProcessor().send(new Suspend()).doWhenDone(new Runnable() {
      @Override
      public void run() {
        if (getContext() == null) {
          vm.getCommandProcessor().send(new FrameMessage(), new Function<FrameInfo, Void>() {
            @Override
            public Void fun(FrameInfo frameInfo) {
              // The finally block completes the callback and clears suspendCallback even if
              // building the context throws, so the caller is never left waiting.
              try {
                // Checked again because a break event may have set the context while FrameMessage
                // was in flight.
                if (getContext() == null) {
                  // The context is installed only after the top frame's script loads, so the
                  // callback below may complete before the context exists.
                  createAndSetContextIfNotExists(frameInfo, true);
                }
              }
              finally {
                suspendCallback.set(null);
                callback.setDone();
              }
              return null;
            }
          }).doWhenRejected(new Consumer<String>() {
            @Override
            public void consume(String error) {
              // A paused VM with an empty stack gets a context with script id -1 and a null
              // descriptor, which setContextAndNotify turns into an empty frame array.
              if ("No frames".equals(error)) {
                if (getContext() == null) {
                  setContextAndNotify(new V8SuspendContext(-1, vm), (FrameDescriptor)null);
                }

                callback.setDone();
              }
              else {
                callback.reject(error);
              }
            }
          });
        }
        else {
          callback.setDone();
          suspendCallback.set(null);
        }
      }
    });
  }

  /**
   * Shared by all managers and keyed by context, so frames for one context are fetched once until
   * reset is called, as restartFrame does.
   */
  private static final AsyncValueLoaderManager<V8SuspendContext, CallFrame[]> CALL_FRAMES_LOADER =
    new AsyncValueLoaderManager<V8SuspendContext, CallFrame[]>(V8SuspendContext.class) {
      // Script ids that were still unknown after a resolveScripts round. Frames in them are built
      // with a null script, and later loads do not request them again.
      private final ConcurrentIntObjectMap<Boolean> nativeScripts = ContainerUtil.createConcurrentIntObjectMap();

      @Override
      public void load(@NotNull final V8SuspendContext context, @NotNull final AsyncResult<CallFrame[]> result) {
        if (context.getVm().hasJbDebuggerSupport()) {
          loadJb(context, result);
        }
        else {
          loadV8(context, result);
        }
      }

      private void loadV8(@NotNull final V8SuspendContext context, @NotNull final AsyncResult<CallFrame[]> result) {
        // Starts at frame 1 because frame 0 is the context's known top frame. Each frame goes into
        // the slot given by its index, so three returned frames with indices 1 to 3 fill slots 1
        // to 3 of a four-slot array.
        context.getVm().getCommandProcessor().send(result, new BacktraceMessage(1, -1), new PairConsumer<BacktraceCommandBody, AsyncResult<CallFrame[]>>() {
          @Override
          public void consume(BacktraceCommandBody body, final AsyncResult<CallFrame[]> mainResult) {
            final List<FrameInfo> frames = body.frames();
            final V8ValueManager valueLoader = context.getValueManager();
            // Registers the handles referenced by the backtrace response with the value manager,
            // so values in these frames can be found from their handles.
            for (SomeHandle handle : context.getVm().getCommandProcessor().lastSuccessResponse().refs()) {
              valueLoader.addHandleFromRefs(handle);
            }
            final V8ScriptManager scriptManager = context.getVm().getScriptManager();
            final V8CallFrame[] callFrames = new V8CallFrame[frames.size() + 1];
            callFrames[0] = context.getTopFrame();
            TIntHashSet unresolvedScriptIds = null;
            for (FrameInfo f : frames) {
              final int scriptId = getScriptId(f);
              V8Script script = scriptManager.findScript(scriptId);
              // A frame whose script is unknown and not marked native is left null for now. Its id
              // is collected, and the set is created lazily so the usual case allocates nothing.
              if (script == null && !nativeScripts.containsKey(scriptId)) {
                if (unresolvedScriptIds == null) {
                  unresolvedScriptIds = new TIntHashSet();
                }
                unresolvedScriptIds.add(scriptId);
                continue;
              }
              callFrames[f.index()] = createFrame(f, context, script);
            }

            if (unresolvedScriptIds == null) {
              mainResult.setDone(callFrames);
            }
            else {
              context.getVm().getScriptManager().resolveScripts(unresolvedScriptIds, mainResult, new Consumer<AsyncResult<CallFrame[]>>() {
                @Override
                public void consume(AsyncResult<CallFrame[]> mainResult) {
                  // Slot i maps back to frames.get(i - 1) because the list starts at frame 1. This
                  // depends on the list order matching the frame indices.
                  for (int i = 1; i < callFrames.length; i++) {
                    V8CallFrame frame = callFrames[i];
                    if (frame == null) {
                      FrameInfo f = frames.get(i - 1);
                      final int scriptId = getScriptId(f);
                      V8Script script = scriptManager.findScript(scriptId);
                      if (script == null) {
                        // The script is still not found after resolution, so its id is remembered
                        // and future loads build the frame with a null script instead of asking
                        // again.
                        nativeScripts.put(scriptId, Boolean.TRUE);
                      }
                      callFrames[i] = createFrame(f, context, script);
                    }
                  }
                  mainResult.setDone(callFrames);
                }
              });
            }
          }
        });
      }

      // Same flow as loadV8, but the response carries its objects, and these are stored in the
      // value manager before the frames are built.
      private void loadJb(@NotNull final V8SuspendContext context, @NotNull final AsyncResult<CallFrame[]> result) {
        context.getVm().getCommandProcessor().send(result, new GetFrames().from(1), new PairConsumer<GetFramesResult, AsyncResult<CallFrame[]>>() {
          @Override
          public void consume(final GetFramesResult response, final AsyncResult<CallFrame[]> mainResult) {
            context.getValueManager().store(response.objects());

            final List<FrameDescriptor> frameDescriptors = response.frames();
            final V8CallFrame[] frames = new V8CallFrame[frameDescriptors.size() + 1];
            frames[0] = context.getTopFrame();
            TIntHashSet unresolvedScriptIds = null;
            for (FrameDescriptor frameDescriptor : frameDescriptors) {
              final int scriptId = frameDescriptor.scriptId();
              V8Script script = context.getVm().getScriptManager().findScript(scriptId);
              if (script == null && !nativeScripts.containsKey(scriptId)) {
                if (unresolvedScriptIds == null) {
                  unresolvedScriptIds = new TIntHashSet();
                }
                unresolvedScriptIds.add(scriptId);
                continue;
              }
              frames[frameDescriptor.index()] = new V8CallFrame(frameDescriptor, context, script);
            }

            if (unresolvedScriptIds == null) {
              mainResult.setDone(frames);
            }
            else {
              context.getVm().getScriptManager().resolveScripts(unresolvedScriptIds, mainResult, new Consumer<AsyncResult<CallFrame[]>>() {
                @Override
                public void consume(AsyncResult<CallFrame[]> mainResult) {
                  // Slot i maps back to frameDescriptors.get(i - 1), which again depends on the
                  // descriptors being ordered by index from 1.
                  for (int i = 1; i < frames.length; i++) {
                    V8CallFrame frame = frames[i];
                    if (frame == null) {
                      FrameDescriptor frameDescriptor = frameDescriptors.get(i - 1);
                      final int scriptId = frameDescriptor.scriptId();
                      V8Script script = context.getVm().getScriptManager().findScript(scriptId);
                      if (script == null) {
                        nativeScripts.put(scriptId, Boolean.TRUE);
                      }
                      frames[i] = new V8CallFrame(frameDescriptor, context, script);
                    }
                  }
                  mainResult.setDone(frames);
                }
              });
            }
          }
        });
      }
    };

  private static V8CallFrame createFrame(@NotNull FrameInfo frameObject, @NotNull V8SuspendContext context, @Nullable Script script) {
    // Takes the frame's line and column straight from the FrameInfo.
    return new V8CallFrame(frameObject, context, script, frameObject.line(), frameObject.column());
  }

  private static int getScriptId(FrameInfo frameInfo) {
    // Uses the frame's own script id. If the frame has no script, or its id is -1, it falls back
    // to the id of the frame's function.
    return frameInfo.script() == null || frameInfo.script().scriptId() == -1 ? frameInfo.func().scriptId()
                                                                             : frameInfo.script().scriptId();
  }

  public AsyncResult<CallFrame[]> loadFrames(@NotNull V8SuspendContext context) {
    // Returns the cached result for this context, or starts a load through loadJb or loadV8.
    return CALL_FRAMES_LOADER.get(context);
  }

  /**
   * Does nothing when there is no context. Otherwise it dismisses the old context and installs a
   * copy of it once a fresh top frame arrives. Unlike the createAndSet paths, it installs the copy
   * without checking whether another context was set in between.
   */
  void startRebuildCurrentContext() {
    final V8SuspendContext oldContext = context.get();
    if (oldContext == null) {
      return;
    }

    contextDismissed(oldContext, oldContext.getVm().getDebugListener());

    final V8SuspendContext newContext = new V8SuspendContext(oldContext);
    vm.getCommandProcessor().send(new FrameMessage(), new Function<FrameInfo, Void>() {
      @Override
      public Void fun(FrameInfo topFrame) {
        vm.getSuspendContextManager().setContextAndNotify(newContext, topFrame);
        return null;
      }
    });
  }

  public void createAndSetContextIfNotExists(final GetFramesResult result, final boolean explicitPaused) {
    // Uses the first descriptor as the top frame, so the result must list at least one frame.
    final FrameDescriptor frameDescriptor = result.frames().get(0);
    vm.getScriptManager().getOrLoadScript(frameDescriptor.scriptId()).doWhenDone(new Consumer<Script>() {
      @Override
      public void consume(Script script) {
        if (getContext() == null) {
          V8SuspendContext context = new V8SuspendContext(frameDescriptor.scriptId(), vm, Collections.emptyList(), explicitPaused);
          // Objects are stored before listeners are notified, so the suspended context can already
          // resolve its values.
          context.getValueManager().store(result.objects());
          setContextAndNotify(context, frameDescriptor);
        }
      }
    });
  }

  /**
   * Works like the GetFramesResult overload, but there is no object payload to store.
   */
  public void createAndSetContextIfNotExists(final FrameInfo info, final boolean explicitPaused) {
    final int scriptId = getScriptId(info);
    vm.getScriptManager().getOrLoadScript(scriptId).doWhenDone(new Consumer<Script>() {
      @Override
      public void consume(Script script) {
        if (getContext() == null) {
          setContextAndNotify(new V8SuspendContext(scriptId, vm, Collections.emptyList(), explicitPaused), info);
        }
      }
    });
  }

  /**
   * Loads the top frame's script first, so that findScript inside setContextAndNotify can resolve
   * it.
   */
  public void loadScriptIfNeedSetContextAndNotify(@NotNull final V8SuspendContext context, @NotNull final FrameDescriptor frameDescriptor) {
    final int scriptId = frameDescriptor.scriptId();
    vm.getScriptManager().getOrLoadScript(scriptId).doWhenDone(new Consumer<Script>() {
      @Override
      public void consume(Script script) {
        if (getContext() == null) {
          setContextAndNotify(context, frameDescriptor);
        }
      }
    });
  }

  public void setContextAndNotify(@NotNull final V8SuspendContext context, @Nullable FrameDescriptor frameDescriptor) {
    // The context is installed before any frame is built and before listeners are notified.
    setContext(context);
    if (frameDescriptor == null) {
      context.frames = AsyncResult.done(new CallFrame[0]);
    }
    else {
      // findScript may return null if the script is not loaded yet. The callers in this class load
      // it first with getOrLoadScript.
      context.topFrame = new V8CallFrame(frameDescriptor, context, vm.getScriptManager().findScript(frameDescriptor.scriptId()));
    }
    vm.getDebugListener().suspended(context);
  }

  public void setContextAndNotify(@NotNull final V8SuspendContext context, @Nullable FrameInfo topFrameInfo) {
    setContext(context);
    if (topFrameInfo == null) {
      context.frames = AsyncResult.done(new CallFrame[0]);
    }
    else {
      context.topFrame = createFrame(topFrameInfo, context, context.getVm().getScriptManager().findScript(getScriptId(topFrameInfo)));
    }
    vm.getDebugListener().suspended(context);
  }

  @Override
  public ActionCallback continueVm(@NotNull final StepAction stepAction, final int stepCount) {
    final V8SuspendContext context = getContextOrFail();
    return vm.getCommandProcessor().send(new ContinueMessage(stepAction, stepCount)).doWhenDone(new Runnable() {
      @Override
      public void run() {
        contextDismissed(context, vm.getDebugListener());
      }
    });
  }

  public boolean isRestartFrameSupported() {
    return V8VersionFeatures.isRestartFrameSupported(vm.getVmVersion());
  }

  @NotNull
  @Override
  protected AsyncResult<Boolean> restartFrame(@NotNull final V8CallFrame callFrame, @NotNull final V8SuspendContext currentContext) {
    // Completes with false if the context changed during the request. If the VM needs a step-in to
    // update the stack, it steps in with count 0 and completes with true once that finishes,
    // passing on any rejection. Otherwise it drops the cached frames so the next loadFrames
    // fetches them again, and completes with false. A failure in that reset rejects with its
    // message.
    return vm.getCommandProcessor().send(
      new AsyncResult<Boolean>(),
      new RestartFrameMessage(callFrame.getIndex()),
      new PairConsumer<RestartFrameBody, AsyncResult<Boolean>>() {
        @Override
        public void consume(RestartFrameBody response, final AsyncResult<Boolean> mainResult) {
          if (getContext() != currentContext) {
            mainResult.setDone(false);
          }
          else {
            if (response.getResultDescription().stack_update_needs_step_in()) {
              continueVm(StepAction.IN, 0).doWhenDone(new Runnable() {
                @Override
                public void run() {
                  mainResult.setDone(true);
                }
              }).notifyWhenRejected(mainResult);
            }
            else {
              try {
                CALL_FRAMES_LOADER.reset(currentContext);
              } catch (Throwable e) {
                mainResult.reject(e.getMessage());
                return;
              }
              mainResult.setDone(false);
            }
          }
        }
      });
  }

  public boolean canRestartFrame(@NotNull CallFrame callFrame) {
    // Only frames with a known script can be restarted, so frames built with a null script are
    // excluded. The cast requires a V8CallFrame.
    return ((V8CallFrame)callFrame).getScript() != null;
  }
}
