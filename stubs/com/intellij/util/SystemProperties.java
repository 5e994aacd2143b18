// Stand-in for the IDE platform's SystemProperties: reading system properties.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public class SystemProperties {
  /**
   * The property read as a boolean ("true" in any case), or defaultValue when it is not set.
   */
  public static boolean getBooleanProperty(@NotNull String key, boolean defaultValue) {
    String value = System.getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public static String getUserHome() {
    return System.getProperty("user.home");
  }
}
