// Stand-in for the IDE's Constraints: an action's place in a group (the stand-in IDE keeps the
// order of addition).
package com.intellij.openapi.actionSystem;

public class Constraints {
  public Constraints(Anchor anchor, String relativeToActionId) {
  }
}
