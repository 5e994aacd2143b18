// Stand-in for the IDE's ConsoleViewContentType: how console text is shown (normal, error, a
// registered highlighting), looked up by output key.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.Key;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConsoleViewContentType {
  public static final ConsoleViewContentType NORMAL_OUTPUT = new ConsoleViewContentType();
  public static final ConsoleViewContentType ERROR_OUTPUT = new ConsoleViewContentType();

  private static final Map<Key, ConsoleViewContentType> TYPES = new ConcurrentHashMap<Key, ConsoleViewContentType>();

  static {
    TYPES.put(ProcessOutputTypes.STDOUT, NORMAL_OUTPUT);
    TYPES.put(ProcessOutputTypes.STDERR, ERROR_OUTPUT);
  }

  private ConsoleViewContentType() {
  }

  /**
   * NORMAL_OUTPUT for a key nobody registered.
   */
  public static ConsoleViewContentType getConsoleViewType(Key key) {
    ConsoleViewContentType type = TYPES.get(key);
    return type == null ? NORMAL_OUTPUT : type;
  }

  /**
   * The attributes key is ignored in this stub; the IDE shows text of that key with those
   * attributes.
   */
  public static void registerNewConsoleViewType(Key key, TextAttributesKey attributesKey) {
    TYPES.put(key, new ConsoleViewContentType());
  }
}
