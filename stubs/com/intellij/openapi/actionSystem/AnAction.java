// Stand-in for the IDE's AnAction: a toolbar or menu action.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public abstract class AnAction {
  private final String text;

  /**
   * Description and icon are dropped here; the real action keeps them.
   */
  public AnAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
    this.text = text;
  }

  @Nullable
  public String getText() {
    return text;
  }

  public void update(AnActionEvent e) {
  }

  public abstract void actionPerformed(AnActionEvent e);
}
