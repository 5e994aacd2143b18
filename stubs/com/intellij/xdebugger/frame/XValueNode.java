// Stand-in for the IDE's XValueNode: where a value puts its presentation.
package com.intellij.xdebugger.frame;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface XValueNode {
  void setPresentation(@Nullable Icon icon, @Nullable String type, String value, boolean hasChildren);

  boolean isObsolete();
}
