package org.jetbrains.wip;

import com.intellij.openapi.diagnostic.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.JsonReaderEx;
import org.jetbrains.wip.protocol.WipEventType;

/**
 * The handlers of a VM's events by event type. Handlers may be added at any time; an event's
 * handlers run in the order they were added, on the thread that reads the events.
 */
public final class EventMap {
  private static final Logger LOG = Logger.getInstance(EventMap.class);

  private final WipVm vm;
  /**
   * Handler lists are copy-on-write, so a dispatch can iterate one while add or a finished temp
   * handler changes it.
   */
  private final ConcurrentMap<WipEventType<?>, List<EventHandler<?>>> handlers = new ConcurrentHashMap<WipEventType<?>, List<EventHandler<?>>>();

  EventMap(@NotNull WipVm vm) {
    this.vm = vm;
  }

  public <T> void add(@NotNull WipEventType<T> type, @NotNull EventHandler<T> handler) {
    List<EventHandler<?>> list = handlers.get(type);
    if (list == null) {
      list = new CopyOnWriteArrayList<EventHandler<?>>();
      // When two threads add the first handler of a type together, both keep the list that won
      // putIfAbsent, so no handler is lost.
      List<EventHandler<?>> existing = handlers.putIfAbsent(type, list);
      if (existing != null) {
        list = existing;
      }
    }
    list.add(handler);
  }

  /**
   * The handler is dropped once its process returns true.
   */
  public <T> void addTemp(@NotNull WipEventType<T> type, @NotNull TempEventHandler<T> handler) {
    add(type, handler);
  }

  /**
   * Reads the params only when the event has handlers; an unknown event is ignored.
   */
  void handleEvent(@NotNull String method, @Nullable JsonReaderEx params) {
    // Types are matched by method name, and only the first matching type is dispatched.
    for (Map.Entry<WipEventType<?>, List<EventHandler<?>>> entry : handlers.entrySet()) {
      if (entry.getKey().getMethodName().equals(method)) {
        dispatch(entry.getKey(), entry.getValue(), params);
        return;
      }
    }
  }

  private <T> void dispatch(@NotNull WipEventType<T> type, @NotNull List<EventHandler<?>> list, @Nullable JsonReaderEx params) {
    T data = type.read(params);
    for (EventHandler<?> item : list) {
      //noinspection unchecked
      EventHandler<T> handler = (EventHandler<T>)item;
      // A failing handler is logged, and the handlers after it still run.
      try {
        handler.consume(data, vm);
      }
      catch (Throwable e) {
        LOG.error(e);
      }
      // A temp handler is removed right after the call that finished it. Its done flag keeps it
      // from processing again in the meantime.
      if (handler instanceof TempEventHandler && ((TempEventHandler<T>)handler).done) {
        list.remove(handler);
      }
    }
  }

  public abstract static class TempEventHandler<T> implements EventHandler<T> {
    /**
     * Volatile, so consume sees a done set on another thread.
     */
    private volatile boolean done;

    /**
     * Returns true when done, false to go on receiving the events.
     */
    protected abstract boolean process(T data, WipVm vm);

    @Override
    public final void consume(T data, WipVm vm) {
      if (!done) {
        done = process(data, vm);
      }
    }
  }
}
