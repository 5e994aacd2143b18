// Stand-in for the IDE's Anchor: where an action goes relative to another.
package com.intellij.openapi.actionSystem;

public enum Anchor {
  /**
   * Only BEFORE in this stub; the IDE's Anchor also has FIRST, LAST and AFTER.
   */
  BEFORE
}
