// Stand-in for the IDE's TextAttributesKey: names a highlighting style.
package com.intellij.openapi.editor.colors;

public class TextAttributesKey {
  public TextAttributesKey(String name) {
  }
}
