// Stand-in for the JavaScript debugger's Location: a line (from 0) and column (-1: any) of a script.
package com.jetbrains.javascript.debugger;

import com.intellij.util.Url;
import org.jetbrains.annotations.NotNull;

public class Location {
  private final Url url;
  private final int line;
  private final int column;

  public Location(@NotNull Url url, int line) {
    this(url, line, -1);
  }

  public Location(@NotNull Url url, int line, int column) {
    this.url = url;
    this.line = line;
    this.column = column;
  }

  @NotNull
  public Url getUrl() {
    return url;
  }

  public int getLine() {
    return line;
  }

  public int getColumn() {
    return column;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Location && toString().equals(o.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  @Override
  public String toString() {
    return url + ":" + line + ":" + column;
  }
}
