// Stand-in for the IDE's DefaultLanguageHighlighterColors: the common highlighting styles.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.TextAttributesKey;

/**
 * Only three of the platform's many default keys.
 */
public class DefaultLanguageHighlighterColors {
  public static final TextAttributesKey NUMBER = new TextAttributesKey("DEFAULT_NUMBER");
  public static final TextAttributesKey STRING = new TextAttributesKey("DEFAULT_STRING");
  public static final TextAttributesKey KEYWORD = new TextAttributesKey("DEFAULT_KEYWORD");
}
