/*
 * Prepares a freshly connected WipVm and loads the target page, returning an ActionCallback for
 * the outcome. For local-file URLs it enables the page, network and console domains and navigates
 * directly. For other URLs it first registers an on-load script that stops loading, then
 * navigates. On the first main-frame navigation it removes that script, enables network and
 * console, and reloads, optionally with a script preprocessor read from scriptPreprocessor.js. The
 * callback follows the final Navigate or Reload command, and any earlier rejection also rejects
 * it.
 */
package com.jetbrains.debugger.wip;

import com.intellij.chromeConnector.extension.JbWipVm;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.util.Function;
import com.intellij.util.Url;
import com.jetbrains.javascript.debugger.JsFileUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.wip.EventMap;
import org.jetbrains.wip.WipVm;
import org.jetbrains.wip.protocol.page.AddScriptToEvaluateOnLoad;
import org.jetbrains.wip.protocol.page.AddScriptToEvaluateOnLoadResult;
import org.jetbrains.wip.protocol.page.FrameNavigatedEventData;
import org.jetbrains.wip.protocol.page.Navigate;
import org.jetbrains.wip.protocol.page.Reload;
import org.jetbrains.wip.protocol.page.RemoveScriptToEvaluateOnLoad;

public class WipVmBootstrap {
  /**
   * Read from the class resource only when first needed, that is, when a reload with the
   * preprocessor is sent.
   */
  private static final NotNullLazyValue<String> SCRIPT_PREPROCESSOR_SOURCE = JsFileUtil.createClassResourceLoader(WipVmBootstrap.class, "scriptPreprocessor.js");

  private final WipVm vm;
  /**
   * Decides whether the final Reload carries the preprocessor source; the one-argument constructor
   * sets it to true.
   */
  private final boolean useScriptPreprocessor;

  public WipVmBootstrap(@NotNull WipVm vm) {
    this(vm, true);
  }

  public WipVmBootstrap(@NotNull WipVm vm, boolean useScriptPreprocessor) {
    this.vm = vm;
    this.useScriptPreprocessor = useScriptPreprocessor;
  }

  @NotNull
  public ActionCallback init(@NotNull Url url) {
    if (url.isInLocalFileSystem()) {
      this.vm.enablePage();
      this.vm.enableNetwork();
      this.vm.enableConsole();
      // A JbWipVm navigates through its remote debugger, and the returned callback is already done
      // without waiting for the navigation.
      if (this.vm instanceof JbWipVm) {
        ((JbWipVm)this.vm).getRemoteDebugger().navigate(url.toExternalForm());
        return ActionCallback.DONE;
      }
      else {
        return this.vm.getCommandProcessor().send(new Navigate(url.toExternalForm()));
      }
    }
    else {
      return addScriptPreprocessorAndNavigate(url);
    }
  }

  private ActionCallback addScriptPreprocessorAndNavigate(@NotNull final Url url) {
    final ActionCallback callback = new ActionCallback();
    //noinspection unchecked
    this.vm.getCommandProcessor().send(new AddScriptToEvaluateOnLoad("window.stop();"), new Function<AddScriptToEvaluateOnLoadResult, Void>() {
      @Override
      public Void fun(final AddScriptToEvaluateOnLoadResult result) {
        final String identifier = result.identifier();
        vm.enablePage();
        // Returns false for child frames, which have a parent id, and true once it has handled the
        // main frame.
        vm.getCommandProcessor().getEventMap().addTemp(FrameNavigatedEventData.TYPE, new EventMap.TempEventHandler<FrameNavigatedEventData>() {
          @Override
          protected boolean process(FrameNavigatedEventData data, WipVm tab) {
            // frame is main, we can remove preprocessor
            if (data.frame().parentId() != null) {
              return false;
            }

            //noinspection ConstantConditions
            vm.getCommandProcessor().send(new RemoveScriptToEvaluateOnLoad(identifier)).doWhenDone(new Runnable() {
              @Override
              public void run() {
                if (vm instanceof JbWipVm) {
                  ((JbWipVm)vm).getRemoteDebugger().initialized();
                }
                vm.enableNetwork();
                vm.enableConsole();
                Reload reload = new Reload();
                if (useScriptPreprocessor) {
                  reload.scriptPreprocessor(SCRIPT_PREPROCESSOR_SOURCE.getValue());
                }
                // The Reload outcome, success or failure, completes the callback that init
                // returned.
                vm.getCommandProcessor().send(reload).notify(callback);
              }
            });
            return true;
          }
        });
        //noinspection ConstantConditions
        vm.getCommandProcessor().send(new Navigate(url.toExternalForm())).notifyWhenRejected(callback);
        return null;
      }
    }).notifyWhenRejected(callback);
    return callback;
  }
}
