/*
 * Registers the "NodeWebKit" run configuration type with a single factory that creates
 * NodeWebKitRunConfiguration templates for a project.
 */
package com.jetbrains.nodeWebKit;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;

final class NodeWebKitRunConfigurationType extends ConfigurationTypeBase {
  NodeWebKitRunConfigurationType() {
    super("NodeWebKit", "Node-webkit", "Node-webkit", AllIcons.Xml.Browsers.Node_webkit16);
    // The factory reports singleton as the default for new configurations but also declares that a
    // configuration cannot be a singleton.
    addFactory(new ConfigurationFactory(this) {
      @Override
      public boolean isConfigurationSingletonByDefault() {
        return true;
      }

      @Override
      public boolean canConfigurationBeSingleton() {
        return false;
      }

      @Override
      public RunConfiguration createTemplateConfiguration(Project project) {
        // The template is created with an empty name.
        return new NodeWebKitRunConfiguration(project, this, "");
      }
    });
  }
}
