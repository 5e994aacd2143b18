/*
 * Callback that receives one decoded protocol event together with its VM.
 */
package org.jetbrains.wip;

public interface EventHandler<T> {
  void consume(T data, WipVm vm);
}
