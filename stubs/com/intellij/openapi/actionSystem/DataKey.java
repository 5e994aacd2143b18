// Stand-in for the IDE's DataKey: a typed key of the data an action's context offers.
package com.intellij.openapi.actionSystem;

public final class DataKey<T> {
  private final String name;

  private DataKey(String name) {
    this.name = name;
  }

  public static <T> DataKey<T> create(String name) {
    // A new key on every call in this stub, compared by identity; the IDE gives one key per name.
    return new DataKey<T>(name);
  }

  @Override
  public String toString() {
    return name;
  }
}
