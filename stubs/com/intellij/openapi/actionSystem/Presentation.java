// Stand-in for the IDE's Presentation: whether an action is enabled.
package com.intellij.openapi.actionSystem;

public class Presentation {
  private boolean enabled = true;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
