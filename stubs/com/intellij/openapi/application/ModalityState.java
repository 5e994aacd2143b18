// Stand-in for the IDE platform's ModalityState: which modal dialogs a request may run under.
// The stand-in IDE has no modal dialogs, so the states are only tokens.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

public class ModalityState {
  public static final ModalityState NON_MODAL = new ModalityState();
  private static final ModalityState ANY = new ModalityState();

  private ModalityState() {
  }

  @NotNull
  public static ModalityState any() {
    return ANY;
  }
}
