// Stand-in for the IDE's AnActionEvent: an action's invocation with its context data.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.Nullable;

import java.util.Map;

public class AnActionEvent {
  private final Map<DataKey<?>, Object> data;
  private final Presentation presentation = new Presentation();

  public AnActionEvent(Map<DataKey<?>, Object> data) {
    this.data = data;
  }

  public Presentation getPresentation() {
    return presentation;
  }

  @Nullable
  @SuppressWarnings("unchecked")
  public <T> T getData(DataKey<T> key) {
    return (T)data.get(key);
  }
}
