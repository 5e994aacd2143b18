// Stand-in for the IDE's LookupItem: a completion variant (its icon is not shown here).
package com.intellij.codeInsight.lookup;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public class LookupItem<T> {
  private final String lookupString;

  private LookupItem(String lookupString) {
    this.lookupString = lookupString;
  }

  /**
   * Icons set later with setIcon are dropped in this stub; the IDE's LookupItem keeps them.
   */
  public static LookupItem<String> fromString(String s) {
    return new LookupItem<String>(s);
  }

  public String getLookupString() {
    return lookupString;
  }

  public LookupItem<T> setIcon(@Nullable Icon icon) {
    return this;
  }
}
