// Stand-in for the IDE's ConfigurationTypeBase: a kind of run configuration, with its factories.
package com.intellij.execution.configurations;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

public class ConfigurationTypeBase {
  private final String id;
  private final List<ConfigurationFactory> factories = new ArrayList<ConfigurationFactory>();

  /**
   * Keeps only the id; the IDE's class also keeps name, description and icon.
   */
  protected ConfigurationTypeBase(String id, String displayName, @Nullable String description, @Nullable Icon icon) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public List<ConfigurationFactory> getConfigurationFactories() {
    return factories;
  }

  protected void addFactory(ConfigurationFactory factory) {
    factories.add(factory);
  }
}
