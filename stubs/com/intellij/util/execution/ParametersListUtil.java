// Stand-in for the IDE platform's ParametersListUtil: splitting a command line into parameters.
package com.intellij.util.execution;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class ParametersListUtil {
  /**
   * Splits on whitespace outside double quotes; the quotes are dropped, so "a b" is one parameter
   * a b, and "" an empty one. Returns a new mutable list.
   */
  @NotNull
  public static List<String> parse(@NotNull String parameters) {
    List<String> result = new ArrayList<String>();
    StringBuilder current = new StringBuilder();
    boolean inQuotes = false;
    boolean hasParameter = false;
    for (int i = 0; i < parameters.length(); i++) {
      char c = parameters.charAt(i);
      if (c == '"') {
        inQuotes = !inQuotes;
        hasParameter = true;
      }
      else if (Character.isWhitespace(c) && !inQuotes) {
        if (hasParameter) {
          result.add(current.toString());
          current.setLength(0);
          hasParameter = false;
        }
      }
      else {
        current.append(c);
        hasParameter = true;
      }
    }
    if (hasParameter) {
      result.add(current.toString());
    }
    return result;
  }
}
