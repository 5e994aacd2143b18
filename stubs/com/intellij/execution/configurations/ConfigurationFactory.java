// Stand-in for the IDE's ConfigurationFactory: creates the run configurations of a type.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

public abstract class ConfigurationFactory {
  /**
   * The type is dropped here, while the IDE's factory keeps it for getType.
   */
  protected ConfigurationFactory(ConfigurationTypeBase type) {
  }

  public boolean isConfigurationSingletonByDefault() {
    return false;
  }

  public boolean canConfigurationBeSingleton() {
    return true;
  }

  public abstract RunConfiguration createTemplateConfiguration(Project project);
}
