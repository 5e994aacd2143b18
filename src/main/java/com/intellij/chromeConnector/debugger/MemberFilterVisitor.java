package com.intellij.chromeConnector.debugger;

import com.intellij.lang.javascript.psi.JSVariable;

import org.jetbrains.annotations.NotNull;

final class MemberFilterVisitor {
  /**
   * Told each local variable a collector finds.
   */
  interface NameMapper {
    void map(@NotNull JSVariable variable);
  }
}
