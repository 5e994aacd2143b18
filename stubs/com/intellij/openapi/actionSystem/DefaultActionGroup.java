// Stand-in for the IDE's DefaultActionGroup: a toolbar's actions.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.List;

public class DefaultActionGroup {
  private final List<AnAction> actions = new ArrayList<AnAction>();

  public void add(AnAction action, Constraints constraints) {
    // The constraints are ignored in this stub; the IDE's group places the action by them.
    actions.add(action);
  }

  public List<AnAction> getChildren() {
    return actions;
  }
}
