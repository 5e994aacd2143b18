// Stand-in for the IDE platform's ThreeState: yes, no or not known.
package com.intellij.util;

public enum ThreeState {
  YES, NO, UNSURE
}
